import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class StartTest extends PhoneTest {
    @Test
    public void startWithoutAdServerShowsInfoThenGotoGameOpensMenu() throws Exception {
        Phone.start(Phone.NO_SERVER);
        Phone.waitForCommand("Goto Game");
        String form = Phone.text((Form) Phone.current());
        assertTrue(form, form.startsWith("Info\nPlease press Goto Game to continue."));

        Phone.choose("Goto Game");
        Phone.waitForMenu();
        assertNotNull(Phone.get("GameMidlet", "spriteSheet"));
    }
}
