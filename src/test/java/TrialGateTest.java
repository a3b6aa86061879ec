/*
 * Starts the MIDlet with the trial reported expired and checks that no screen appears; then lets
 * the trial pass, restarts the app and checks that GameScreen is shown.
 */
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class TrialGateTest {

    @Test
    public void expiredTrialShowsNoScreenAndAPassedOneShowsTheGame() throws Exception {
        Emulator.start();
        Emulator.sync();
        assertNull(Emulator.display().getCurrent());

        Emulator.setTrialExpired(false);
        MIDletBridge.getMIDletAccess(GameMidlet.instance).startApp();
        Emulator.sync();
        assertTrue(Emulator.display().getCurrent() instanceof GameScreen);
    }
}
