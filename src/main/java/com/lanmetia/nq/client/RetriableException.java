/*
 * Exception carrying retry hints for the caller: whether to compose the SPN by IP, an updater
 * counter, whether to try opening again and whether to try connecting again. Each constructor sets
 * only its own hints and leaves the remaining boolean hints false.
 */
package com.lanmetia.nq.client;

import com.lanmetia.nq.common.NqException;

@com.lanmetia.nq.compilation.Corporate
@com.lanmetia.nq.compilation.Standalone
@com.lanmetia.nq.compilation.Iot
@com.lanmetia.nq.compilation.Lite
public class RetriableException extends NqException {
    private final boolean composeSpnByIp;
    private final int updaterCounter;
    private final boolean tryToOpenAgain;
    private final boolean isTryConnectingAgain;

    public RetriableException(String message, Throwable cause, boolean composeSpnByIp) {
        super(message, cause);
        this.composeSpnByIp = composeSpnByIp;
        // Here updaterCounter is -1 because this constructor takes no counter; the other two
        // constructors store the caller's value.
        updaterCounter = -1;
        this.tryToOpenAgain = false;
        this.isTryConnectingAgain = false;
    }

    public RetriableException(String message, Throwable cause, int updaterCounter) {
        super(message, cause);
        this.updaterCounter = updaterCounter;
        this.composeSpnByIp = false;
        this.tryToOpenAgain = false;
        this.isTryConnectingAgain = false;
    }

    /**
     * The only constructor that sets tryToOpenAgain and isTryConnectingAgain; composeSpnByIp is
     * always false here.
     */
    public RetriableException(String message, Throwable cause, int updaterCounter, boolean tryToOpenAgain, boolean isTryConnectingAgain) {
        super(message, cause);
        this.updaterCounter = updaterCounter;
        this.tryToOpenAgain = tryToOpenAgain;
        this.isTryConnectingAgain = isTryConnectingAgain;
        this.composeSpnByIp = false;
    }

    public boolean isComposeSpnByIp() {
        return composeSpnByIp;
    }

    public int getUpdaterCounter() {
        return updaterCounter;
    }

    public boolean isTryToOpenAgain() {
        return tryToOpenAgain;
    }

    public final boolean isTryConnectingAgain() { return isTryConnectingAgain; }
}
