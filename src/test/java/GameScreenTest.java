/*
 * Runs GameMidlet in MicroEmulator before each test and drives it with Emulator.press, which waits
 * until the key and its paints are handled. It checks GameScreen's static fields, the map's
 * origin, and pixels sampled from paint rendered into a 176 x 204 off-screen image. Most tests
 * first end the opening scene with FIRE, because until then only FIRE is handled. The expected
 * tiles and colours come from the map and sheets the game loads.
 */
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
import org.microemu.MIDletBridge;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/** The game as GameMidlet shows it in MicroEmulator: the map, walking, the scene and the menu. */
public class GameScreenTest {

    private static final int PANEL_FILL = 0xFFF0C8;

    private GameScreen screen;

    @Before
    public void startGame() throws Exception {
        screen = Emulator.startGame();
    }

    /** Ends the opening scene the way the player does. */
    private void skipScene() throws Exception {
        // Each press is synchronised, so the loop sees sequence after the key is handled.
        while (GameScreen.sequence != -1) {
            Emulator.press(Canvas.FIRE);
        }
    }

    private int[] paint() {
        // Painting into a test-owned image gives pixels that can be read back without touching the
        // emulator's screen.
        Image img = Image.createImage(176, 204);
        screen.paint(img.getGraphics());
        int[] px = new int[176 * 204];
        img.getRGB(px, 0, 176, 0, 0, 176, 204);
        for (int i = 0; i < px.length; i++) {
            // Drops alpha so pixels compare as plain RGB.
            px[i] &= 0xFFFFFF;
        }
        return px;
    }

    private static int at(int[] px, int x, int y) {
        // Pixels are row-major with a stride of 176.
        return px[y * 176 + x];
    }

    /** The colour of the player's frame for a direction, as the sheet draws it. */
    private static int playerColour(int direction) {
        Image img = Image.createImage(16, 34);
        // The frame for a direction is drawn alone, and its pixel at (8, 17) stands as that
        // direction's colour, which the tests then find at (88, 80) on the screen.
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
        skipScene();
        // The start tile (5, 5) is the map's middle by width >> 1 and height >> 1.
        assertArrayEquals(new byte[] {5, 5}, tile());
        int[] px = paint();
        assertEquals(0x000000, at(px, 2, 2));            // off the map
        assertEquals(0x50A03C, at(px, 100, 94));         // terrain frame 0 of the centre tile
        assertEquals(playerColour(7), at(px, 88, 80));   // the player, facing +Y
    }

    @Test
    public void aKeyStepsOntoAWalkableTileAndTheViewFollows() throws Exception {
        skipScene();
        Emulator.press(Canvas.RIGHT);
        assertArrayEquals(new byte[] {6, 5}, tile());
        // After a step the event tile has caught up with the view, so the next paint is centred.
        assertArrayEquals(tile(), new byte[] {GameScreen.eventX, GameScreen.eventY});
        assertEquals(playerColour(5), at(paint(), 88, 80));
    }

    @Test
    public void keysThatMustNotStepLeaveThePlayerWhereItIs() throws Exception {
        // A direction during the scene is ignored, not queued.
        Emulator.press(Canvas.UP);                       // the scene runs
        assertArrayEquals(new byte[] {5, 5}, tile());
        skipScene();

        // RIGHT, DOWN, DOWN, LEFT walks (5, 5) to (6, 5), (6, 6), (6, 7) and then (5, 7).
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
        // From y = 7, seven presses reach row 0, and the eighth targets y = -1, which isWalkable
        // rejects.
        assertArrayEquals(new byte[] {5, 0}, tile());
        assertEquals(0, GameScreen.eventY);

        Emulator.press(Canvas.FIRE);                     // the menu is open
        Emulator.press(Canvas.DOWN);
        // DOWN inside the open menu neither moves nor turns the player.
        assertArrayEquals(new byte[] {5, 0}, tile());
    }

    @Test
    public void aStepPaintsTheShiftedFrameThenTheCentredOne() throws Exception {
        skipScene();
        final List<Boolean> centred = new ArrayList<Boolean>();
        // The listener is reached through J2SEDeviceDisplay's private context field, opened by
        // reflection.
        Field context = J2SEDeviceDisplay.class.getDeclaredField("context");
        context.setAccessible(true);
        ((EmulatorContext) context.get(DeviceFactory.getDevice().getDeviceDisplay()))
                .getDisplayComponent().addDisplayRepaintListener(new DisplayRepaintListener() {
                    public void repaintInvoked(MutableImage image) {
                        // Records, per emulator repaint, whether the view and event tiles agree,
                        // i.e. whether that frame was centred.
                        centred.add(Boolean.valueOf(GameScreen.eventX == screen.map.originX
                                                    && GameScreen.eventY == screen.map.originY));
                    }
                });
        Emulator.press(Canvas.LEFT);
        // At least two repaints happen: the one walk forces with serviceRepaints and the one
        // keyPressed requests.
        assertTrue(centred.size() >= 2);
        // The first frame is the half-tile shifted one, and every later frame is centred.
        assertFalse(centred.get(0).booleanValue());
        assertFalse(centred.subList(1, centred.size()).contains(Boolean.FALSE));
        // Drawing the view records the new tile in playerX and playerY.
        assertArrayEquals(new byte[] {4, 5}, new byte[] {GameScreen.playerX, GameScreen.playerY});
    }

    @Test
    public void fireTakesTheSceneThroughEachStepAndPageToItsEnd() throws Exception {
        List<String> shown = new ArrayList<String>();
        while (GameScreen.sequence == 0) {
            // Records "step.page" as shown before each FIRE.
            shown.add(GameScreen.step + "." + GameScreen.textPhase);
            Emulator.press(Canvas.FIRE);
        }
        // The named speaker's line (step 4) is longer than a page of two rows.
        assertEquals("[0.0, 1.0, 2.0, 3.0, 4.0, 4.1]", shown.toString());
        assertEquals(-1, GameScreen.sequence);
        Emulator.press(Canvas.DOWN);
        // Once the scene ends, a direction walks again.
        assertArrayEquals(new byte[] {5, 6}, tile());
    }

    @Test
    public void sceneStepsPaintFullScreenTextAndDialogPanels() throws Exception {
        int[] px = paint();                              // step 0: full-screen text, no map
        // Step 0 paints no map, so the terrain and player pixels are black.
        assertEquals(0x000000, at(px, 100, 94));
        assertEquals(0x000000, at(px, 88, 80));
        boolean white = false;
        for (int x = 0; x < 176; x++) {
            // Any white pixel on row 96 shows that text was drawn.
            white |= at(px, x, 96) == 0xFFFFFF;
        }
        assertTrue(white);

        Emulator.press(Canvas.FIRE);
        // Two FIRE presses pass steps 0 and 1.
        Emulator.press(Canvas.FIRE);                     // step 2: speaker 1's dialog
        px = paint();
        assertEquals(0x993300, at(px, 1, 180));          // dialog panel border
        assertEquals(PANEL_FILL, at(px, 170, 198));      // dialog panel
        assertEquals(PANEL_FILL, at(px, 4, 152 - GameScreen.lineHeight));  // name tab
        boolean red = false;
        for (int x = 6; x < 6 + GameScreen.font.stringWidth("胡天行"); x++) {
            // The name tab area above the panel is scanned for the red name colour.
            for (int y = 150 - GameScreen.lineHeight; y < 150; y++) {
                red |= at(px, x, y) == 0xCC0000;
            }
        }
        assertTrue(red);
    }

    @Test
    public void fireOpensTheIconMenuWhoseSelectionStopsAtTheLastOption() throws Exception {
        skipScene();
        Emulator.press(Canvas.FIRE);
        // The menu opens with the first option selected.
        assertEquals(0, OptionMenu.selected);
        int[] px = paint();
        assertEquals(PANEL_FILL, at(px, 2, 2));
        assertEquals(0xC82828, at(px, 119, 6 + (GameScreen.lineHeight >> 1)));  // 退出's icon
        Emulator.press(Canvas.RIGHT);
        // The second RIGHT leaves the selection on the last option rather than wrapping.
        Emulator.press(Canvas.RIGHT);
        assertEquals(1, OptionMenu.selected);
        assertEquals(0x28A028, at(paint(), 55, 6 + (GameScreen.lineHeight >> 1)));  // 继续's icon

        Emulator.press(Canvas.LEFT);
        Emulator.press(Canvas.FIRE);                     // 继续
        // Choosing 继续 closes the menu, so the corner shows off-map black again.
        assertEquals(0x000000, at(paint(), 2, 2));
        Emulator.press(Canvas.UP);
        assertArrayEquals(new byte[] {5, 4}, tile());
    }

    @Test
    public void quitAsksAgainAndYesEndsTheGameWhileNoReturnsToTheMap() throws Exception {
        skipScene();
        Emulator.press(Canvas.FIRE);
        Emulator.press(Canvas.RIGHT);
        Emulator.press(Canvas.FIRE);                     // 退出
        Emulator.press(Canvas.RIGHT);
        // 否 in the confirmation closes the menu and walking resumes.
        Emulator.press(Canvas.FIRE);                     // 否
        Emulator.press(Canvas.UP);
        assertArrayEquals(new byte[] {5, 4}, tile());

        GameMidlet midlet = GameMidlet.instance;
        Emulator.press(Canvas.FIRE);
        Emulator.press(Canvas.RIGHT);
        Emulator.press(Canvas.FIRE);
        // Setting up the confirmation resets the selection to the first option, 是.
        assertEquals(0, OptionMenu.selected);
        // 是: the MIDlet is destroyed and its display stops, so wait for MicroEmulator's launcher.
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess()
                .keyPressed(screen.getKeyCode(Canvas.FIRE));
        // Polls up to 100 x 50 ms, i.e. 5 seconds, for MicroEmulator to leave the MIDlet.
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
            Thread.sleep(50);
        }
        assertFalse(MIDletBridge.getCurrentMIDlet() == midlet);
    }
}
