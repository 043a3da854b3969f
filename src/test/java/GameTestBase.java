import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Starts the real MainMIDlet headless in MicroEmulator, once per test JVM (surefire forks one a
 * test class), and reaches the game through the MIDlet's own class loader: a game class named
 * here directly would be another copy with other statics. Keys go through the running GameView.
 */
public abstract class GameTestBase {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53;
    static MIDlet midlet;
    static ClassLoader loader;

    @BeforeClass
    public static void startGame() throws Exception {
        if (midlet != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] { "--rms", "memory", "--resizableDevice", "240", "320", "MainMIDlet" });
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != null, 10000);
        midlet = MIDletBridge.getCurrentMIDlet();
        loader = midlet.getClass().getClassLoader();
    }

    static Field field(String cls, String name) throws Exception {
        Field f = Class.forName(cls, true, loader).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String cls, String name) {
        try {
            return field(cls, name).get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static Object get(Object target, String name) {
        try {
            Field f = target.getClass().getField(name);
            return f.get(target);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static int num(String cls, String name) {
        return ((Number) get(cls, name)).intValue();
    }

    static int num(Object target, String name) {
        return ((Number) get(target, name)).intValue();
    }

    static boolean flag(String cls, String name) {
        return (Boolean) get(cls, name);
    }

    static boolean flag(Object target, String name) {
        return (Boolean) get(target, name);
    }

    static void set(String cls, String name, Object value) {
        try {
            field(cls, name).set(null, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            target.getClass().getField(name).set(target, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Calls a method by name and argument count: static when target is a class name. */
    static Object call(Object target, String name, Object... args) {
        try {
            Class<?> c = target instanceof String ? Class.forName((String) target, true, loader) : target.getClass();
            for (Class<?> k = c; k != null; k = k.getSuperclass()) {
                for (Method m : k.getDeclaredMethods()) {
                    if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                        m.setAccessible(true);
                        return m.invoke(target instanceof String ? null : target, args);
                    }
                }
            }
            throw new NoSuchMethodException(name);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs the code between two frames, on MicroEmulator's event thread, which paints (and so updates) the game. */
    static void onGame(Runnable code) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(() -> {
            try {
                code.run();
            } finally {
                done.countDown();
            }
        });
        done.await();
    }

    static Object view() {
        return get("Controller", "gameEngine");
    }

    static Object controller() {
        return get(view(), "gameState");
    }

    static Object hero() {
        return get("Player2", "hero");
    }

    static int scene() {
        return num("Controller", "sceneId");
    }

    static void waitFor(Callable<Boolean> condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out: scene " + (loader == null ? -1 : scene() + ", hero " + (hero() == null ? "none" : num(hero(), "state")
                        + " at " + num(hero(), "x") + "," + num(hero(), "y")) + ", dialog " + flag("Controller", "dialogActive")
                        + ", paused " + flag("GameView", "paused") + ", menu " + flag("Controller", "menuActive") + " "
                        + num("Controller", "menuState") + " " + java.util.Arrays.toString((byte[]) get("Controller", "currentMenuBytes"))));
            }
            Thread.sleep(20);
        }
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        waitFor(condition, 10000);
    }

    /** Keys go in as the handset's do: through MicroEmulator's display, which queues them for the event thread. */
    static void keyDown(int key) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
    }

    static void keyUp(int key) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(key);
    }

    static void press(int key) throws InterruptedException {
        keyDown(key);
        Thread.sleep(130);
        keyUp(key);
        Thread.sleep(70);
    }

    static void hold(int key, long ms) throws InterruptedException {
        keyDown(key);
        Thread.sleep(ms);
        keyUp(key);
    }

    static boolean menuReady(String menu) {
        return flag("Controller", "menuActive") && get("Controller", "currentMenuBytes") == get("Controller", menu)
                && num("Controller", "menuState") == 1;
    }

    /** Waits for the menu, moves the selection to the row whose label is that string index, and chooses it. */
    static void choose(String menu, int label) throws Exception {
        waitFor(() -> menuReady(menu));
        byte[] rows = (byte[]) get("Controller", menu);
        int target = 0;
        while ((rows[target] & 0x7f) != label) {
            ++target;
        }
        while (num("Controller", "selectedIndex") != target) {
            press(DOWN);
        }
        press(FIRE);
        // the row's action runs once the list has slid out
        waitFor(() -> !(flag("Controller", "menuActive") && get("Controller", "currentMenuBytes") == rows && num("Controller", "menuState") == 2));
    }

    /** From wherever the game is: the title with its menu, as Main menu in the result menu does. */
    static void toTitle() throws Exception {
        // the first start shows the logos, then asks for sound once
        waitFor(() -> get("Controller", "signImage") != null && scene() > 1, 15000);
        if (num("Controller", "tutorialStage") < 2) {
            choose("soundMenuBytes", 14);
        }
        onGame(() -> {
            // as when a menu's action runs, so that the title opens its menu afresh
            set("Controller", "menuActive", false);
            if (flag("Controller", "dialogActive")) {
                set("Controller", "dialogActive", false);
            }
            call(controller(), "enterScene", 2);
            call("Controller", "resumeGame");
        });
        waitFor(() -> menuReady("titleMenuBytes"), 15000);
    }

    /** Title, New game, the intro (skipped with the left soft key), level 1 with its dialog closed. */
    static void newGame() throws Exception {
        toTitle();
        choose("titleMenuBytes", 5);
        waitFor(() -> scene() == 10, 15000);
        press(LEFT_SOFT);
        waitFor(() -> scene() == 6 && hero() != null && num(hero(), "state") == 5 && flag("Controller", "dialogActive"), 15000);
        closeDialog();
    }

    /** Walks right to the river's edge and jumps at the vine, until the hero hangs on it. */
    static void grabVine() throws Exception {
        keyDown(RIGHT);
        waitFor(() -> num(hero(), "x") >= 210);
        press(UP);
        keyUp(RIGHT);
        waitFor(() -> num(hero(), "state") == 6 && num("Vine", "activeVineId") == 0, 3000);
    }

    static Object sprite(int type) {
        Object[] pool = (Object[]) get("GameView", "spritePool");
        for (int i = 0; i < num("GameView", "activeSpriteCount"); ++i) {
            if (num(pool[i], "type") == type) {
                return pool[i];
            }
        }
        return null;
    }

    static void closeDialog() throws Exception {
        while (flag("Controller", "dialogActive")) {
            if (num("Controller", "panelPhase") == 3) {
                press(FIRE);
            } else {
                Thread.sleep(60);
            }
        }
        waitFor(() -> !flag("GameView", "paused"));
    }
}
