package app.constants;

public class Constants {
    /** Unzipper status: extraction succeeded (also the initial state). */
    public static final int start = 1;
    /** Unzipper status: extraction failed. */
    public static final int end = 2;

    /** FileDownloader results; 0 means no result yet. */
    public static class Triad {
        public static final int first = 1;
        public static final int second = 2;
        public static final int third = 3;
    }

    public static class BuildState {
        public static final int FINISH = 1;
    }
}
