/*
 * Handles one accepted connection by checking the peer's auth token first; only a peer that passes
 * reaches JobBroker.doActions.
 */
package com.branevik.job;

import java.net.Socket;

class ConnectionTask implements Runnable {
    final SocketAcceptTask outer;
    private final Socket sock;

    ConnectionTask(final SocketAcceptTask _outer, final Socket _sock) {
        this.outer = _outer;
        this.sock = _sock;
    }

    @Override
    public void run() {
        try {
            if (!JobBroker.validate_auth_token(sock)) {
                // A failed check ends the whole process with exit status 0 when the restart flag
                // is set, and otherwise just closes this socket.
                if (JobBroker.RESTART_ON_JOB_KEY_CHANGE) {
                    JobBroker.debug("SHUTDOWN:RESTART_ON_JOB_KEY_CHANGE:token mismatch failure");
                    System.exit(0);
                }
                sock.close();
                return;
            }
            JobBroker.doActions(sock);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
