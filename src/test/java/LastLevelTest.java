/*
 * Drives the game from the title screen through the last level to its ending, one checked stage
 * after another. It raises highestLevel first so that the level list can offer that level. Each
 * stage waits for the field that marks it: the opening dialog, the camera handed to sprite 21 with
 * input off, the banner, scene 9, the ending text and, last, the title menu again.
 */
import org.junit.Test;

import static org.junit.Assert.*;

/** Job 16: the last level's dialog, the camera to the goal, the banner, the stats, the ending text and the title. */
public class LastLevelTest extends GameTestBase {
    @Test
    public void endingThroughGoal() throws Exception {
        set("Controller", "highestLevel", 12);
        toTitle();
        choose("titleMenuBytes", 91);
        choose("selectLevelBytes", 48);
        waitFor(() -> scene() == 6 && flag("Controller", "dialogActive"), 15000);
        assertEquals(43, num("DialogManager", "selectedEvent"));
        closeDialog();
        Object goal = sprite(21);
        assertSame(goal, get("Camera", "target"));
        assertFalse(flag("GameView", "inputEnabled"));
        waitFor(() -> flag("Controller", "bannerActive"));
        assertFalse(flag("Camera", "active"));
        // The camera stops at the goal's x minus 120, capped at 400. A goal at x 600 gives 480,
        // which is capped to 400; a goal at x 300 gives 180.
        assertEquals(num(goal, "x") - 120 > 400 ? 400 : num(goal, "x") - 120, num("Camera", "x"));
        waitFor(() -> scene() == 9, 15000);
        assertTrue(flag("Controller", "isLastLevel"));
        press(LEFT_SOFT);
        waitFor(() -> scene() == 10);
        assertEquals(call("GraphicsHelper", "getString", 26), get("GraphicsHelper", "textSource"));
        press(LEFT_SOFT);
        waitFor(() -> menuReady("titleMenuBytes"), 15000);
    }
}
