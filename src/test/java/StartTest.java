/*
 * Follows the game from launch: the logo load steps, the sound question, changing sound from
 * settings, and reading back stored data. The data are settings, progress, scores and a save slot,
 * read back when scene 0 is entered again. Methods run in name order. a_ and b_ start without
 * toTitle, so b_ goes on from the sound menu where a_ stops.
 */
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest extends GameTestBase {
    @Test
    public void a_logosThenTitleWithSoundMenu() throws Exception {
        // The first loading image is present at loadStep 0, and the start reaches step 1 within 4
        // s.
        waitFor(() -> scene() == 0 && num("Controller", "loadStep") == 0);
        Object logo = ((Object[]) get(controller(), "loadImages"))[0];
        assertNotNull(logo);
        waitFor(() -> scene() == 0 && num("Controller", "loadStep") == 1, 4000);
        waitFor(() -> menuReady("soundMenuBytes"), 10000);
        assertEquals(2, scene());
        assertEquals("Sound", get("Controller", "selectedHint"));
    }

    @Test
    public void b_soundAtStartAndFromSettings() throws Exception {
        choose("soundMenuBytes", 14);
        // Entry 14 turns sound off; entry 13 later turns it back on.
        assertFalse(flag("Controller", "soundOn"));
        waitFor(() -> menuReady("titleMenuBytes"));
        choose("titleMenuBytes", 7);
        choose("settingsMenuBytes", 18);
        waitFor(() -> menuReady("soundMenuBytes"));
        // Reopened from settings, the sound menu selects row 1 because sound is off.
        assertEquals(1, num("Controller", "selectedIndex"));
        choose("soundMenuBytes", 13);
        assertTrue(flag("Controller", "soundOn"));
        waitFor(() -> menuReady("settingsMenuBytes"));
        press(RIGHT_SOFT);
        waitFor(() -> menuReady("titleMenuBytes"));
    }

    /** Settings, progress, high scores and slots are read back by the start itself. */
    @Test
    public void c_keptAcrossRestart() throws Exception {
        toTitle();
        set("Controller", "highestLevel", 5);
        choose("titleMenuBytes", 7);
        choose("settingsMenuBytes", 18);
        choose("soundMenuBytes", 14);
        choose("settingsMenuBytes", 19);
        choose("vibrationMenuBytes", 21);
        choose("settingsMenuBytes", 88);
        choose("difficultyBytes", 90);
        // A level 2 score and slot 1 are stored next to the settings.
        call("InfoScreen", "recordScore", 2, 777);
        ((String[]) get("Controller", "saveNames"))[1] = "Level 4";
        ((byte[][]) get("Controller", "saveMaps"))[1] = new byte[] { 0, 0 };
        call("Controller", "writeRecord", 1);
        // what a new start holds before it reads the store
        set("Controller", "highestLevel", -1);
        set("Controller", "vibrationOn", true);
        set("Controller", "soundOn", true);
        set("Controller", "difficulty", 0);
        set("Controller", "saveNames", new String[3]);
        call("InfoScreen", "initScores");
        onGame(() -> call(controller(), "enterScene", 0));
        waitFor(() -> menuReady("soundMenuBytes"), 15000);
        assertEquals(5, num("Controller", "highestLevel"));
        assertFalse(flag("Controller", "vibrationOn"));
        assertFalse(flag("Controller", "soundOn"));
        // The selected row is 1 because the stored setting has sound off.
        assertEquals(1, num("Controller", "selectedIndex"));
        assertEquals(1, num("Controller", "difficulty"));
        assertEquals(777, ((int[]) get("InfoScreen", "highScores"))[1]);
        assertEquals("Level 4", ((String[]) get("Controller", "saveNames"))[1]);
    }
}
