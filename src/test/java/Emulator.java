import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.fourthpass.billing.midp.TrialOnLaunches;

/** Starts GameMidlet in MicroEmulator in this JVM (headless, 176x204) and sends it keys. */
final class Emulator {

    /** Starts the MIDlet as the README's start command does; returns after its startApp. */
    static void start() {
        Headless.main(new String[] {"--resizableDevice", "176", "204",
                                    "--appclassloader", "system", "GameMidlet"});
    }

    /** The test's own call that changes the trial stand-in's answer. */
    static void setTrialExpired(boolean expired) throws Exception {
        Field f = TrialOnLaunches.class.getDeclaredField("expired");
        f.setAccessible(true);
        f.set(null, Boolean.valueOf(expired));
    }

    static Display display() {
        return Display.getDisplay(GameMidlet.instance);
    }

    /** Lets the trial pass, starts the MIDlet and returns the GameScreen it shows. */
    static GameScreen startGame() throws Exception {
        setTrialExpired(false);
        start();
        sync();
        return (GameScreen) display().getCurrent();
    }

    /** Presses the key of a game action the way the emulator delivers it, and waits until it is handled. */
    static void press(int gameAction) throws InterruptedException {
        int keyCode = ((GameScreen) display().getCurrent()).getKeyCode(gameAction);
        MIDletBridge.getMIDletAccess(GameMidlet.instance).getDisplayAccess().keyPressed(keyCode);
        sync();
    }

    /**
     * Waits until the display's event thread has handled what is queued (setCurrent, keys), then
     * what that queued in turn (paints).
     */
    static void sync() throws InterruptedException {
        for (int round = 0; round < 2; round++) {
            final CountDownLatch handled = new CountDownLatch(1);
            display().callSerially(new Runnable() {
                public void run() {
                    handled.countDown();
                }
            });
            handled.await(5, TimeUnit.SECONDS);
        }
    }
}
