/*
 * Walks the title menu entries through choose and checks the controller and info screen fields
 * each one sets. The entries are level select limited by highestLevel, vibration, difficulty,
 * reset, high scores, help pages, about and quit. Methods run in name order, so z_ runs last;
 * confirming quit leaves the midlet's canvas null.
 */
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/** Jobs 9 to 14: select level, settings, high scores, help, about and exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameTestBase {
    @Test
    public void a_selectLevelListsUnlockedLevels() throws Exception {
        toTitle();
        // With no level unlocked, the second title row is disabled.
        assertFalse((Boolean) call("Controller", "isEnabled", ((byte[]) get("Controller", "titleMenuBytes"))[1]));
        set("Controller", "highestLevel", 2);
        toTitle();
        choose("titleMenuBytes", 91);
        waitFor(() -> menuReady("selectLevelBytes"));
        // Level select lists highestLevel + 1 rows, here 2 + 1 = 3; entry 38 then starts level
        // index 2.
        assertEquals(3, num("Controller", "itemCount"));
        choose("selectLevelBytes", 38);
        waitFor(() -> scene() == 6 && hero() != null, 15000);
        assertEquals(2, num("Controller", "levelIndex"));
    }

    @Test
    public void b_settings() throws Exception {
        toTitle();
        choose("titleMenuBytes", 7);
        choose("settingsMenuBytes", 19);
        choose("vibrationMenuBytes", 21);
        assertFalse(flag("Controller", "vibrationOn"));
        choose("settingsMenuBytes", 88);
        choose("difficultyBytes", 90);
        // Entry 21 turns vibration off and entry 90 sets difficulty 1.
        assertEquals(1, num("Controller", "difficulty"));
        // inside a level the difficulty can't be changed
        newGame();
        press(RIGHT_SOFT);
        choose("gameMenuBytes", 7);
        waitFor(() -> menuReady("settingsMenuBytes"));
        // Inside a level the second settings row, difficulty, is disabled.
        assertFalse((Boolean) call("Controller", "isEnabled", ((byte[]) get("Controller", "settingsMenuBytes"))[1]));
        // reset all data asks first
        set("Controller", "highestLevel", 3);
        toTitle();
        choose("titleMenuBytes", 7);
        choose("settingsMenuBytes", 57);
        choose("resetBytes", 59);
        waitFor(() -> menuReady("settingsMenuBytes"));
        assertEquals(-1, num("Controller", "highestLevel"));
        // A confirmed reset puts highestLevel back to -1 and turns vibration on again.
        assertTrue(flag("Controller", "vibrationOn"));
    }

    @Test
    public void c_highScores() throws Exception {
        toTitle();
        call("InfoScreen", "recordScore", 1, 1234);
        choose("titleMenuBytes", 51);
        waitFor(() -> scene() == 7 && num("InfoScreen", "itemCount") == 12);
        // recordScore stores level n's score at index n − 1, so level 1's 1234 is found at index
        // 0.
        assertEquals(1234, ((int[]) get("InfoScreen", "highScores"))[0]);
        // all twelve rows fit, so the list stays where it is
        hold(DOWN, 300);
        // Holding down leaves listY at 26.
        assertEquals(26, num("InfoScreen", "listY"));
        press(RIGHT_SOFT);
        waitFor(() -> menuReady("titleMenuBytes"));
    }

    @Test
    public void d_helpPages() throws Exception {
        toTitle();
        choose("titleMenuBytes", 8);
        // Help entries 93 to 95 each open a page in scene 3 whose title is the string with the
        // same id. Down never moves the list below 26, and the right soft key returns to the help
        // menu in scene 2.
        for (int page = 93; page <= 95; ++page) {
            choose("helpBytes", page);
            String title = (String) call("GraphicsHelper", "getString", page);
            waitFor(() -> scene() == 3 && title.equals(get("InfoScreen", "title")) && num("Controller", "rightIconIndex") == 2);
            assertTrue(num("InfoScreen", "itemCount") > 1);
            hold(DOWN, 200);
            assertTrue(num("InfoScreen", "listY") <= 26);
            press(RIGHT_SOFT);
            waitFor(() -> menuReady("helpBytes"));
            assertEquals(2, scene());
        }
    }

    @Test
    public void e_about() throws Exception {
        toTitle();
        choose("titleMenuBytes", 9);
        waitFor(() -> scene() == 4);
        // The about text scrolls up by itself; the wait ends once aboutScroll is below -5.
        waitFor(() -> num("InfoScreen", "aboutScroll") < -5);
        press(RIGHT_SOFT);
        waitFor(() -> menuReady("titleMenuBytes"));
    }

    @Test
    public void z_exitAsksThenEnds() throws Exception {
        toTitle();
        choose("titleMenuBytes", 10);
        choose("quitBytes", 16);
        // Entry 16 declines and returns to the title; entry 15 confirms, which clears the canvas
        // and sets quitRequested.
        waitFor(() -> menuReady("titleMenuBytes"));
        choose("titleMenuBytes", 10);
        choose("quitBytes", 15);
        waitFor(() -> get(midlet, "canvas") == null);
        assertTrue(flag("GameView", "quitRequested"));
    }
}
