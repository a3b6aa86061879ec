import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

/** GameMap.load's format rules and isWalkable, on a map written here. */
public class GameMapTest {

    private static GameMap map;

    /** GameMap's images need MicroEmulator's device; the trial stays expired, so no screen starts. */
    @BeforeClass
    public static void loadMap() throws IOException {
        Emulator.start();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] {3, 3, 0x12, 0x34, 0x56, 0x78, (byte) 0x9F});  // 3 x 3 cells 1..9
        out.write(new byte[] {1, 2, 0, 7, 1});                              // one item
        // spriteIds {1, 2}: only id 2 carries a spriteArgs byte; one overlayIds entry
        out.write(new byte[] {2, 1, 0, 0, 1, 40, 2, 3});
        // steps of type 1 (no argument byte) and 6 (speaker 2), one text index each
        out.write(new byte[] {2, 2, 0, 0, 1, 5, 6, 2, 9});
        out.write(new byte[] {1, 4, 1, 77, 2, 0, 1});                       // one sequence
        String text = "继B||C";
        out.write(new byte[] {2, 0, (byte) (text.length() * 2)});
        out.writeChars(text);
        out.write(new byte[] {0x21, 8, 9});                                 // pairParam 2, one pair
        map = new GameMap();
        map.load(new ByteArrayInputStream(bytes.toByteArray()), (byte) 3);
    }

    @Test
    public void loadReadsEachSectionByItsRules() {
        // Rows carry the nibble toggle across the odd width: row 1 starts in a low nibble.
        assertArrayEquals(new byte[] {1, 4, 7}, map.cells[0]);
        assertArrayEquals(new byte[] {2, 5, 8}, map.cells[1]);
        assertArrayEquals(new byte[] {3, 6, 9}, map.cells[2]);
        assertArrayEquals(new byte[] {0, 3}, map.spriteArgs);
        assertEquals(40, map.overlayIds[0]);
        assertArrayEquals(new byte[] {1, 6}, map.stepTypes);
        assertArrayEquals(new byte[] {0, 2}, map.stepArgs);
        assertArrayEquals(new byte[] {5, 9}, map.stepTextIndex);
        assertArrayEquals(new byte[] {0, 1}, map.actionRefs[0]);
        assertEquals("继B||C", map.text);
        // Segments split on '|' with inclusive bounds; an empty one ends before it starts.
        assertArrayEquals(new short[] {0, 3, 4}, map.textStart);
        assertArrayEquals(new short[] {1, 2, 4}, map.textEnd);
        assertEquals(2, map.pairParam);
        assertEquals(1, map.pairCount);
        assertEquals(9, map.pairB[0]);
    }

    @Test
    public void onlyCellsBelowSevenOnTheMapAreWalkable() {
        assertTrue(map.isWalkable(2, 1));    // 6
        assertFalse(map.isWalkable(0, 2));   // 7
        assertFalse(map.isWalkable(2, 2));   // 9
        assertFalse(map.isWalkable(-1, 0));
        assertFalse(map.isWalkable(0, -1));
        assertFalse(map.isWalkable(3, 0));
        assertFalse(map.isWalkable(0, 3));
    }
}
