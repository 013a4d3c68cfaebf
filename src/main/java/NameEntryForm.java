/*
 * Shows a form for entering a high-score name of up to 10 characters, prefilled from
 * MainMenu.pendingText, and stores it in the given score slot when OK is pressed.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class NameEntryForm extends Form implements CommandListener {
    private TextField nameField;
    private int slot;
    private boolean submitted = false;

    public NameEntryForm(int slot) {
        super("ZeppelinAttack");
        nameField = new TextField("Enter name:", MainMenu.pendingText, 10, TextField.ANY);
        this.slot = slot;
        append(nameField);
        addCommand(new Command("OK", Command.OK, 1));
        setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command.getCommandType() == Command.OK) {
            // The submitted flag makes any further OK press do nothing, so the score is added only
            // once per form.
            if (submitted) {
                return;
            }
            submitted = true;
            GameMidlet midlet = GameMidlet.midlet;
            // The name is stored in lowercase, then the table is sorted and saved in that order.
            // pendingText keeps the typed case for the next prefill.
            GameMidlet.canvas.addScore(nameField.getString().toLowerCase(), slot);
            GameMidlet.canvas.sortScores();
            GameMidlet.canvas.saveScores();
            MainMenu.pendingText = nameField.getString();
            MainMenu.state = 11;
            GameMidlet.loader.refresh();
            Display.getDisplay(midlet).setCurrent(GameMidlet.canvas);
        }
    }
}
