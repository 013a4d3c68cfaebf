/*
 * Wraps the game MIDlet so an AdManager shows ads before the first start and on shutdown. The
 * static launching flag is set while ads run and keeps startApp from starting the game; restart
 * clears it, reinitializes the game and starts it.
 */
import javax.microedition.midlet.MIDlet;

public class WRAPPER
extends GameMidlet
{
    private static boolean launching;
    private boolean started;

    /**
     * Only a WRAPPER gets exit ads; any other MIDlet is destroyed at once.
     */
    public static void launch(MIDlet midlet)
    {
        if (midlet instanceof WRAPPER)
        {
            launching = true;
            AdManager adman = new AdManager(midlet);
            adman.setAppId("YOUR_APP_ID");
            adman.setWrapper((WRAPPER) midlet);
            adman.beginExitAds();
        }
        else
            midlet.notifyDestroyed();
    }

    public final void quit()
    {
        launching = false;
        notifyDestroyed();
    }

    public void startApp()
    {
        // Later calls, such as after a pause, start the game only when no ads are running.
        if(started)
        {
            if(launching)
                return;
            else
            try{
                super.startApp();
            }catch(Exception e) {}
        }
        else
        {
            launching = true;

            started = true;
            AdManager adman = new AdManager(this);
            adman.setAppId("YOUR_APP_ID");
            adman.setWrapper(this);
            adman.beginStartAds();
        }
    }

    public final void restart()
    {
        launching = false;
        try
        {
            initGame();
        }
        catch (Exception ex)
        {
            throw new Error(ex.toString());
        }

        try
        {
            startApp();
        }
        catch (Exception ex1)
        {
            throw new Error(ex1.getMessage());
        }
    }

}
