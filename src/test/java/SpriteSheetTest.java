import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;

/** SpriteSheet's visibility checks, on one 10 x 20 frame drawn at offset (-2, 3). */
public class SpriteSheetTest {

    private final SpriteSheet sheet;

    public SpriteSheetTest() throws IOException {
        sheet = new SpriteSheet(1, new ByteArrayInputStream(new byte[] {
            1, 10, 20, 0, 15, 0, 0, -2, 3, 0, 0, 0, 0, 0, 0}), 176, 204);
    }

    @Test
    public void fitsWithinIsTrueOnAnyOverlap() {
        // Drawn at (10, 10) the frame covers x 8..17 and y 13..32.
        assertTrue(sheet.fitsWithin(0, 10, 10, 0, 0, 175, 203));
        assertTrue(sheet.fitsWithin(0, 10, 10, 17, 32, 40, 40));
        assertTrue(sheet.fitsWithin(0, 10, 10, 0, 0, 8, 13));
        assertFalse(sheet.fitsWithin(0, 10, 10, 18, 0, 40, 40));
        assertFalse(sheet.fitsWithin(0, 10, 10, 0, 33, 40, 40));
        assertFalse(sheet.fitsWithin(0, 10, 10, 0, 0, 7, 40));
        assertFalse(sheet.fitsWithin(1, 10, 10, 0, 0, 175, 203));   // no such frame
    }

    @Test
    public void isOutsideIsTrueOnlyWhenTheFrameLiesWhollyInside() {
        assertTrue(sheet.isOutside(0, 10, 10, 7, 12, 18, 33));
        assertFalse(sheet.isOutside(0, 10, 10, 8, 12, 18, 33));
        assertFalse(sheet.isOutside(0, 10, 10, 7, 13, 18, 33));
        assertFalse(sheet.isOutside(0, 10, 10, 7, 12, 17, 33));
        assertFalse(sheet.isOutside(0, 10, 10, 7, 12, 18, 32));
    }
}
