import javax.microedition.lcdui.Command;

/**
 * Represents a command that can carry a key name, an alternative text and a
 * detail text.
 */
final class DataCommand extends Command {
    /**
     * The key name of the command.
     */
    private final String keyName;

    /**
     * An alternative text for the command.
     */
    private final String altText;

    /**
     * A parameter value containing the help text (for help/details commands).
     */
    private final String helpText;

    /**
     * A custom action to execute when the command occurs.
     */
    private final Runnable action;

    /**
     * Initializes a {@code DataCommand} with an internal keyName and display text.
     * 
     * @param keyName  The key name of the command
     * @param type     The command type, as defined by the command class
     * @param priority The relative priority in the parent
     * @param detail   The detail text to associate with the command
     * @param altText  The alternative text of the command
     * @param label    The text to display on the screen
     * @param runnable An action to perform when the command occurs (not stored)
     */
    private DataCommand(String keyName, int type, int priority, String detail, String altText, String label, Runnable runnable) {
        // The runnable parameter is never stored; action is always null.
        super(label, type, priority);
        this.keyName = keyName;
        this.helpText = detail;
        this.altText = altText;
        this.action = null;
    }

    /**
     * Initializes a {@code DataCommand} with display, detail and alternative text.
     * The key name is not stored.
     * 
     * @param keyName  Not used
     * @param type     The command type, as defined by the command class
     * @param priority The relative priority in the parent
     * @param detail   The detail text to associate with the command
     * @param altText  The alternative text of the command
     * @param label    The text to display on the screen
     */
    public DataCommand(String keyName, int type, int priority, String detail, String altText, String label) {
        // The keyName argument is dropped, so getKeyName() returns null for commands built here.
        this(null, type, priority, detail, altText, label, null);
    }

    /**
     * Initializes a {@code DataCommand} with display and detail text only.
     * 
     * @param detail   The detail text to associate with the command
     * @param label    The text to display on the screen
     * @param type     The command type, as defined by the command class
     * @param priority The relative priority in the parent
     */
    public DataCommand(String detail, String label, int type, int priority) {
        // Neither key name nor alternative text is set; both getters return null.
        this(null, type, priority, detail, null, label, null);
    }

    /**
     * Returns the key name of the command.
     * 
     * @return The key name (or null)
     */
    public final String getKeyName() {
        // Always null, since every public constructor passes null.
        return keyName;
    }

    /**
     * Gets the alternative text of the command.
     * 
     * @return The alternative text (<b>altText</b>) of the command
     */
    public final String getAltText() {
        return altText;
    }

    /**
     * Returns the value specified in the {@code detail} parameter of the
     * {@code DataCommand} constructor.
     * 
     * @return The detail (<b>helpText</b>) of the command
     */
    public final String getHelpText() {
        return helpText;
    }

    /**
     * Gets a custom action operation to perform when the command occurs.
     * 
     * @return The runnable operation
     */
    public final Runnable getAction() {
        // Always null for every instance.
        return action;
    }
}
