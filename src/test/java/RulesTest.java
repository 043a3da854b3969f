/*
 * Checks lower-level rules through direct calls on game classes. The rules are records written and
 * read back, menu wrapping and disabled rows, limits on highestLevel, slot labels with prices,
 * image decoding, dialog paging and text wrapping. The title is reached once before all the tests.
 * Tests that change controller fields set them back or overwrite them where later steps need it.
 */
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** The rules that the jobs rest on. */
public class RulesTest extends GameTestBase {
    @BeforeClass
    public static void atTitle() throws Exception {
        toTitle();
    }

    @Test
    public void recordsRoundTrip() throws Exception {
        // Slots 0 and 2 are filled and slot 1 is left empty. Progress, difficulty and the last
        // high score are also changed before records 1 to 3 are written.
        String[] names = (String[]) get("Controller", "saveNames");
        names[0] = "Level 3";
        names[2] = "Level 9";
        ((byte[][]) get("Controller", "saveMaps"))[0] = new byte[] { 1, 2, 3 };
        ((byte[]) get("Controller", "saveLevels"))[2] = 8;
        ((int[]) get("Controller", "saveEnergies"))[2] = 650;
        ((int[][]) get("Controller", "saveItemRefs"))[2][0] = -1;
        ((int[]) get("InfoScreen", "highScores"))[11] = 4321;
        set("Controller", "highestLevel", -1);
        set("Controller", "difficulty", 1);
        for (int record = 1; record <= 3; ++record) {
            call("Controller", "writeRecord", record);
        }
        set("Controller", "saveNames", new String[3]);
        set("Controller", "highestLevel", 7);
        set("Controller", "difficulty", 0);
        call("InfoScreen", "initScores");
        for (int record = 1; record <= 3; ++record) {
            assertTrue((Boolean) call("Controller", "readRecord", record));
        }
        // the empty slot between two used ones keeps the third in step
        names = (String[]) get("Controller", "saveNames");
        assertEquals("Level 3", names[0]);
        assertTrue((Boolean) call("Controller", "isSlotEmpty", 1));
        assertEquals("Level 9", names[2]);
        assertEquals(8, ((byte[]) get("Controller", "saveLevels"))[2]);
        assertEquals(650, ((int[]) get("Controller", "saveEnergies"))[2]);
        assertEquals(-1, ((int[][]) get("Controller", "saveItemRefs"))[2][0]);
        assertArrayEquals(new byte[] { 1, 2, 3 }, ((byte[][]) get("Controller", "saveMaps"))[0]);
        assertEquals(-1, num("Controller", "highestLevel"));
        assertEquals(1, num("Controller", "difficulty"));
        assertEquals(4321, ((int[]) get("InfoScreen", "highScores"))[11]);
    }

    @Test
    public void menuWrapsAndDisabledRowsDoNothing() throws Exception {
        set("Controller", "highestLevel", -1);
        set("Controller", "saveNames", new String[3]);
        toTitle();
        assertEquals(0, num("Controller", "selectedIndex"));
        press(UP);
        // The title menu wraps: up from row 0 goes to row 7, the last row. Two downs go from 7 to
        // 0 and then to 1.
        assertEquals(7, num("Controller", "selectedIndex"));
        press(DOWN);
        press(DOWN);
        assertEquals(1, num("Controller", "selectedIndex"));
        // Row 1 is disabled, so it shows no left icon and fire leaves the title menu in place.
        assertEquals(-1, num("Controller", "leftIconIndex"));
        press(FIRE);
        Thread.sleep(300);
        assertTrue(menuReady("titleMenuBytes"));
        press(DOWN);
        press(DOWN);
        // Two more downs reach row 3, where the left icon (index 0) shows.
        assertEquals(0, num("Controller", "leftIconIndex"));
    }

    @Test
    public void levelUnlockNeverPastTheLastNorBackwards() throws Exception {
        // Each case is {levelIndex, highestLevel before, highestLevel expected}. Finishing index
        // 12 keeps 5, finishing index 3 keeps 5, and finishing index 5 raises 5 to 6.
        int[][] cases = { { 12, 5, 5 }, { 3, 5, 5 }, { 5, 5, 6 } };
        for (int[] c : cases) {
            // levelDone is cleared before finishLevel so the finish runs. Afterwards levelDone is
            // cleared again and input is enabled, so the next case starts in the same state.
            onGame(() -> {
                set("Controller", "levelIndex", (byte) c[0]);
                set("Controller", "highestLevel", c[1]);
                set("Controller", "levelDone", false);
                call("Controller", "finishLevel");
                set("Controller", "levelDone", false);
                set("GameView", "inputEnabled", true);
            });
            assertEquals(c[2], num("Controller", "highestLevel"));
        }
        set("Controller", "isLastLevel", false);
    }

    @Test
    public void slotLabelsShowPricesWhileUnpaid() {
        String[] prices = (String[]) get("Game", "priceTexts");
        String slot = (String) call("GraphicsHelper", "getString", 74);
        // Game.isPurchased answers false for every item, so a slot label is string 74 followed by
        // the item's price. String 61 takes the first price and string 66 the third.
        assertEquals(slot + prices[0], call("GraphicsHelper", "getString", 61));
        assertEquals(slot + prices[2], call("GraphicsHelper", "getString", 66));
    }

    /**
     * Reads the top-left pixel of an image, with the alpha byte masked off.
     */
    static int pixel(Object image) {
        int[] rgb = new int[1];
        ((Image) image).getRGB(rgb, 0, 1, 0, 0, 1, 1);
        return rgb[0] & 0xffffff;
    }

    @Test
    public void imagesRebuiltFromBodiesAndPalettes() {
        // loadImage builds a 16×32 image from /hero.i. The same body with two palettes gives two
        // different top-left colours, and a missing file gives null.
        Object hero = call("GameView", "loadImage", "/hero.i");
        assertEquals(16, ((Image) hero).getWidth());
        assertEquals(32, ((Image) hero).getHeight());
        assertEquals(0xe67828, pixel(hero));
        assertEquals(0xff6400, pixel(call("GameView", "loadPaletteImage", "/hero.png", "/hero01.plt")));
        assertEquals(0xaa3c3c, pixel(call("GameView", "loadPaletteImage", "/hero.png", "/hero02.plt")));
        assertNull(call("GameView", "loadImage", "/missing.i"));
    }

    @Test
    public void dialogLastPageCountsOnlyItsRows() throws Exception {
        // a ten-row line, then a five-row one: its last page holds one row of one character
        String[] lines = (String[]) get("DialogManager", "lines");
        // eventStarts maps event 34 to its index in lines; the original text is put back at the
        // end.
        int line = ((short[]) get("DialogManager", "eventStarts"))[34];
        String text = lines[line];
        // The ten-row text is selected first so that the five-row selection has to replace its
        // paging. With 4 rows a page, 5 rows split into 4 + 1, so after advancing, scrollStep is
        // 1.
        onGame(() -> {
            // as openDialog sets them
            set("Controller", "dialogTextWidth", 210);
            set("DialogManager", "linesPerPage", 4);
            lines[line] = "a\nb\nc\nd\ne\nf\ng\nh\ni\nj";
            call("DialogManager", "selectEvent", 34);
            lines[line] = "a\nb\nc\nd\ne";
            call("DialogManager", "selectEvent", 34);
            call("DialogManager", "advanceLines");
            lines[line] = text;
        });
        assertEquals(1, num("DialogManager", "scrollStep"));
    }

    /** Rows from start offsets: each narrower than the width, a newline ends one, a long word is cut. */
    static void assertRows(String text, int[] starts, int width) {
        // If the text has no newline, afterNewline is 0 and the first row satisfies the newline
        // check.
        Object font = get("GameView", "smallFont");
        int afterNewline = text.indexOf('\n') + 1;
        boolean newlineRow = false;
        for (int i = 0; i < starts.length; ++i) {
            int end = i + 1 < starts.length ? starts[i + 1] : text.length();
            String row = text.substring(starts[i], end).trim();
            assertTrue(row, (Integer) call(font, "stringWidth", row) < width);
            newlineRow |= starts[i] == afterNewline;
        }
        assertTrue(newlineRow);
        assertTrue(starts.length >= 5);
    }

    @Test
    public void dialogAndPageTextWrapping() {
        // The text has five four-letter words, a newline, then "ff " and a run of 40 x's, which
        // cannot fit in 100 and must be cut.
        String text = "aaaa bbbb cccc dddd eeee\nff " + new String(new char[40]).replace('\0', 'x');
        // wrapText leaves row starts in lineOffsets and their count in lastLineIndex. splitSectors
        // does the same in sectorStarts and sectorCount, and both sets are held to the same rules.
        call("DialogManager", "wrapText", text, get("GameView", "smallFont"), 100);
        int[] starts = new int[num("DialogManager", "lastLineIndex")];
        for (int i = 0; i < starts.length; ++i) {
            starts[i] = ((short[]) get("DialogManager", "lineOffsets"))[i];
        }
        assertRows(text, starts, 100);
        call("GraphicsHelper", "splitSectors", text, get("GameView", "smallFont"), 100);
        starts = new int[num("GraphicsHelper", "sectorCount")];
        for (int i = 0; i < starts.length; ++i) {
            starts[i] = ((short[]) get("GraphicsHelper", "sectorStarts"))[i];
        }
        assertRows(text, starts, 100);
    }
}
