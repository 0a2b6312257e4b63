import org.junit.After;
import org.junit.Before;
import org.microemu.MIDletBridge;

/** Each test starts on a phone the game was never run on, and ends its MIDlet. */
public abstract class PhoneTest {
    protected Phone phone;

    @Before
    public void freshPhone() {
        Phone.wipe();
    }

    @After
    public void stop() throws Exception {
        if (phone != null && MIDletBridge.getCurrentMIDlet() == phone.midlet()) {
            phone.stop();
        }
    }
}
