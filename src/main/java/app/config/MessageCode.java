/*
 * Defines integer message codes, grouped by their leading digit into init, check, request, file,
 * unzip and patch, resource error, dialog, download and install stages. Every constant is final.
 * currentCode is the only mutable value, and it is shared by the whole process.
 */
package app.config;

public class MessageCode {
    public final static int initCode = 1001;
    public final static int loadCode = 1002;
    public final static int readyCode = 1003;

    public final static int checkStartCode = 2001;
    public final static int checkEndCode = 2002;

    public final static int requestStartCode = 3001;
    public final static int requestOkCode = 3002;
    public final static int requestFailCode = 3003;
    public final static int requestTimeoutCode = 3004;
    public final static int requestRetryCode = 3005;
    public final static int requestCancelCode = 3006;

    public final static int fileStartCode = 4001;
    public final static int fileOkCode = 4002;
    public final static int fileFailCode = 4003;
    public final static int fileRetryCode = 4004;
    public final static int fileCancelCode = 4005;

    public final static int unzipStartCode = 5001;
    public final static int unzipOkCode = 5002;
    public final static int unzipFailCode = 5003;
    public final static int patchStartCode = 5004;
    public final static int patchOkCode = 5005;
    public final static int patchFailCode = 5006;
    public final static int restartCode = 5007;
    public final static int finishCode = 5008;

    public final static int resourceStartCode = 6001;
    public final static int resourceErrorCode = 6002;
    public final static int unzipErrorCode = 6003;
    public final static int patchErrorCode = 6004;
    public final static int verifyErrorCode = 6005;

    public final static int dialogShowCode = 7001;
    public final static int dialogConfirmCode = 7002;
    public final static int dialogCancelCode = 7003;

    public final static int downloadStartCode = 8001;
    public final static int downloadEndCode = 8002;

    public final static int installStartCode = 9001;
    public final static int installEndCode = 9002;

    /**
     * This is the one mutable field. It starts at 0, which matches none of the constants above, so
     * a 0 here can be told apart from any real code.
     */
    public static int currentCode;
}
