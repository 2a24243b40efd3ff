/*
 * Two integer status constants, named for update start and stop.
 */
package app.config;

public class StatusCode {
    public static final int updateStartCode = 100;
    public static final int updateStopCode = 101;
}
