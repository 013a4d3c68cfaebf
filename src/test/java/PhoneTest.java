import org.junit.After;
import org.junit.Before;

/**
 * Each test starts with empty record stores and ends the MIDlet and the stand-in server it started.
 */
public abstract class PhoneTest {
    @Before
    public void clearStores() throws Exception {
        // Runs before every test, so no test sees records that an earlier one saved.
        Phone.clearStores();
    }

    @After
    public void stop() throws Exception {
        Phone.stop();
        Phone.stopServer();
    }
}
