package unnamed;

/** What the app hands to {@link SecurityChecker} to hear how its checks ended. */
public interface ResultCallback {
    /** A check failed; the message tells which. */
    void onResult(String message);

    /** Every check that was switched on passed. */
    void onComplete();
}
