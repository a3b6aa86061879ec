import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/** The game as GameMidlet shows it in MicroEmulator: the map and walking. */
public class GameScreenTest {

    private GameScreen screen;

    @Before
    public void startGame() throws Exception {
        screen = Emulator.startGame();
    }

    private int[] paint() {
        Image img = Image.createImage(176, 204);
        screen.paint(img.getGraphics());
        int[] px = new int[176 * 204];
        img.getRGB(px, 0, 176, 0, 0, 176, 204);
        for (int i = 0; i < px.length; i++) {
            px[i] &= 0xFFFFFF;
        }
        return px;
    }

    private static int at(int[] px, int x, int y) {
        return px[y * 176 + x];
    }

    /** The colour of the player's frame for a direction, as the sheet draws it. */
    private static int playerColour(int direction) {
        Image img = Image.createImage(16, 34);
        GameScreen.sheet.drawFrame(img.getGraphics(), direction, 0, 0, 20, false);
        int[] px = new int[1];
        img.getRGB(px, 0, 1, 8, 17, 1, 1);
        return px[0] & 0xFFFFFF;
    }

    private byte[] tile() {
        return new byte[] {screen.map.originX, screen.map.originY};
    }

    @Test
    public void shippedMapPaintsWithThePlayerOnItsCentre() throws Exception {
        assertArrayEquals(new byte[] {5, 5}, tile());
        int[] px = paint();
        assertEquals(0x000000, at(px, 2, 2));            // off the map
        assertEquals(0x50A03C, at(px, 100, 94));         // terrain frame 0 of the centre tile
        assertEquals(playerColour(7), at(px, 88, 80));   // the player, facing +Y
    }

    @Test
    public void aKeyStepsOntoAWalkableTileAndTheViewFollows() throws Exception {
        Emulator.press(Canvas.RIGHT);
        assertArrayEquals(new byte[] {6, 5}, tile());
        assertArrayEquals(tile(), new byte[] {GameScreen.eventX, GameScreen.eventY});
        assertEquals(playerColour(5), at(paint(), 88, 80));
    }

    @Test
    public void keysThatMustNotStepLeaveThePlayerWhereItIs() throws Exception {
        Emulator.press(Canvas.RIGHT);
        Emulator.press(Canvas.DOWN);
        Emulator.press(Canvas.DOWN);
        Emulator.press(Canvas.LEFT);
        assertArrayEquals(new byte[] {5, 7}, tile());
        Emulator.press(Canvas.DOWN);                     // (5, 8) is blocked: only a turn
        assertArrayEquals(new byte[] {5, 7}, tile());
        assertEquals(playerColour(7), at(paint(), 88, 80));

        for (int i = 0; i < 8; i++) {                    // (5, 0), then off the map's edge
            Emulator.press(Canvas.UP);
        }
        assertArrayEquals(new byte[] {5, 0}, tile());
        assertEquals(0, GameScreen.eventY);

    }

    @Test
    public void aStepPaintsTheShiftedFrameThenTheCentredOne() throws Exception {
        final List<Boolean> centred = new ArrayList<Boolean>();
        Field context = J2SEDeviceDisplay.class.getDeclaredField("context");
        context.setAccessible(true);
        ((EmulatorContext) context.get(DeviceFactory.getDevice().getDeviceDisplay()))
                .getDisplayComponent().addDisplayRepaintListener(new DisplayRepaintListener() {
                    public void repaintInvoked(MutableImage image) {
                        centred.add(Boolean.valueOf(GameScreen.eventX == screen.map.originX
                                                    && GameScreen.eventY == screen.map.originY));
                    }
                });
        Emulator.press(Canvas.LEFT);
        assertTrue(centred.size() >= 2);
        assertFalse(centred.get(0).booleanValue());
        assertFalse(centred.subList(1, centred.size()).contains(Boolean.FALSE));
        assertArrayEquals(new byte[] {4, 5}, new byte[] {GameScreen.playerX, GameScreen.playerY});
    }
}
