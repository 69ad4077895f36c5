/*
 * Turns an error code into a symbolic name followed by the number: 5 gives "ERROR_ACCESS_DENIED
 * (5)", and a code not listed, such as 1234, gives "Windows error (1234)".
 */
package com.teamdev.filewatch.win;

/**
 * Text for the Windows error codes the watchers report.
 */
final class WinErrors {
    private WinErrors() {
    }

    static String describe(long errorCode) {
        String name;
        switch ((int) errorCode) {
            case 2: name = "ERROR_FILE_NOT_FOUND"; break;
            case 3: name = "ERROR_PATH_NOT_FOUND"; break;
            case 5: name = "ERROR_ACCESS_DENIED"; break;
            case 6: name = "ERROR_INVALID_HANDLE"; break;
            case 87: name = "ERROR_INVALID_PARAMETER"; break;
            case 123: name = "ERROR_INVALID_NAME"; break;
            case 995: name = "ERROR_OPERATION_ABORTED"; break;
            default: name = "Windows error";
        }
        return name + " (" + errorCode + ")";
    }
}
