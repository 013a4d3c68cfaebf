/**
 * Runs a task so that the operation can be done in the background, reporting
 * its progress to an optional listener.
 */
class TaskRunner implements Runnable {
    /**
     * The application manager on which the operation is being run.
     */
    protected final AdManager owner;

    /**
     * An optional listener that is notified when the operation starts, finishes
     * or fails.
     */
    private TaskListener listener;

    /**
     * Initializes the TaskRunner with its owning application manager.
     * 
     * @param owner
     *            The owning application manager.
     */
    public TaskRunner(AdManager owner) {
        this.owner = owner;
    }

    /**
     * Performs the background task, executing the overridable doWork() method in a
     * try/catch block so errors can be reported to the listener.
     */
    public final void run() {
        // onFinish is reached only when doWork returns normally; an exception from onStart or
        // onFinish also goes to onError.
        try {
            if (listener != null) {
                listener.onStart();
            }
            doWork();
            if (listener != null) {
                listener.onFinish();
            }
        } catch (Exception e) {
            if (listener != null) {
                listener.onError(e);
            }
        }
    }

    /**
     * Performs the background operation. This method must be overridden to do any
     * work.
     */
    protected void doWork() {
        // must be overridden to do any work
    }

    /**
     * Sets the event listener that is notified when the operation starts,
     * finishes or fails.
     * 
     * @param listener
     *            The listener to notify
     */
    public final void setListener(TaskListener listener) {
        this.listener = listener;
    }
}
