import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The game as GameMidlet shows it in MicroEmulator: the map. */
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
}
