package unnamed;

/**
 * Follows whether the app's session is in the foreground.
 */
interface SessionController {
    void onPause();

    /**
     * Each onPause is followed by an onResume when the session returns to the foreground.
     */
    void onResume();
}
