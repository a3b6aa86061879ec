/*
 * Builds a SpriteSheet from a hand-written stream holding one 10 x 20 frame drawn at offset (-2,
 * 3). It checks intersects against inclusive rectangle bounds and isInside against bounds the
 * frame must not touch. It also checks that a frame whose bytes start at 32768 draws the same as
 * the shipped sheet's frame 0.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** SpriteSheet's visibility checks, on one 10 x 20 frame drawn at offset (-2, 3), and its frame building. */
public class SpriteSheetTest {

    private final SpriteSheet sheet;

    public SpriteSheetTest() throws IOException {
        sheet = new SpriteSheet(1, new ByteArrayInputStream(new byte[] {
            1, 10, 20, 0, 15, 0, 0, -2, 3, 0, 0, 0, 0, 0, 0}), 176, 204);
    }

    @Test
    public void intersectsIsTrueOnAnyOverlap() {
        // Drawn at (10, 10) the frame covers x 8..17 and y 13..32.
        assertTrue(sheet.intersects(0, 10, 10, 0, 0, 175, 203));
        // Touching only at the corner (17, 32) still counts as overlap.
        assertTrue(sheet.intersects(0, 10, 10, 17, 32, 40, 40));
        assertTrue(sheet.intersects(0, 10, 10, 0, 0, 8, 13));
        assertFalse(sheet.intersects(0, 10, 10, 18, 0, 40, 40));
        assertFalse(sheet.intersects(0, 10, 10, 0, 33, 40, 40));
        assertFalse(sheet.intersects(0, 10, 10, 0, 0, 7, 40));
        assertFalse(sheet.intersects(1, 10, 10, 0, 0, 175, 203));   // no such frame
    }

    @Test
    public void isInsideIsTrueOnlyWhenTheFrameLiesWhollyInside() {
        // Edges 7, 12, 18 and 33 lie one pixel outside the frame's 8..17 by 13..32, and moving any
        // edge onto the frame fails.
        assertTrue(sheet.isInside(0, 10, 10, 7, 12, 18, 33));
        assertFalse(sheet.isInside(0, 10, 10, 8, 12, 18, 33));
        assertFalse(sheet.isInside(0, 10, 10, 7, 13, 18, 33));
        assertFalse(sheet.isInside(0, 10, 10, 7, 12, 17, 33));
        assertFalse(sheet.isInside(0, 10, 10, 7, 12, 18, 32));
    }

    private static int[] pixels(SpriteSheet sheet) {
        Image img = Image.createImage(16, 34);
        sheet.drawFrame(img.getGraphics(), 0, 0, 0, 20, false);
        int[] px = new int[16 * 34];
        img.getRGB(px, 0, 16, 0, 0, 16, 34);
        return px;
    }

    /** The shipped sprite sheet with frame 0's bytes moved to offset 32768 draws that frame as before. */
    @Test
    public void aFrameWhoseBytesBeginPast32KBIsBuilt() throws IOException {
        Emulator.start();  // for Image; the trial stays expired
        InputStream in = getClass().getResourceAsStream("/sprites.bin");
        byte[] big = new byte[32768 + 4096];
        new DataInputStream(in).readFully(big, 0, in.available());
        // Frame 0's offset is read from bytes 3 and 4 and its length from bytes 5 and 6, both
        // big-endian.
        int offset = (big[3] & 0xFF) << 8 | big[4] & 0xFF;
        System.arraycopy(big, offset, big, 32768, (big[5] & 0xFF) << 8 | big[6] & 0xFF);
        // 0x8000 has its top bit set, so reading it as a signed 16-bit value would give -32768.
        big[3] = (byte) 0x80;
        big[4] = 0;
        SpriteSheet shipped = new SpriteSheet(1, getClass().getResourceAsStream("/sprites.bin"), 176, 204);
        assertArrayEquals(pixels(shipped), pixels(new SpriteSheet(1, new ByteArrayInputStream(big), 176, 204)));
    }
}
