import javax.microedition.lcdui.Command;

/**
 * Adds a simple command to a screen after an operation finishes.
 */
final class CommandTask implements TaskListener {
    private final AdManager owner;

    private final Command command;

    /**
     * Initializes the {@code CommandTask} with the owning application manager and
     * the command to add.
     * 
     * @param owner   The application manager to receive the command after the
     *                operation
     * @param command The command to add
     */
    public CommandTask(AdManager owner, Command command) {
        this.owner = owner;
        this.command = command;
    }

    /**
     * Adds the command after the operation finishes.
     */
    public final void onFinish() {
        // Runs on the task's thread, not the UI thread.
        owner.addCommand(command);
    }

    /**
     * Does nothing when the operation starts.
     */
    public final void onStart() {
    }

    /**
     * Displays an error to the user when an exception occurs.
     * 
     * @param e The error that occurred
     */
    public final void onError(Exception e) {
        owner.showError(e);
    }
}
