/*
 * Holds the integer status codes that the unzipper, the file downloader and the build step report,
 * grouped by the component that reports them.
 */
package app.constants;

public class Constants {
    /** Unzipper status; success is also the initial state. */
    public static class UnzipState {
        public static final int SUCCESS = 1;
        public static final int FAILURE = 2;
    }

    /** FileDownloader results; 0 means no result yet. */
    public static class DownloadState {
        public static final int FINISH = 1;
        public static final int FAILURE = 2;
        public static final int ERROR = 3;
    }

    /**
     * Builds have only a finished result.
     */
    public static class BuildState {
        public static final int FINISH = 1;
    }
}
