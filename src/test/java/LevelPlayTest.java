/*
 * Plays the first levels through the base class's key helpers and checks game fields after each
 * step. The steps are the new-game intro, moving and swinging on a vine over water, a bonus and an
 * enemy kill, finishing levels with their score, and losing by health and by time. Methods run in
 * name order. Tests b to f each begin with newGame instead of carrying on from where the previous
 * test left the game.
 */
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/** Jobs 3 to 6: a new game, playing a level, finishing one and losing one. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelPlayTest extends GameTestBase {
    /**
     * The vine is fetched again on every call, so a waitFor condition always reads the current
     * first entry of the controller's vines array.
     */
    static Object vine() {
        return ((Object[]) get("Controller", "vines"))[0];
    }

    @Test
    public void a_newGameShowsIntroThenFirstLevel() throws Exception {
        toTitle();
        choose("titleMenuBytes", 5);
        waitFor(() -> scene() == 10, 15000);
        assertEquals(call("GraphicsHelper", "getString", 0), get("GraphicsHelper", "textSource"));
        // The intro scroll value is sampled and must be smaller 300 ms later, which shows the text
        // moves while nothing is pressed.
        int scroll = num("Controller", "creditsScroll");
        Thread.sleep(300);
        assertTrue(num("Controller", "creditsScroll") < scroll);
        press(LEFT_SOFT);
        waitFor(() -> scene() == 6 && hero() != null, 15000);
        // The intro leads into the first level, index 0.
        assertEquals(0, num("Controller", "levelIndex"));
    }

    @Test
    public void b_playVineAndWater() throws Exception {
        newGame();
        assertEquals(34, num("DialogManager", "selectedEvent"));
        int startX = num(hero(), "x");
        // Holding right for 400 ms must leave the hero further right than where the level began.
        hold(RIGHT, 400);
        assertTrue(num(hero(), "x") > startX);
        grabVine();
        // down lets go over the water: health lost, a miss, back where the hero last stood
        press(DOWN);
        waitFor(() -> num("Controller", "missCount") == 1, 3000);
        // At the default difficulty a fall costs 10, so full health 100 drops to 90, and the
        // health bar starts blinking.
        assertEquals(90, call(hero(), "getHealth"));
        assertTrue(num(controller(), "healthBlink") > 0);
        assertTrue(num(hero(), "x") < 224);
        Thread.sleep(600);
        grabVine();
        press(RIGHT);
        press(RIGHT);
        // Two presses to the right swing the vine until its angle reaches 20, and the hero's
        // action is then 20 as well.
        waitFor(() -> num(vine(), "angle") >= 20, 3000);
        assertEquals(20, num(hero(), "action"));
        press(UP);
        // Letting go with up clears the active vine, so activeVineId returns to -1.
        assertEquals(-1, num("Vine", "activeVineId"));
        waitFor(() -> flag(hero(), "onGround"), 4000);
        assertTrue("landed across the river", num(hero(), "x") >= 352);
        // The miss count is still 1, so a landing across the river does not count as a miss.
        assertEquals(1, num("Controller", "missCount"));
    }

    @Test
    public void c_bonusEnemyAndEnergy() throws Exception {
        newGame();
        press(FIRE);
        // One shot leaves 950 energy; the bonus picked up while walking right brings it to 1000
        // and starts the particles.
        assertEquals(950, call("Player2", "getEnergy"));
        hold(RIGHT, 2200);
        assertEquals(1, num("Controller", "bonusCount"));
        assertEquals(1000, call("Player2", "getEnergy"));
        assertTrue(flag("Controller", "particlesActive"));
        // across the river by the enemy
        onGame(() -> {
            set(hero(), "x", 440);
            set(hero(), "y", 200);
        });
        waitFor(() -> sprite(1) != null);
        Object enemy = sprite(1);
        // This is the offset of the enemy's record in sceneData, found through the enemy's
        // sceneIndex. The kill must leave bit 0x10 of that record's fifth byte clear.
        int record = ((int[]) get("GameView", "sceneOffsets"))[num(enemy, "sceneIndex")];
        // Steps the hero toward the enemy in 60 ms holds while the two are more than 30 apart, and
        // ends once the gap is 5 to 30. For example, a gap of 50 gives a hold to the right, and a
        // gap of 12 ends the wait.
        waitFor(() -> {
            int gap = num(enemy, "x") - num(hero(), "x");
            if (Math.abs(gap) > 30) {
                hold(gap > 0 ? RIGHT : LEFT, 60);
                return false;
            }
            return Math.abs(gap) > 4;
        }, 8000);
        // One press turns the hero toward the enemy before firing.
        press(num(enemy, "x") > num(hero(), "x") ? RIGHT : LEFT);
        press(FIRE);
        assertEquals(1, num("Controller", "killCount"));
        assertNull(sprite(1));
        assertEquals(0, ((byte[]) get("GameView", "sceneData"))[record + 4] & 0x10);
        // The kill also sets the first waveType entry to 10.
        assertEquals(10, ((int[]) get("Controller", "waveType"))[0]);
        // without energy, fire flashes the energy bar
        set("Player2", "energy", 20);
        press(FIRE);
        assertEquals(20, call("Player2", "getEnergy"));
        assertTrue(num(controller(), "energyBlink") > 0);
    }

    @Test
    public void d_finishLevelsUnlockAndScore() throws Exception {
        newGame();
        // With the hero at x 590 the level ends and the game moves to scene 9.
        onGame(() -> {
            set(hero(), "x", 590);
            set(hero(), "y", 200);
        });
        waitFor(() -> scene() == 9, 10000);
        assertEquals(1, num("Controller", "highestLevel"));
        String[] stats = (String[]) get("Controller", "statTexts");
        int health = (Integer) call(hero(), "getHealth");
        // stats[1] is health times ten.
        assertEquals(health * 10 + "", stats[1]);
        // The score is (kills + health + 100 per bonus − 20 per miss) × 10 − 2 per elapsed second.
        // For example, 0 kills, health 100, no bonus, no miss and 30 seconds give 1000 − 60 = 940.
        int score = (num("Controller", "killCount") + health + num("Controller", "bonusCount") * 100 - 20 * num("Controller", "missCount")) * 10
                - num("Controller", "elapsedSeconds") * 2;
        assertEquals(score + "", stats[4]);
        press(LEFT_SOFT);
        // The first left soft press starts the path animation; a second one, once leftIconIndex is
        // 0, goes on to level index 1 with its dialog open.
        assertTrue(flag("Controller", "inPathAnim"));
        waitFor(() -> num("Controller", "leftIconIndex") == 0, 5000);
        press(LEFT_SOFT);
        waitFor(() -> scene() == 6 && num("Controller", "levelIndex") == 1 && flag("Controller", "dialogActive"), 15000);
        // level 2 goes straight on to level 3, whose score is kept
        closeDialog();
        onGame(() -> set(hero(), "x", 590));
        // The wait never needs scene 9 between these two levels. It waits for hero state 5 in
        // level index 2 before moving the hero again.
        waitFor(() -> scene() == 6 && num("Controller", "levelIndex") == 2 && num(hero(), "state") == 5, 15000);
        onGame(() -> set(hero(), "x", 590));
        waitFor(() -> scene() == 9, 10000);
        assertEquals(3, num("Controller", "highestLevel"));
        int[] scores = (int[]) get("InfoScreen", "highScores");
        // The level 3 score shown in stats[4] is stored in highScores[1].
        assertEquals(((String[]) get("Controller", "statTexts"))[4], scores[1] + "");
    }

    @Test
    public void e_loseByHealthThenRetry() throws Exception {
        newGame();
        // the hard difficulty doubles damage: one fall in the water costs 20
        set("Controller", "difficulty", 1);
        set(hero(), "health", 20);
        hold(RIGHT, 4000);
        waitFor(() -> menuReady("retryBytes"), 5000);
        // Health 20 and a doubled fall of 20 bring health to 0, which puts the hero in state 45
        // and counts one miss. The retry menu shows hint string 85.
        assertEquals(45, num(hero(), "state"));
        assertEquals(1, num("Controller", "missCount"));
        assertEquals(call("GraphicsHelper", "getString", 85), get("Controller", "selectedHint"));
        choose("retryBytes", 86);
        waitFor(() -> scene() == 6 && hero() != null && num(hero(), "state") == 5, 15000);
        // Retrying with entry 86 restores health to 100 and clears the miss count.
        assertEquals(100, call(hero(), "getHealth"));
        assertEquals(0, num("Controller", "missCount"));
    }

    @Test
    public void f_loseByTimeThenTitle() throws Exception {
        newGame();
        set("Controller", "elapsedSeconds", 1800);
        waitFor(() -> menuReady("retryBytes"), 5000);
        assertEquals(call("GraphicsHelper", "getString", 92), get("Controller", "selectedHint"));
        choose("retryBytes", 87);
        waitFor(() -> scene() == 2, 10000);
    }
}
