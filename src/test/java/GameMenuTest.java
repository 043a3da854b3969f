/*
 * Drives the in-level game menu through real key presses on the running MIDlet: resuming,
 * restarting, leaving, saving to and loading from slots, and pausing from the handset. Game
 * statics persist between tests in one JVM, so each test starts from newGame and the
 * name-ascending order keeps the slot contents of earlier tests predictable. Menu rows are chosen
 * by their label's string index, and game state is read and set by reflection.
 */
import java.lang.reflect.Proxy;
import java.util.Arrays;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

/** Jobs 7, 8 and 15: the game menu in a level, saving and loading slots, and pausing. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameMenuTest extends GameTestBase {
    /**
     * Reads byte +4 of a scene object's record, located through sceneOffsets; bit 0x10 is the
     * enabled flag that a removed sprite clears before its state is saved.
     */
    static byte sceneFlags(int object) {
        return ((byte[]) get("GameView", "sceneData"))[((int[]) get("GameView", "sceneOffsets"))[object] + 4];
    }

    /**
     * Counts the live threads whose stack contains GameView.run, i.e. how many game loops are
     * running at once.
     */
    static long gameLoops() {
        return Thread.getAllStackTraces().values().stream()
                .filter(s -> Arrays.stream(s).anyMatch(e -> e.getClassName().equals("GameView") && e.getMethodName().equals("run"))).count();
    }

    @Test
    public void a_resumeRestartAndLeave() throws Exception {
        newGame();
        press(RIGHT_SOFT);
        waitFor(() -> menuReady("gameMenuBytes"));
        // Opening the menu pauses the game, and choosing label 11 must unpause it.
        assertTrue(flag("GameView", "paused"));
        choose("gameMenuBytes", 11);
        waitFor(() -> !flag("GameView", "paused"));
        // Holding right for 2200 ms walks the hero far enough to take one bonus, so exactly one is
        // counted.
        hold(RIGHT, 2200);
        assertEquals(1, num("Controller", "bonusCount"));
        // restart asks first, then starts the level afresh
        press(RIGHT_SOFT);
        choose("gameMenuBytes", 49);
        choose("restartBytes", 53);
        waitFor(() -> scene() == 6 && flag("Controller", "dialogActive"), 15000);
        assertEquals(0, num("Controller", "bonusCount"));
        // After the restart the bonus count is 0 and scene object 1 is enabled again, so the
        // restart reloaded the scene data.
        assertNotEquals(0, sceneFlags(1) & 0x10);
        closeDialog();
        press(RIGHT_SOFT);
        choose("gameMenuBytes", 12);
        choose("saveMenuBytes", 84);
        waitFor(() -> menuReady("titleMenuBytes"), 15000);
        // Leaving to the title without saving leaves every slot empty.
        assertFalse((Boolean) call("Controller", "anySaveSlotUsed"));
    }

    @Test
    public void b_saveFirstThenTitle() throws Exception {
        newGame();
        press(RIGHT_SOFT);
        choose("gameMenuBytes", 12);
        choose("saveMenuBytes", 83);
        choose("saveSlotBytes", 64);
        waitFor(() -> menuReady("titleMenuBytes"), 15000);
        // The first slot is named with string 36 once it has been saved.
        assertEquals(call("GraphicsHelper", "getString", 36), ((String[]) get("Controller", "saveNames"))[0]);
    }

    @Test
    public void c_saveOnVineOverwriteAndLoad() throws Exception {
        newGame();
        hold(RIGHT, 2200);
        grabVine();
        Thread.sleep(300);
        press(RIGHT_SOFT);
        waitFor(() -> menuReady("gameMenuBytes"));
        // The hero's position, the energy and the vine's grip and angle are captured before
        // saving, to be compared after the load.
        int x = num(hero(), "x"), y = num(hero(), "y"), energy = (Integer) call("Player2", "getEnergy");
        int grip = num(LevelPlayTest.vine(), "hitIndex"), angle = num(LevelPlayTest.vine(), "angle");
        choose("gameMenuBytes", 55);
        choose("saveSlotBytes", 65);
        waitFor(() -> menuReady("gameMenuBytes"));
        // Row 1 of saveItemRefs holds the held vine's index, which loadMap uses to put the grip
        // back.
        assertEquals(0, ((int[][]) get("Controller", "saveItemRefs"))[1][0]);
        // a used slot asks before it is overwritten
        choose("gameMenuBytes", 55);
        choose("saveSlotBytes", 65);
        choose("overwriteBytes", 71);
        waitFor(() -> menuReady("gameMenuBytes"));
        choose("gameMenuBytes", 12);
        choose("saveMenuBytes", 84);
        // load from the title
        choose("titleMenuBytes", 6);
        choose("loadSlotBytes", 62);
        // A loaded level has the hero hanging again, in state 6, because loadMap restored the vine
        // and loadSlot set activeVineId.
        waitFor(() -> scene() == 6 && hero() != null && num(hero(), "state") == 6, 15000);
        assertEquals(x, num(hero(), "x"));
        assertEquals(y, num(hero(), "y"));
        assertEquals(energy, call("Player2", "getEnergy"));
        assertEquals(0, num("Vine", "activeVineId"));
        assertEquals(grip, num(LevelPlayTest.vine(), "hitIndex"));
        assertEquals(angle, num(LevelPlayTest.vine(), "angle"));
        assertEquals(1, num("Controller", "bonusCount"));
        // The bonus taken before saving stays gone: its enabled bit is cleared and no type-2
        // sprite is active.
        assertEquals(0, sceneFlags(1) & 0x10);
        assertNull(sprite(2));
        assertFalse(flag("Controller", "dialogActive"));
        // and in a level, after a confirm
        press(DOWN);
        // Down lets go of the vine, so the in-level load starts from a hero in play rather than
        // one already hanging.
        waitFor(() -> num(hero(), "state") == 5);
        press(RIGHT_SOFT);
        choose("gameMenuBytes", 56);
        choose("loadSlotBytes", 62);
        choose("loadConfirmBytes", 68);
        waitFor(() -> scene() == 6 && hero() != null && num(hero(), "state") == 6, 15000);
        assertEquals(x, num(hero(), "x"));
    }

    @Test
    public void d_pauseUnderMenuThenMusicAgain() throws Exception {
        newGame();
        onGame(() -> MIDletBridge.getMIDletAccess(midlet).pauseApp());
        assertTrue(menuReady("gameMenuBytes") || flag("Controller", "menuActive"));
        assertTrue(flag("GameView", "paused"));
        // A paused MIDlet has no canvas thread.
        assertNull(get(get(midlet, "canvas"), "thread"));
        // no sound device here: the music that stopCurrent would have saved is set by hand
        set("SoundManager", "savedSound", 1);
        onGame(() -> {
            try {
                MIDletBridge.getMIDletAccess(midlet).startApp();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertEquals(1, num("Controller", "pendingSoundId"));
        // startApp moves the saved music into pendingSoundId and clears savedSound to -1.
        assertEquals(-1, num("SoundManager", "savedSound"));
        waitFor(() -> get(get(midlet, "canvas"), "thread") != null);
        waitFor(() -> menuReady("gameMenuBytes"));
        assertTrue(flag("GameView", "paused"));
        // hidden and shown again within one frame: the old loop stops, one loop drives the frames
        Object canvas = get(midlet, "canvas");
        onGame(() -> {
            call(canvas, "hideNotify");
            call(canvas, "showNotify");
        });
        // Hiding and showing within one event-thread call must end with a single loop, not two.
        waitFor(() -> gameLoops() == 1, 2000);
        // music that still plays when the game shows again is not started over
        Object playing = Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] { Player.class },
                (p, m, a) -> m.getName().equals("getState") ? Player.STARTED : null);
        onGame(() -> {
            Object[] players = (Object[]) get("SoundManager", "players");
            Object music = players[0];
            players[0] = playing;
            set("SoundManager", "currentSound", 2);
            set("SoundManager", "savedSound", 2);
            set("Controller", "pendingSoundId", -1);
            call("Controller", "flushPendingSound");
            players[0] = music;
        });
        // pendingSoundId is still -1 after the flush, so the music that was still playing was not
        // queued to start again.
        assertEquals(-1, num("Controller", "pendingSoundId"));
    }
}
