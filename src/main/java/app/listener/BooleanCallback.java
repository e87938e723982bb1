/*
 * Callback that hands a single boolean result back to its caller.
 */
package app.listener;

public interface BooleanCallback {
    void onResult(boolean result);
}
