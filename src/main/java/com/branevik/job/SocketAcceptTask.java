/*
 * Accepts connections in a loop and starts a worker running a ConnectionTask for each accepted
 * socket. Any exception ends the loop, and the server socket is closed on the way out.
 */
package com.branevik.job;

import com.branevik.client.Worker;

import java.net.ServerSocket;
import java.net.Socket;

class SocketAcceptTask implements Runnable {

    private final ServerSocket serverSocket;

    SocketAcceptTask(final ServerSocket _serverSocket) {
        this.serverSocket = _serverSocket;
    }


    @Override
    public void run() {
        try {
            // Both conditions are checked only between connections, because accept blocks until a
            // client arrives.
            while (!serverSocket.isClosed() && !JobBroker.shutting_down) {
                Socket sock = serverSocket.accept();
                Worker.startWorker(new ConnectionTask(this, sock));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                serverSocket.close();
            } catch (Exception e2) {
            }
        }
    }
}
