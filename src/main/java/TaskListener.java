/**
 * Callbacks an operation reports to: start, successful finish, or failure.
 */
interface TaskListener {
    void onStart();

    void onFinish();

    void onError(Exception e);
}
