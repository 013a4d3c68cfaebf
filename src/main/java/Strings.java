/*
 * Holds the texts shown to the user as static fields with built-in defaults. A static initializer
 * replaces them from the resource /hovr/hovr.dat when that resource exists. The resource is read
 * as a fixed-order sequence of modified-UTF-8 strings, one per field, with one extra unused entry
 * between the syncing text and the save-login text.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public class Strings {
    public static String connectingText = "Connecting...";
    public static String sendingText = "Sending...";
    public static String responsePrefix = "Response: ";
    public static String downloadingText = "Downloading";
    public static String redirectingText = "Redirecting";
    public static String clickText = "Click";
    public static String gotoGameText = "Goto Game";
    public static String exitText = "Exit";
    public static String continueText = "Continue";
    public static String loadingText = "Loading";
    public static String loadingGameText = "Loading Game";
    public static String errorText = "Error";
    public static String startText = "Start";
    public static String loginText = "Login";
    public static String communityText = "Community";
    public static String helpText = "Help";
    public static String infoText = "Info";
    public static String gameMenuText = "Game Menu";
    public static String startFailureText = "Application cannot start because an exception was thrown.  ";
    public static String syncingText = "Syncing with server.  Please wait.";
    public static String saveLoginFailedText = "Failed to save login information.";
    public static String pressGotoGameText = "Please press Goto Game to continue.";
    public static String networkAccessText = "Please allow network access.";

    static {
        InputStream inputStream = null;
        try {
            // Class.forName takes the binary name, so this lookup only finds the class while it
            // stays in the default package.
            Class<?> loaderClass = Class.forName("Strings");
            inputStream = loaderClass.getResourceAsStream("/hovr/hovr.dat");
            // A missing resource gives null here and leaves every default in place.
            if (inputStream != null) {
                DataInputStream in = new DataInputStream(inputStream);
                // Each readUTF reads a two-byte length and then that many bytes, so the order of
                // these reads must match the order in which the file was written.
                connectingText = in.readUTF();
                sendingText = in.readUTF();
                responsePrefix = in.readUTF();
                downloadingText = in.readUTF();
                redirectingText = in.readUTF();
                clickText = in.readUTF();
                gotoGameText = in.readUTF();
                exitText = in.readUTF();
                continueText = in.readUTF();
                loadingText = in.readUTF();
                loadingGameText = in.readUTF();
                errorText = in.readUTF();
                startText = in.readUTF();
                loginText = in.readUTF();
                communityText = in.readUTF();
                helpText = in.readUTF();
                infoText = in.readUTF();
                gameMenuText = in.readUTF();
                startFailureText = in.readUTF();
                syncingText = in.readUTF();
                // this entry is not used
                in.readUTF();
                saveLoginFailedText = in.readUTF();
                pressGotoGameText = in.readUTF();
                networkAccessText = in.readUTF();
            }
        }
        catch (Exception e) {
            // A failure midway keeps the strings already read and the defaults for the rest,
            // because each field is assigned as soon as its string is read.
            System.out.println(e);
        } finally {
            AdManager.closeQuietly(inputStream);
        }
    }
}
