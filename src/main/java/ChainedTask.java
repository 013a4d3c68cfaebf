/**
 * Supports chaining two actions upon the same event; once the operation is
 * complete, the action of the current task executes before the one specified in
 * the chained task.
 */
final class ChainedTask implements TaskListener {
    /**
     * The owning application manager whose progress can be hidden after this
     * operation and/or in the case of an error.
     */
    private final AdManager owner;

    /**
     * A second task to run after any operation performed in this {@code ChainedTask}.
     */
    private final TaskListener next;

    /**
     * Initializes this {@code ChainedTask} with the owning application manager and
     * an optional chained task to perform.
     * 
     * @param owner The {@link AdManager} to manipulate
     * @param next  The chained task to execute or null if there is no chained task
     */
    public ChainedTask(AdManager owner, TaskListener next) {
        this.owner = owner;
        this.next = next;
    }

    /**
     * Hides the progress and performs the next operation (if one is pending) after
     * the current operation.
     */
    public final void onFinish() {
        // hide the progress indicator and perform the next operation (if any)
        owner.hideProgress();
        if (next != null) {
            next.onFinish();
        }
    }

    /**
     * Hides the progress and passes the error to the chained task, or to the
     * owning application manager if there is no chained task.
     * 
     * @param e The error that occurred
     */
    public final void onError(Exception e) {
        // hide the progress indicator and let the next task (if any) handle the error
        owner.hideProgress();
        // With a chained task the error goes only to it; the owner's fail handler is used only
        // when there is none.
        if (next != null) {
            next.onError(e);
        } else {
            owner.fail(e);
        }
    }

    /**
     * Shows progress before the current operation starts and notifies the
     * chained task too, if there is one.
     */
    public final void onStart() {
        // show progress before the operation starts
        owner.showProgress();
        if (next != null) {
            next.onStart();
        }
    }
}
