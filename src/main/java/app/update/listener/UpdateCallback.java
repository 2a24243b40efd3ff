/*
 * Declares a single callback, onDone, which takes no arguments and returns nothing.
 */
package app.update.listener;

public interface UpdateCallback {
    void onDone();
}
