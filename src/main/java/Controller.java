/*
 * Runs the game's scene flow, driven through handleInput, updateScene and paint, and draws each
 * scene with MIDP Graphics: logo splash, a loading pass, the title, a level, a results panel over
 * the level map and scrolling credits. enterScene never switches directly; it records the previous
 * and target scene and enters scene 1, where loadNextImage loads one image or level resource per
 * frame and then calls setScene with the target, which runs that scene's entry setup. Nearly all
 * state is static and shared with GameView, Player2, Vine, InfoScreen and DialogManager. The menu,
 * dialog box, HUD, banner and particles are small state machines that advance from their own draw
 * methods. Settings, high scores and three save slots live in one RecordStore.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class Controller {
    /**
     * Persisted as the last byte of record 2; readRecord(2) overwrites it with the stored value.
     */
    public static int saveVersion = 2;
    public static int stageCounter = 0;
    public static int tickCount = 0;
    public static boolean flagReady = true;
    /**
     * Current scene id, -1 until the first setScene. paint and handleInput switch on it: 0 shows
     * the logos, 1 the loading bar, 2 the title, 3, 4 and 7 InfoScreen pages, 6 a level, 9 the
     * results over the level map, and 10 scrolling text over that map.
     */
    public static byte sceneId = -1;
    /**
     * Set by the constructor; the static methods that use it only work after a Controller has been
     * built.
     */
    public static GameView gameEngine;
    public static Graphics graphics;
    /**
     * Fixed pool filled by addVine from slot 0; only the first vineCount entries are live, and
     * clearVines nulls them.
     */
    public static Vine[] vines = new Vine[15];
    public static int vineCount;
    public static byte levelIndex;
    public static byte levelCount;
    /**
     * Scene left by the last enterScene. getResourceCount compares against it to skip reloading,
     * and the help page returns to it directly.
     */
    public static int prevSceneId = -2;
    /**
     * Scene the loading pass in scene 1 is working toward; loadNextImage reads its image list and
     * switches to it when done.
     */
    public static int nextSceneId = -1;
    /**
     * loadTotal counts images to load for the target scene, loadBonus the extra level-resource
     * steps (5 for scene 6, else 0), loadMax their sum and loadDone the steps done so far.
     * Example: entering scene 6 from scene 9 gives 7 images plus 5 steps, so loadMax is 12.
     */
    public static int loadTotal;
    public static int loadMax;
    public static int loadDone;
    public static int loadBonus;
    /**
     * Frames since the last setScene; blinking uses its parity and the title uses it for its
     * startup delay.
     */
    public static int frameTick;
    /**
     * Images of the current scene, in the order of its resourcePaths list, with their sizes cached
     * alongside. exitScene nulls all 20 slots.
     */
    public Image[] loadImages = new Image[20];
    public short[] loadWidths = new short[20];
    public short[] loadHeights = new short[20];
    /**
     * Loaded once after the logos; soft-key icons, scroll arrows and the menu pointer are cut from
     * it as fixed cells.
     */
    public static Image signImage;
    /**
     * Image paths per scene id, loaded into loadImages by index. For scene 6, index 0 feeds
     * drawWaves, 1 and 2 the HUD, 3 and 4 the dialog box, 5 the timer digits and 6 the particles;
     * scenes 9 and 10 share the map in 0 and the marker strip in 1. Scenes with an empty list load
     * no images.
     */
    public static final String[][] resourcePaths = new String[][]{{"/logo1.png", "/logo2.png"}, new String[0], {"/title.png", "/bg.png"}, new String[0], new String[0], new String[0], {"/num.i", "headbg.i", "interface.i", "head.i", "corner.i", "time.i", "magic.i"}, new String[0], {"/cover.i"}, {"/smallmap.i", "mapsign.i"}, {"/smallmap.i", "mapsign.i"}};
    public static long lastLoadTime;
    public static int loadStep;
    /**
     * One marker per level as x, y pairs, offsets from the map image's top-left corner (panelX,
     * panelY). Level i uses entries 2i and 2i+1, and its path line runs to the next pair.
     */
    public static final short[] pathPoints = new short[]{141, 75, 132, 58, 114, 55, 112, 39, 99, 29, 83, 30, 67, 39, 55, 45, 45, 40, 36, 49, 25, 45, 16, 52, 12, 60};
    /**
     * The 26 values give 13 points.
     */
    public static final int pathPointCount = pathPoints.length >> 1;
    /**
     * Targets that the level-end scroll eases scrollX and scrollY toward; initLayoutConstants
     * derives them from GameView.centerX.
     */
    public static int menuTopY;
    public static int menuBottomY;
    public static int scrollX;
    public static int scrollY;
    /**
     * Set for fresh levels; updateScene opens the level's opening dialog once the hero reaches
     * state 5, then clears it.
     */
    public static boolean dialogPending;
    public static boolean hasCache;
    public int pendingFrames = 0;
    /**
     * False when the next level start continues a loaded save, so initLevelState keeps stats
     * instead of zeroing them. See enterScene for how callers keep it true.
     */
    public static boolean freshLevel = true;
    public static boolean isLastLevel;
    public static boolean endingStarted;
    /**
     * Start x of the stat rows on the results panel; buildStatTexts sets it to -80 and
     * drawStatPanel eases it to 20.
     */
    public static int slideOffset;
    /**
     * The five value strings of the results panel, built once per results visit by buildStatTexts.
     */
    public static String[] statTexts = new String[5];
    /**
     * 0 until the first sound question, 1 while it is shown at startup, 2 afterwards; the back key
     * and the sound choices use it to pick between the title menu and the settings menu.
     */
    public static byte tutorialStage;
    public static int lineHeight;
    public static int statRightX;
    /**
     * True while the marker walks from this level's map point to the next; pathCur moves one pixel
     * per axis per frame toward pathDest.
     */
    public static boolean inPathAnim;
    public static int pathCurX;
    public static int pathCurY;
    public static int pathDestX;
    public static int pathDestY;
    /**
     * Top-left of the map image, recomputed by drawLevelMap every frame; pathPoints are offsets
     * from it.
     */
    public int panelX;
    public int panelY;
    /**
     * Y of the first credits line; setScene(10) starts it at 300 and drawCredits lowers it each
     * frame.
     */
    public static int creditsScroll;
    /**
     * Five particles, each with an animation frame 0 to 4 and a world position; particleType picks
     * the row of the particle strip.
     */
    public static int[] particleFrame = new int[5];
    public static int[] particleX = new int[5];
    public static int[] particleY = new int[5];
    public static boolean particlesActive;
    public static int particleTimer;
    public static int particleType;
    /**
     * Per-row colours of the HUD bars: the first four of barDarkColors are the background lines at
     * barLineOffsets and the fifth the box fill; healthColors and energyColors colour the five
     * rows of each bar.
     */
    public static final int[] barDarkColors = new int[]{9264207, 8920362, 5204877, 1929864, 3158064};
    public static final int[] healthColors = new int[]{16380358, 16082968, 14942229, 14942229, 16082968};
    public static final int[] energyColors = new int[]{11841214, 2644735, 44260, 44260, 2644735};
    public static final int[] barLineOffsets = new int[]{0, 6, 7, 13};
    /**
     * HUD top; a fresh level starts it at -32 and drawBars slides it down 2 pixels per unpaused
     * frame until it is at least 4.
     */
    public static int barOffsetY;
    public static int barX;
    public static int barY;
    /**
     * Bar lengths in pixels out of 50, recomputed on each draw.
     */
    public int healthBarWidth;
    public int energyBarWidth;
    /**
     * Blink countdowns: while positive, a bar is drawn only on even values with a frame around it,
     * and drawBars counts them down.
     */
    public int healthBlink;
    public int energyBlink;
    /**
     * Level time limit in seconds; 1800 is 30 minutes.
     */
    public int timeLimit = 1800;
    /**
     * Seconds left, recomputed by drawTimer; 0 or less starts the ending and changes the retry
     * menu's hint.
     */
    public static int timeLeft;
    public int minutesLeft;
    public int secondsLeft;
    public static int timerX;
    public int digitTens;
    public int digitOnes;
    public int timerY;
    /**
     * Level stats. elapsedSeconds holds whole seconds from finished running stretches; pauseGame
     * and computeScore add the stretch since levelStartTime.
     */
    public static int finalScore;
    public static int killCount;
    public static int missCount;
    public static int elapsedSeconds;
    public static long levelStartTime;
    public static int bonusCount;
    public static int extraStat;
    public static boolean needsRedraw;
    public static boolean vibrationOn = true;
    /**
     * Sixteen level flags, zeroed on a fresh level and saved and restored with a slot.
     */
    public static boolean[] unlockedFlags = new boolean[16];
    /**
     * Banner bars: state 0 opens them, 1 holds and blinks bannerText, 2 closes; bannerHeight is
     * the height of each bar.
     */
    public static boolean bannerActive;
    public static byte bannerState;
    public static String bannerText;
    public static int bannerMaxHeight;
    public static int bannerHeight;
    /**
     * 0 or 1, set from difficultyBytes and saved in record 2; selectMenu preselects the matching
     * entry.
     */
    public static int difficulty;
    /**
     * Layout values filled by initLayoutSizes and initLayoutConstants.
     */
    public static int dialogWidth;
    public static int rowHeight;
    public static int slideSpeedFast;
    public static int slideSpeedSlow;
    /**
     * Dialog box geometry: size and centre animate by phase, and boxLeft and boxTop are derived
     * from them on each draw.
     */
    public static int boxWidth;
    public static int boxHeight;
    public static int boxMaxHeight;
    public static int boxCenterX;
    public static int boxY;
    public static int boxLeft;
    public static int boxTop;
    /**
     * Dialog box phase: 0 slides in, 1 grows taller, 2 grows wider, 3 shows text and waits, 4 and
     * 5 shrink back, and 6 slides out and closes the dialog.
     */
    public static byte panelPhase;
    public static boolean dialogActive;
    public static int dialogX;
    public static int dialogTextWidth;
    public static int dialogLineCount = 4;
    public static boolean ignoreVisibilityEvents;
    public static int maxStepCount = 7;
    public static int animTickA;
    public static int animTickB;
    public static int waitFrames;
    public static boolean levelDone;
    /**
     * Eight rising number effects; an age of -1 or 25 and above marks a free slot, so each effect
     * lives 25 frames.
     */
    public static int[] waveX = new int[8];
    public static int[] waveY = new int[8];
    public static int[] waveAge = new int[]{-1, -1, -1, -1, -1, -1, -1, -1};
    public static int[] waveType = new int[8];
    /**
     * Soft-key icon cells that paint draws at the bottom corners, -1 for none.
     */
    public static int leftIconIndex = -1;
    public static int rightIconIndex = -1;
    /**
     * Every byte but the last is an entry, used both as the string index of its label and as the
     * action code updateMenuAnim runs when it is chosen. selectMenu rewrites the flag bits in
     * these shared arrays each time it opens one, so their contents change at runtime.
     */
    private static final byte[] titleMenuBytes = new byte[]{5, 91, 6, 7, 51, 8, 9, 10, -1};
    public static final byte[] gameMenuBytes = new byte[]{11, 55, 56, 7, 8, 49, 12, 10, -1};
    public static final byte[] settingsMenuBytes = new byte[]{18, 88, 19, 57, -1};
    public static final byte[] soundMenuBytes = new byte[]{13, 14, 18};
    public static final byte[] vibrationMenuBytes = new byte[]{20, 21, 19};
    public static final byte[] quitBytes = new byte[]{15, 16, 17};
    public static final byte[] restartBytes = new byte[]{53, 54, 52};
    public static final byte[] resetBytes = new byte[]{59, 60, 58};
    /**
     * Thirteen level entries; selectMenu lists only the first highestLevel + 1.
     */
    public static final byte[] selectLevelBytes = new byte[]{36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, -1};
    public static final byte[] loadConfirmBytes = new byte[]{68, 69, 67};
    public static final byte[] overwriteBytes = new byte[]{71, 72, 70};
    /**
     * In both slot menus the first three entries are slots 0 to 2 in order, and the last byte is
     * the hint.
     */
    public static final byte[] loadSlotBytes = new byte[]{61, 62, 63, 56};
    public static final byte[] saveSlotBytes = new byte[]{64, 65, 66, 55};
    public static final byte[] saveMenuBytes = new byte[]{83, 84, 82};
    public static final byte[] retryBytes = new byte[]{86, 87, 85};
    public static final byte[] difficultyBytes = new byte[]{89, 90, 88};
    public static final byte[] helpBytes = new byte[]{93, 94, 95, 8};
    /**
     * itemHeight is the menu row height; menuState is 0 while the list opens, 1 while choosing and
     * 2 while it closes, and menuAction is the code run when closing finishes.
     */
    public static int itemHeight;
    public static int itemHalfHeight;
    public static int selectedIndex;
    public static byte menuState;
    public static byte menuAction;
    public static int itemCount;
    public static int selectedTextWidth;
    /**
     * The menu on screen; selectMenu and the key handler compare arrays against it by reference.
     */
    public static byte[] currentMenuBytes;
    public static int listTopY;
    /**
     * Per-entry screen x and y, and how far each entry has slid while closing.
     */
    public static int[] itemScreenX = new int[13];
    public static int[] itemScreenY = new int[13];
    public static int[] itemOffset = new int[13];
    public static boolean menuActive;
    public static int menuAreaHeight;
    /**
     * Rows that fit and the first one shown; the list scrolls to keep the selection near its
     * middle.
     */
    public static int visibleItems;
    public static int firstVisible;
    /**
     * listHeight grows by listSpeed per frame toward listHeightTarget while opening and shrinks
     * back to 0 while closing.
     */
    public static int listHeightTarget;
    public static int listHeight;
    public static int listCenterY;
    public static int listSpeed;
    /**
     * textX is the left x of the selection pointer, easing toward textTargetX; the right pointer
     * is drawn at its mirror.
     */
    public static int textTargetX;
    public static int textX;
    public int listTopEdge;
    public int listBottomEdge;
    public int menuTick;
    public static String selectedHint = "";
    public static int blinkPhase;
    public static boolean leaveAfterSave;
    /**
     * One queued sound: queueSound sets flag bit 2 with the id and loop count, and
     * applyPendingSound consumes them.
     */
    private static int pendingFlags;
    private static int pendingSoundId;
    private static int pendingLoopCount;
    private static boolean soundOn;
    /**
     * Per sound id: name, flag byte and handle read from sound.bin; soundIds entries are -1 until
     * loaded.
     */
    public static String[] soundNames = new String[11];
    public static byte[] soundFlags = new byte[11];
    public static int[] soundIds;
    public static int pendingTimer;
    /**
     * Three save slots, parallel by index. A null or empty name marks a slot empty; saveScores
     * holds the hero's health and saveStats kills, bonuses, seconds, misses, extraStat and max
     * health. saveItemRefs holds the active vine's state, all -1 when none.
     */
    public static String[] saveNames = new String[3];
    public static byte[] saveLevels = new byte[3];
    public static int[] saveScores = new int[3];
    public static int[] saveEnergies = new int[3];
    public static byte[][] saveMaps = new byte[3][];
    public static boolean[][] saveUnlocks = new boolean[3][16];
    /**
     * Slot chosen in a slot menu; the confirm menus that follow act on it.
     */
    public static int saveSlotIndex;
    public static int[][] saveStats = new int[3][6];
    /**
     * Highest level the level list offers, -1 when none; saved in record 2.
     */
    public static int highestLevel = -1;
    /**
     * Set by loadSlot and not cleared anywhere in this class; from then on enterScene(6) starts
     * with freshLevel false.
     */
    public static boolean hasSaved;
    public static int[][] saveItemRefs = new int[3][6];
    public static boolean isLoaded = false;

    /**
     * Opens the record store, sound table and dialog file before enterScene(0), which starts
     * loading the logos.
     */
    public Controller(GameView engine) {
        gameEngine = engine;
        ensureRecordStore();
        loadSounds();
        DialogManager.loadDialog("/dialog.bin");
        enterScene(0);
    }

    /**
     * Maps levelIndex to group 0 to 3: levels 0, 1, 2, 6 and 10 give 0, 3 to 5 give 1, 7 to 9 give
     * 2 and the rest 3. Example: level 6 matches the first test, so the range tests never see it.
     */
    public static int getLevelGroup() {
        if (levelIndex <= 2 || levelIndex == 6 || levelIndex == 10) {
            return 0;
        } else if (levelIndex <= 5) {
            return 1;
        } else {
            return levelIndex <= 9 ? 2 : 3;
        }
    }

    /**
     * Advances to the next level, wrapping to 0 after the last: with levelCount 13, level 12
     * becomes 0. It then starts the loading pass for scene 6.
     */
    public void nextLevel() {
        ++levelIndex;
        if (levelIndex > levelCount - 1) {
            levelIndex = 0;
        }

        this.enterScene(6);
        // Cleared here as well, because coming from scene 9 enterScene only runs exitScene(9),
        // which leaves the vines and the scene in place.
        clearVines();
        gameEngine.resetScene();
        levelDone = false;
        // Set after enterScene, which clears freshLevel once a save has been loaded.
        freshLevel = true;
    }

    /**
     * Runs once per level, since levelDone guards repeat calls. It plays sound 5, locks input,
     * starts the level-end scroll at (-100, -10), and raises highestLevel only when the next level
     * is new; the last level unlocks nothing.
     */
    public static void finishLevel() {
        if (!levelDone) {
            levelDone = true;
            waitFrames = 0;
            rightIconIndex = -1;
            if (levelIndex == levelCount - 1) {
                isLastLevel = true;
            }

            queueSound(5, 1);
            GameView.clearKeys();
            GameView.inputEnabled = false;
            scrollX = -100;
            scrollY = -10;
            GameView.logError("m_curLevel: " + levelIndex);
            // Example: finishing level 3 with highestLevel 3 raises it to 4 and writes record 2,
            // which holds it; finishing level 2 afterwards leaves it at 4.
            if (levelIndex < levelCount - 1 && levelIndex + 1 > highestLevel) {
                highestLevel = levelIndex + 1;
                writeRecord(2);
            }
        }
    }

    /**
     * Called by setScene(6) once loading is done; resets the per-level flags, the level clock and
     * the hero.
     */
    private static void initLevelState() {
        levelStartTime = System.currentTimeMillis();
        levelDone = false;
        isLastLevel = false;
        needsRedraw = true;
        endingStarted = false;
        particlesActive = false;
        Player2.resetLevel();
        // freshLevel false means the level continues a save: stats and unlocks keep their restored
        // values and the opening dialog is skipped. Otherwise everything is zeroed, the HUD slides
        // in from -32, and the dialog is pending.
        if (!freshLevel) {
            dialogPending = false;
        } else {
            barOffsetY = -32;

            for (int i = 0; i < unlockedFlags.length; ++i) {
                unlockedFlags[i] = false;
            }

            finalScore = 0;
            killCount = 0;
            bonusCount = 0;
            missCount = 0;
            elapsedSeconds = 0;
            dialogPending = true;
            hasCache = false;
        }
    }

    /**
     * Opening dialog event of a level; -1 means none, which openDialog ignores.
     */
    public static int levelDialogEvent(int level) {
        switch (level) {
            case 0:
                return 34;
            case 1:
                return 35;
            case 2:
            case 4:
            case 5:
            case 6:
            case 8:
            case 9:
            default:
                return -1;
            case 3:
                return 37;
            case 7:
                return 38;
            case 10:
                return 41;
            case 11:
                return 42;
            case 12:
                return 43;
        }
    }

    /**
     * One level-loading step per call, frames 0 to 4 in order: strings, level mask, map, scene,
     * vine image. A failing step is logged, and loading goes on with the next frame.
     */
    public void loadSceneResource(int levelIdx, int frame) {
        try {
            switch (frame) {
                case 0:
                    gameEngine.loadStrings(levelIdx);
                    Player2.pendingSprite = null;
                    break;
                case 1:
                    gameEngine.applyLevelMask(levelIdx);
                    // Runs a collection and blocks 300 ms before the map step that follows.
                    releaseMemory(300);

                    break;
                case 2:
                    gameEngine.loadMap(levelIdx);
                    break;
                case 3:
                    gameEngine.loadScene(levelIdx);
                    break;
                case 4:
                    Vine.loadImage();
            }
        } catch (Exception e) {
            GameView.logError("GamePlay loadSceneResource error!  frame: " + frame);
            e.printStackTrace();
        }

    }

    public static void addVine(int x, int y, int segmentCount) {
        // At most 15 vines; extra ones are logged and dropped. vineId equals the slot index, and
        // copyLevelStatus indexes vines by activeVineId.
        if (vineCount >= 15) {
            GameView.logError("藤条个数超出定义范围");
        } else {
            vines[vineCount] = new Vine(x, y, segmentCount);
            vines[vineCount].vineId = vineCount;
            ++vineCount;
        }
    }

    /**
     * Drops every live vine and resets the count, so addVine refills from slot 0.
     */
    public static void clearVines() {
        for (int i = 0; i < vineCount; ++i) {
            vines[i] = null;
        }

        vineCount = 0;
        // No vine stays active once the list is empty.
        Vine.activeVineId = -1;
    }

    /**
     * Opens the game menu only in an unpaused level; pauseGame runs first, so selectMenu's own
     * pauseGame call then does nothing.
     */
    public static void tryOpenMenu() {
        if (sceneId == 6 && !GameView.paused) {
            pauseGame();
            selectMenu(gameMenuBytes);
        }

    }

    /**
     * Closes the game menu: resumeGame restarts the level clock, and only the right soft key is
     * shown again.
     */
    private void exitMenuState() {
        menuActive = false;
        resumeGame();
        leftIconIndex = -1;
        rightIconIndex = 3;
    }

    /**
     * Input for one frame: an open menu takes all keys; otherwise the scene decides. isHeld tests
     * a key mask that is held and isJustPressed a new press.
     */
    public void handleInput() {
        if (menuActive) {
            handleMenuKeys();
        } else {
            switch (sceneId) {
                case 3:
                    // Held keys scroll the page on every frame.
                    if (GameView.isHeld(4)) {
                        InfoScreen.scrollDown();
                    } else if (GameView.isHeld(8)) {
                        InfoScreen.scrollUp();
                    }

                    if (GameView.isJustPressed(64)) {
                        // Goes back to the previous scene id directly, without a loading pass, and
                        // opens helpBytes.
                        sceneId = (byte) prevSceneId;
                        selectMenu(helpBytes);
                        freshLevel = false;
                    }
                case 5:
                case 8:
                default:
                    break;
                case 4:
                    if (GameView.isJustPressed(64)) {
                        InfoScreen.restart();
                    }
                    break;
                case 6:
                    // While a dialog is open, key 56 pages the text only once the box is fully
                    // open (phase 3); keys are then cleared so nothing reaches the hero.
                    if (dialogActive) {
                        if (GameView.isJustPressed(56) && panelPhase == 3) {
                            DialogManager.advanceLines();
                        }

                        GameView.clearKeys();
                    } else if (GameView.isJustPressed(64)) {
                        selectMenu(gameMenuBytes);
                    } else {
                        Player2.updateInput();
                    }
                    break;
                case 7:
                    if (GameView.isHeld(4)) {
                        InfoScreen.scrollDown();
                    } else if (GameView.isHeld(8)) {
                        InfoScreen.scrollUp();
                    }

                    if (GameView.isJustPressed(64)) {
                        InfoScreen.restart();
                    }

                    return;
                case 9:
                    // Key 32 first starts the marker walk to the next level, and a press after the
                    // marker has arrived loads that level; presses during the walk do nothing. On
                    // the last level there is no next point, so it goes to the credits.
                    if (GameView.isJustPressed(32)) {
                        int startIdx;
                        if (inPathAnim) {
                            if (pathCurX == pathDestX && pathCurY == pathDestY) {
                                this.goNextLevel();
                                inPathAnim = false;
                            }
                        } else if (levelIndex < levelCount - 1) {
                            // Example: at level 2 the walk runs from pathPoints[4], [5] to
                            // pathPoints[6], [7], both offset by the panel origin.
                            startIdx = levelIndex << 1;
                            int endIdx = levelIndex + 1 << 1;
                            inPathAnim = true;
                            pathCurX = panelX + pathPoints[startIdx];
                            pathCurY = panelY + pathPoints[startIdx + 1];
                            pathDestX = panelX + pathPoints[endIdx];
                            pathDestY = panelY + pathPoints[endIdx + 1];
                            leftIconIndex = -1;
                        } else {
                            setScene(10);
                        }
                        return;
                    }

                    if (GameView.isJustPressed(64)) {
                        if (isLastLevel) {
                            setScene(10);
                        } else {
                            enterScene(2);
                        }
                    }
                    break;
                case 10:
                    if (GameView.isJustPressed(32)) {
                        goToNextScene();
                    }
                    break;
            }

        }
    }

    /**
     * Switches scene at once, with no loading pass, and runs the scene's entry setup. Both
     * counters restart, and for every scene keys are cleared and input is re-enabled.
     */
    public static void setScene(int newScene) {
        sceneId = (byte) newScene;
        frameTick = 0;
        loadDone = 0;
        switch (newScene) {
            case 0:
                lastLoadTime = System.currentTimeMillis();
                // Scene 0 is entered after its images have loaded; the timestamp starts the first
                // logo's 1.5 s.
                gameEngine.update();
                break;
            case 1:
                SoundManager.stopCurrent();
                if (nextSceneId != 0) {
                    GraphicsHelper.splitSectors(GraphicsHelper.getString(GameView.randomRange(27, 35)), GameView.smallFont, 210);
                }
                break;
            case 2:
                // The title either repeats the startup sound menu or shows the title menu,
                // depending on the stage reached.
                if (tutorialStage == 1) {
                    selectMenu(soundMenuBytes);
                } else if (tutorialStage == 2) {
                    selectMenu(titleMenuBytes);
                }
                break;
            case 6:
                initLevelState();
                clearCommand();
                rightIconIndex = 3;
                break;
            case 9:
                leftIconIndex = 0;
                rightIconIndex = 2;
                queueSound(1, 1);
                break;
            case 10:
                leftIconIndex = 0;
                rightIconIndex = -1;
                creditsScroll = 300;
                // The credits text is string 26 after the last level and string 0 otherwise, split
                // 120 pixels wide and played with a sound chosen the same way.
                GraphicsHelper.splitSectors(GraphicsHelper.getString(isLastLevel ? 26 : 0), GameView.smallFont, 120);
                queueSound(isLastLevel ? 1 : 2, -1);
        }

        GameView.clearKeys();
        GameView.inputEnabled = true;
    }

    /**
     * Starts the level's ending once; later calls while endingStarted is set do nothing.
     * updateScene then shows the retry menu.
     */
    public static void startEnding() {
        if (!endingStarted) {
            endingStarted = true;
            queueSound(8, 1);
        }
    }

    /**
     * Fills the five results strings: kills and health times 10, seconds, bonuses and the score.
     * computeScore first adds the running stretch to elapsedSeconds, so the seconds shown include
     * it, and the score is recorded for the level.
     */
    public static void buildStatTexts() {
        finalScore = computeScore();
        slideOffset = -80;
        statTexts[0] = killCount * 10 + "";
        statTexts[1] = Player2.hero.getHealth() * 10 + "";
        statTexts[2] = elapsedSeconds + "";
        statTexts[3] = bonusCount + "";
        statTexts[4] = finalScore + "";
        inPathAnim = false;
        InfoScreen.recordScore(levelIndex, finalScore);
    }

    /**
     * Starts a scene change through the loading scene: the current scene becomes prevSceneId,
     * resource counts are computed before setScene(1), and the old scene's images are released
     * unless it is the same scene. The target's own setup runs later, when loadNextImage calls
     * setScene.
     */
    public void enterScene(int targetScene) {
        SoundManager.currentSound = -1;
        prevSceneId = sceneId;
        nextSceneId = targetScene;
        loadTotal = getResourceCount(nextSceneId);
        setScene(1);
        // Re-entering the same scene skips exitScene, so its images stay loaded and
        // getResourceCount counts none. Re-entering a level still clears the vines and the
        // scene.
        if (prevSceneId != targetScene) {
            exitScene(prevSceneId);
        } else if (targetScene == 6) {
            clearVines();
            gameEngine.resetScene();
        }

        if (nextSceneId == 6) {
            // After any save has been loaded, entering a level starts with freshLevel false. Callers
            // that start a fresh level set it back after this call.
            if (hasSaved) {
                freshLevel = false;
            }
        } else if (nextSceneId == 9) {
            buildStatTexts();
        }

        clearCommand();
    }

    /**
     * Returns how many images the scene needs and sets loadBonus and loadMax. Re-entering the
     * scene just left counts no images, since exitScene is skipped then. Example: scene 6 from
     * scene 9 gives 7 images, bonus 5 and loadMax 12; scene 6 from scene 6 gives 0 images and
     * loadMax 5.
     */
    private static int getResourceCount(int scene) {
        if (scene >= 0 && scene < resourcePaths.length) {
            int count = resourcePaths[scene].length;
            if (scene == prevSceneId) {
                count = 0;
            }

            loadBonus = 0;
            if (scene == 6) {
                loadBonus = 5;
            }

            loadMax = count + loadBonus;
            return count;
        } else {
            return 0;
        }
    }

    /**
     * Fills a bar at y 310 in proportion to loadDone / loadMax, with the split loading text above
     * it. Example: 6 of 12 steps fills 120 of the 240 pixels. Nothing is drawn while loadMax is 0.
     */
    private void drawLoadingBar() {
        if (loadMax > 0) {
            GraphicsHelper.clearScreen(graphics, 0);
            GraphicsHelper.drawAllSectors(graphics, GameView.centerX, 30, GameView.smallFontHeight + 2, 16777215, 17);
            graphics.setColor(5592405);
            graphics.fillRect(0, 310, 240, 2);
            graphics.setColor(16777215);
            graphics.fillRect(0, 310, loadDone * 240 / loadMax, 2);
            GraphicsHelper.drawText(GraphicsHelper.getString(4), graphics, GameView.centerX, 306 - GameView.smallFontHeight, 16777215, 17);
        }

    }

    /**
     * Title screen: the second title image at the bottom centre and the first near the top.
     */
    private void drawHeader() {
        GraphicsHelper.clearScreen(graphics, 2898070);
        GraphicsHelper.drawImageAt(loadImages[1], GameView.centerX, 320, 33, graphics);
        GraphicsHelper.drawImageAt(loadImages[0], GameView.centerX, 10, 17, graphics);
    }

    /**
     * One loading step per frame: first the target scene's images one by one, then the level steps
     * of loadSceneResource numbered from 0. When loadDone reaches loadMax, setScene(nextSceneId)
     * ends the pass. Example: loadTotal 7 and loadMax 12 load images at steps 0 to 6, level frames
     * 0 to 4 at steps 7 to 11, and switch at step 12.
     */
    private void loadNextImage() {
        if (loadDone < loadTotal) {
            // Image i of the list goes into slot i, so draw code addresses images by list
            // position.
            loadImages[loadDone] = GameView.loadImage(resourcePaths[nextSceneId][loadDone]);
            loadWidths[loadDone] = (short) loadImages[loadDone].getWidth();
            loadHeights[loadDone] = (short) loadImages[loadDone].getHeight();
        } else if (loadTotal < loadMax) {
            loadSceneResource(levelIndex, loadDone - loadTotal);
        }

        if (loadDone >= loadMax) {
            setScene(nextSceneId);
        }

        ++loadDone;
    }

    /**
     * Leaving a level also drops the vines, the scene and its images, then falls through to what
     * every scene does: null the 20 image slots and run a collection with a 500 ms pause.
     */
    private void exitScene(int scene) {
        switch (scene) {
            case 6:
                clearVines();
                gameEngine.resetScene();
                gameEngine.unloadAllImages();
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 7:
            case 8:
            case 9:
            default:
                for (int i = 0; i < 20; ++i) {
                    loadImages[i] = null;
                }

                releaseMemory(500);
        }
    }

    /**
     * Scene 0: every 1.5 s it moves to the next logo, and once the last logo has had its time it
     * loads the shared sign image and strings, starts loading the title and reads settings, high
     * scores and saves. Example: with two logos, loadStep 0 shows for 1.5 s, becomes 1, and the
     * next 1.5 s ends the splash.
     */
    private void showLoadingSplash() {
        if (System.currentTimeMillis() - lastLoadTime > 1500L) {
            if (loadStep >= loadTotal - 1) {
                SoundManager.currentSound = 0;
                signImage = GameView.loadImage("/sign.i");
                GraphicsHelper.loadStrings("/font.bin");
                // enterScene(2) only starts the title's loading, so tutorialStage 0, set next, is
                // already in place when setScene(2) runs.
                freshLevel = true;
                enterScene(2);
                tutorialStage = 0;
                InfoScreen.initScores();
                readRecord(2);
                readRecord(3);
                readRecord(1);
                return;
            }

            lastLoadTime = System.currentTimeMillis();
            ++loadStep;
        }

        int imgWidth = loadWidths[loadStep];
        int imgHeight = loadHeights[loadStep];
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 240, 320);
        // Centres the current logo on the cleared 240 x 320 screen.
        GraphicsHelper.drawImageRegion(240 - imgWidth >> 1, 320 - imgHeight >> 1, imgWidth, imgHeight, 0, 0, loadImages[loadStep], graphics);
    }

    /**
     * Draws the current scene, then any open menu above it, then the soft keys above everything.
     */
    public void paint() {
        switch (sceneId) {
            case 0:
                showLoadingSplash();
                break;
            case 1:
                if (nextSceneId == 0) {
                    GraphicsHelper.clearScreen(graphics, 16777215);
                } else {
                    drawLoadingBar();
                }
                break;
            case 2:
                drawHeader();
                break;
            case 3:
                InfoScreen.drawPage(graphics);
                break;
            case 4:
                InfoScreen.drawAbout(graphics);
                break;
            case 6:
                // The drawing order is the layering: map, vines, scene, then the drawGrip pass
                // above the scene, then effects and HUD on top.
                gameEngine.updateSprites();
                gameEngine.camera.render(graphics);

                for (int i = 0; i < vineCount; ++i) {
                    vines[i].render(graphics);
                }

                gameEngine.renderScene();

                for (int i = 0; i < vineCount; ++i) {
                    vines[i].drawGrip(graphics);
                }

                drawParticles(graphics, Camera.x, Camera.y);
                drawTimer();
                drawBars();
                drawDialogBox();
                drawBanner();
                GraphicsHelper.drawWave(graphics, !GameView.paused);
                // Once the level is done the clip is reset to the whole screen before the menu and
                // soft keys are drawn.
                if (levelDone) {
                    graphics.setClip(0, 0, 240, 320);
                }
                break;
            case 7:
                InfoScreen.drawPage(graphics);
                break;
            case 9:
                drawStatPanel();
                break;
            case 10:
                drawCredits();
                break;
            case 5:
            case 8:
            default:
                break;
        }

        if (menuActive) {
            drawMenuList();
        }

        drawSoftKeys(leftIconIndex, rightIconIndex);
    }

    /**
     * Results panel over the map. Before the walk it shows the heading and five label and value
     * rows; during the walk it draws the line from this level's point to the marker and moves the
     * marker.
     */
    private void drawStatPanel() {
        drawLevelMap();
        if (!inPathAnim) {
            GraphicsHelper.drawOutlinedText("==" + GraphicsHelper.getString(76) + "==", graphics, GameView.centerX, 10, 16777215, 2471386, 17);
            int y = panelY + 8;

            for (int i = 0; i < 5; ++i) {
                // Even rows start at slideOffset and odd rows at its mirror 40 - slideOffset, so
                // both meet at 20. Example: at -80, even rows sit at -80 and odd rows at 120.
                int x = i % 2 == 0 ? slideOffset : 20 + (20 - slideOffset);
                GraphicsHelper.drawOutlinedText(GraphicsHelper.getString(77 + i), graphics, x, y, 16777215, 0, 20);
                // Values are right-aligned at statRightX and shifted by the same slide, so at x 20
                // they end at 220.
                GraphicsHelper.drawOutlinedText(statTexts[i], graphics, statRightX - (20 - x), y, 16777215, 0, 24);
                y += lineHeight;
            }

            // Eases toward 20 by a quarter of the gap, and by 2 or 1 near the end. Example: from
            // -80 the gap is 100, the step 25 and the next offset -55.
            if (slideOffset < 20) {
                int dist = Math.abs(20 - slideOffset);
                int step;
                if (dist > 4) {
                    step = dist >> 2;
                } else if (dist > 2) {
                    step = 2;
                } else {
                    step = 1;
                }

                slideOffset += step;
            }
        } else {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(65280);
            graphics.drawLine(panelX + pathPoints[levelIndex << 1], panelY + pathPoints[(levelIndex << 1) + 1], pathCurX, pathCurY);
            // Draws the marker with the same half-width arguments that drawLevelMap uses for
            // reached points, centred on the walking position.
            GraphicsHelper.drawImageRegion(pathCurX - (loadWidths[1] >> 2), pathCurY - (loadWidths[1] >> 2), loadWidths[1] >> 1, loadHeights[1], loadWidths[1] >> 1, 0, loadImages[1], graphics);
            // The left soft key returns once the marker arrives, and the next key 32 press loads
            // the level.
            if (pathCurX == pathDestX && pathCurY == pathDestY) {
                leftIconIndex = 0;
            }

            // One pixel per axis per frame, so the marker moves diagonally until one coordinate
            // matches, then straight along the other.
            if (pathCurX < pathDestX) {
                ++pathCurX;
            } else if (pathCurX > pathDestX) {
                --pathCurX;
            }

            if (pathCurY < pathDestY) {
                ++pathCurY;
            } else if (pathCurY > pathDestY) {
                --pathCurY;
            }
        }

    }

    /**
     * Clears the screen and draws the map, then one marker per level. Points up to levelIndex pass
     * half the marker width as the fifth argument and later points pass 0, so reached and later
     * markers are drawn differently, and a line joins each passed point to the next.
     */
    private void drawLevelMap() {
        GraphicsHelper.clearScreen(graphics, 2885376);
        panelX = GameView.centerX - (loadWidths[0] >> 1);
        panelY = 60;
        GraphicsHelper.drawImageAt(loadImages[0], GameView.centerX, panelY, 17, graphics);

        for (int i = 0; i < pathPointCount; ++i) {
            int cropWidth = i > levelIndex ? 0 : loadWidths[1] >> 1;
            int pointIdx = i << 1;
            if (i < levelIndex) {
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(65280);
                graphics.drawLine(panelX + pathPoints[pointIdx], panelY + pathPoints[pointIdx + 1], panelX + pathPoints[pointIdx + 2], panelY + pathPoints[pointIdx + 3]);
            }

            GraphicsHelper.drawImageRegion(panelX + pathPoints[pointIdx] - (loadWidths[1] >> 2), panelY + pathPoints[pointIdx + 1] - (loadHeights[1] >> 1), loadWidths[1] >> 1, loadHeights[1], cropWidth, 0, loadImages[1], graphics);
        }

    }

    /**
     * Scrolls the text up one pixel per frame, three while key mask 24 is held, inside a clip band
     * between the map and y 310; lines outside the band are skipped. Once the bottom of the last
     * line has risen above the band's top, the credits end.
     */
    private void drawCredits() {
        drawLevelMap();
        int y = creditsScroll;
        // The band starts 10 pixels below the map image.
        int top = panelY + loadHeights[0] + 10;
        graphics.setClip(0, top, 240, 310 - top);

        for (int i = 0; i < GraphicsHelper.sectorCount; ++i) {
            if (y > top - GameView.smallFontHeight && y < 310) {
                GraphicsHelper.drawSector(i, graphics, GameView.centerX, y, 16777215, 17);
            }

            y += GameView.smallFontHeight + 2;
        }

        --creditsScroll;
        if (GameView.isHeld(24)) {
            creditsScroll -= 2;
        }

        if (y < top) {
            goToNextScene();
        }

    }

    private void goToNextScene() {
        // After the last level the credits lead to the title; otherwise they lead to the level in
        // levelIndex. freshLevel is set after enterScene, because enterScene may clear it.
        int target = isLastLevel ? 2 : 6;
        this.enterScene(target);
        isLastLevel = false;
        if (target == 6) {
            freshLevel = true;
        }

    }

    /**
     * Starts a burst of five particles scattered within about 15 pixels left or right and 40 above
     * the point, with random start frames, and restarts the 100-frame lifetime.
     */
    public static void spawnParticles(int type, int centerX, int centerY) {
        particlesActive = true;
        particleTimer = 0;
        particleType = type;

        for (int i = 0; i < 5; ++i) {
            particleFrame[i] = GameView.randomRange(0, 4);
            particleX[i] = centerX + GameView.randomRange(-15, 15);
            particleY[i] = centerY + GameView.randomRange(-40, 0);
        }

    }

    /**
     * Restarts one particle at frame 0 near the point, with the same scatter as spawnParticles.
     */
    private void respawnParticle(int i, int centerX, int centerY) {
        particleFrame[i] = 0;
        particleX[i] = centerX + GameView.randomRange(-15, 15);
        particleY[i] = centerY + GameView.randomRange(-40, 0);
    }

    /**
     * Draws each 9 x 9 cell from image 6, column by frame and row by type, in screen space.
     * Unpaused, frames advance, a particle past frame 4 restarts around the hero, and more than
     * 100 frames end the burst.
     */
    private void drawParticles(Graphics g, int camX, int camY) {
        if (particlesActive && Player2.hero != null) {
            for (int i = 0; i < 5; ++i) {
                GraphicsHelper.drawImageRegion(particleX[i] - camX, particleY[i] - camY, 9, 9, particleFrame[i] * 9, particleType * 9, loadImages[6], g);
                if (!GameView.paused) {
                    ++particleFrame[i];
                    if (particleFrame[i] >= 5) {
                        respawnParticle(i, Player2.hero.x, Player2.hero.y + Player2.hero.frames[3]);
                    }
                }
            }

            if (!GameView.paused) {
                ++particleTimer;
                if (particleTimer > 100) {
                    particlesActive = false;
                }
            }

        }
    }

    /**
     * HUD: the background image, then both bars inside a 50 x 14 box at x 32, each bar as five
     * coloured lines. Unpaused, it counts the blinks down and slides the HUD into place.
     */
    private void drawBars() {
        GraphicsHelper.drawImageAt(loadImages[1], 2, barOffsetY, 20, graphics);
        graphics.setColor(barDarkColors[4]);
        barX = 32;
        barY = barOffsetY + 9;
        timerY = barOffsetY + 4;
        graphics.fillRect(barX, barY, 50, 14);

        int i;
        for (i = 0; i < 4; ++i) {
            graphics.setColor(barDarkColors[i]);
            graphics.drawLine(barX, barY + barLineOffsets[i], barX + 50, barY + barLineOffsets[i]);
        }

        // Drawn when not blinking or on even counts, so a blinking bar shows every other frame.
        // Width is health scaled to 50: health 30 of maxHealth 60 gives 25 pixels.
        if (healthBlink <= 0 || healthBlink >= 0 && healthBlink % 2 == 0) {
            healthBarWidth = Player2.hero.getHealth() * 50 / Player2.maxHealth;

            for (i = 0; i < 5; ++i) {
                graphics.setColor(healthColors[i]);
                ++barY;
                graphics.drawLine(barX, barY, barX + healthBarWidth, barY);
            }

            if (healthBlink > 0) {
                graphics.setColor(16777215);
                graphics.drawRect(barX, barOffsetY + 9, 50, 5);
            }
        }

        // Energy is out of 1000, so 420 energy gives 21 pixels. Its rows start 7 pixels below
        // where the health rows start.
        if (energyBlink <= 0 || energyBlink >= 0 && energyBlink % 2 == 0) {
            barY = barOffsetY + 9 + 5 + 2;
            energyBarWidth = Player2.getEnergy() * 50 / 1000;

            for (i = 0; i < 5; ++i) {
                graphics.setColor(energyColors[i]);
                ++barY;
                graphics.drawLine(barX, barY, barX + energyBarWidth, barY);
            }

            // At 100 energy or less the bar's frame alternates between two colours on alternate
            // frames.
            if (Player2.getEnergy() <= 100) {
                if (frameTick % 2 == 0) {
                    graphics.setColor(16711680);
                } else {
                    graphics.setColor(16777215);
                }

                graphics.drawRect(barX, barOffsetY + 9 + 5 + 2, 49, 5);
            }

            if (energyBlink > 0) {
                graphics.setColor(16777215);
                graphics.drawRect(barX, barOffsetY + 9 + 5 + 2, 50, 5);
            }
        }

        GraphicsHelper.drawImageAt(loadImages[2], 82, barOffsetY + 9, 20, graphics);
        if (!GameView.paused) {
            if (healthBlink > 0) {
                --healthBlink;
            }

            if (energyBlink > 0) {
                --energyBlink;
            }

            // From -32 the HUD reaches 4 after 18 unpaused frames.
            if (barOffsetY < 4) {
                barOffsetY += 2;
            }
        }

    }

    /**
     * Seconds left are timeLimit minus the finished seconds and, when running, the current
     * stretch. Minutes show as two digits only while at least one remains; seconds always show as
     * two digits, cut as 9-pixel cells from image 5, and the cell at x 90 is drawn between and
     * after the groups. At 0 or less the ending starts instead.
     */
    private void drawTimer() {
        if (GameView.paused) {
            timeLeft = timeLimit - elapsedSeconds;
        } else {
            timeLeft = (int) (timeLimit - elapsedSeconds - (System.currentTimeMillis() - levelStartTime) / 1000L);
        }

        if (timeLeft > 0) {
            // Example: 754 seconds left gives 12 minutes, digits 1 and 2, and 34 seconds, digits 3
            // and 4.
            this.minutesLeft = timeLeft / 60;
            this.secondsLeft = timeLeft % 60;
            int x;
            if (this.minutesLeft > 0) {
                this.digitTens = this.minutesLeft / 10;
                this.digitOnes = this.minutesLeft % 10;
                GraphicsHelper.drawImageRegion(timerX, this.timerY, 9, 10, this.digitTens * 9, 0, loadImages[5], graphics);
                GraphicsHelper.drawImageRegion(timerX + 10, this.timerY, 9, 10, this.digitOnes * 9, 0, loadImages[5], graphics);
                x = timerX + 20 + 1;
                GraphicsHelper.drawImageRegion(x, this.timerY, 9, 10, 90, 0, loadImages[5], graphics);
            }

            x = timerX + 30;
            this.digitTens = this.secondsLeft / 10;
            this.digitOnes = this.secondsLeft % 10;
            GraphicsHelper.drawImageRegion(x, this.timerY, 9, 10, this.digitTens * 9, 0, loadImages[5], graphics);
            GraphicsHelper.drawImageRegion(x + 10, this.timerY, 9, 10, this.digitOnes * 9, 0, loadImages[5], graphics);
            GraphicsHelper.drawImageRegion(x + 20 + 1, this.timerY, 9, 10, 90, 0, loadImages[5], graphics);
            GraphicsHelper.drawImageRegion(x + 20 + 5, this.timerY, 9, 10, 90, 0, loadImages[5], graphics);
        } else {
            startEnding();
        }

    }

    /**
     * Adds the running stretch to elapsedSeconds, then scores (kills + health + 100 per bonus - 20
     * per miss) x 10 - 2 per second. Example: 5 kills, health 40, 2 bonuses, 1 miss and 100
     * seconds give (5 + 40 + 200 - 20) x 10 - 200 = 2050.
     */
    public static int computeScore() {
        elapsedSeconds = (int) (elapsedSeconds + (System.currentTimeMillis() - levelStartTime) / 1000L);
        return (killCount + Player2.hero.getHealth() + bonusCount * 100 - 20 * missCount) * 10 - elapsedSeconds * 2;
    }

    /**
     * Starts the banner at height 0 and opening, with string 23 and a slash as its text, and hides
     * the soft keys.
     */
    public static void initBanner() {
        bannerState = 0;
        bannerActive = true;
        bannerText = GraphicsHelper.getString(23) + " / ";
        bannerHeight = 0;
        clearCommand();
    }

    /**
     * Starts the closing; drawBanner hides it once the height falls below 0 and restores the right
     * soft key.
     */
    public static void hideBanner() {
        bannerState = 2;
    }

    /**
     * Two black bars grow from the top and bottom edges, each with a 2-pixel line on its inner
     * edge. In the hold state the text blinks 4 frames on and 4 off. Unpaused, the bars open or
     * close 4 pixels per frame, so 0 to 48 takes 13 frames with the clamp.
     */
    private void drawBanner() {
        if (bannerActive) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, bannerHeight);
            graphics.fillRect(0, 320 - bannerHeight, 240, bannerHeight);
            graphics.setColor(5592405);
            graphics.fillRect(0, bannerHeight, 240, 2);
            graphics.fillRect(0, 320 - bannerHeight - 2, 240, 2);
            if (bannerState == 1 && frameTick % 8 < 4) {
                GraphicsHelper.drawText(bannerText, graphics, 240 - GameView.smallFont.stringWidth(bannerText) >> 1, 320 - bannerMaxHeight + 4, 2471386, 20);
            }

            if (!GameView.paused) {
                switch (bannerState) {
                    case 0:
                        bannerHeight += 4;
                        if (bannerHeight > bannerMaxHeight) {
                            bannerHeight = bannerMaxHeight;
                            ++bannerState;
                        }
                        break;
                    case 1:
                    default:
                        break;
                    case 2:
                        bannerHeight -= 4;
                        if (bannerHeight < 0) {
                            bannerActive = false;
                            rightIconIndex = 3;
                        }
                }
            }

        }
    }

    /**
     * Row sizes from the small font: menu rows and results lines are font height + 2, and dialog
     * rows at least 20. Example: a 16-pixel font gives 18-pixel rows and 20-pixel dialog rows.
     */
    public static void initLayoutSizes() {
        rowHeight = GameView.smallFontHeight > 18 ? GameView.smallFontHeight + 2 : 20;
        itemHeight = GameView.smallFontHeight + 2;
        itemHalfHeight = itemHeight >> 1;
        lineHeight = GameView.smallFontHeight + 2;
    }

    /**
     * Fixed layout for the 240 x 320 screen; only the level-end scroll targets follow
     * GameView.centerX.
     */
    public static void initLayoutConstants() {
        slideSpeedFast = 64;
        slideSpeedSlow = 48;
        dialogWidth = 240;
        statRightX = 220;
        menuAreaHeight = 213;
        listSpeed = 32;
        menuTopY = GameView.centerX - 30;
        menuBottomY = GameView.centerX - 10;
        timerX = 180;
        bannerMaxHeight = 48;
    }

    /**
     * Opens a box for a valid event only when none is open: it starts as a 32 x 32 box below the
     * screen and grows to rowHeight x lines + 10 pixels tall, so 4 lines of 20 give 90. The game
     * stays paused until the box has slid out.
     */
    public static void openDialog(int eventId, int lines) {
        if (!dialogActive && eventId >= 0 && eventId < DialogManager.eventCount) {
            clearCommand();
            dialogActive = true;
            panelPhase = 0;
            boxWidth = 32;
            boxHeight = 32;
            boxCenterX = GameView.centerX;
            boxY = 320;
            boxMaxHeight = rowHeight * lines + 10;
            dialogX = boxCenterX - (dialogWidth >> 1) + 10;
            dialogTextWidth = dialogWidth - 30;
            DialogManager.linesPerPage = lines;
            DialogManager.selectEvent(eventId);
            pauseGame();
        }
    }

    /**
     * Starts closing the box, but only from the text phase; in other phases it just restores the
     * right soft key.
     */
    public static void advanceDialog() {
        if (panelPhase == 3) {
            ++panelPhase;
        }

        rightIconIndex = 3;
    }

    /**
     * Draws the box as every other row darkened inside a border, with the corner image at all four
     * corners, each corner drawn with a different last argument. In phase 3 it adds the text lines
     * and, for talker 0, the portrait above the box. Each frame then advances the phase: position
     * moves 64 and size 48 per frame.
     */
    private void drawDialogBox() {
        if (dialogActive) {
            boxLeft = boxCenterX - (boxWidth >> 1);
            boxTop = boxY - (boxHeight >> 1);
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);

            int i;
            for (i = 0; i < boxHeight - 6; i += 2) {
                graphics.drawLine(boxLeft + 3, boxTop + 3 + i, boxLeft - 4 + boxWidth, boxTop + 3 + i);
            }

            graphics.setColor(16766548);
            graphics.drawRect(boxLeft + 3, boxTop + 3, boxWidth - 7, boxHeight - 7);
            graphics.setColor(0);
            graphics.drawRect(boxLeft + 3 - 1, boxTop + 3 - 1, boxWidth - 7 + 2, boxHeight - 7 + 2);
            graphics.drawRect(boxLeft + 3 + 1, boxTop + 3 + 1, boxWidth - 7 - 2, boxHeight - 7 - 2);
            GraphicsHelper.drawImageAt(loadImages[4], boxLeft, boxTop, 20, graphics);
            GraphicsHelper.drawImageIfVisible(boxLeft + boxWidth - loadWidths[4], boxTop, loadWidths[4], loadHeights[4], 0, 0, loadImages[4], graphics, 1);
            GraphicsHelper.drawImageIfVisible(boxLeft, boxTop + boxHeight - loadHeights[4], loadWidths[4], loadHeights[4], 0, 0, loadImages[4], graphics, 2);
            GraphicsHelper.drawImageIfVisible(boxLeft + boxWidth - loadWidths[4], boxTop + boxHeight - loadHeights[4], loadWidths[4], loadHeights[4], 0, 0, loadImages[4], graphics, 4);
            if (panelPhase == 3) {
                i = DialogManager.getCurrentTalker();
                if (i == 0) {
                    GraphicsHelper.drawImageAt(loadImages[3], 230 - loadWidths[3], boxTop - loadHeights[3] + 2, 20, graphics);
                }

                DialogManager.paintLines(graphics, dialogX, boxTop + 5, 20);
            }

            switch (panelPhase) {
                case 0:
                    boxY -= slideSpeedFast;
                    if (boxY < GameView.centerY) {
                        boxY = GameView.centerY;
                        ++panelPhase;
                    }
                    break;
                case 1:
                    boxHeight += slideSpeedSlow;
                    if (boxHeight > boxMaxHeight) {
                        boxHeight = boxMaxHeight;
                        ++panelPhase;
                    }
                    break;
                case 2:
                    boxWidth += slideSpeedSlow;
                    // Width grows 32, 80, 128, 176, 224, then 272 clamps to 240 and the text phase
                    // begins.
                    if (boxWidth > 240) {
                        boxWidth = 240;
                        ++panelPhase;
                    }
                    break;
                case 4:
                    boxWidth -= slideSpeedSlow;
                    if (boxWidth < 32) {
                        boxWidth = 32;
                        ++panelPhase;
                    }
                    break;
                case 5:
                    boxHeight -= slideSpeedSlow;
                    if (boxHeight < 32) {
                        boxHeight = 32;
                        ++panelPhase;
                    }
                    break;
                case 6:
                    boxY += slideSpeedFast;
                    // Once fully below the screen the dialog ends and the game resumes.
                    if (boxY > 320) {
                        dialogActive = false;
                        resumeGame();
                        // after dialog 43 the camera focuses on the first sprite of type 21
                        if (DialogManager.selectedEvent == 43) {
                            GameView.clearKeys();
                            GameView.inputEnabled = false;

                            for (int idx = 0; idx < GameView.activeSpriteCount; ++idx) {
                                if (GameView.spritePool[idx].type == 21) {
                                    Camera.clear();
                                    Camera.target = GameView.spritePool[idx];
                                    Camera.follow(Camera.target, true);
                                    Camera.focusOffset = 0;
                                    Camera.active = true;
                                    break;
                                }
                            }
                        }
                    }
                case 3:
            }

        }
    }

    public static void pauseGame() {
        if (!GameView.paused) {
            GameView.paused = true;
            // The whole seconds of the running stretch are added and the fraction is dropped, so
            // a 2.9 s stretch adds 2. The guard keeps a second call from counting the same stretch
            // twice.
            elapsedSeconds = (int) (elapsedSeconds + (System.currentTimeMillis() - levelStartTime) / 1000L);
        }
    }

    public static void resumeGame() {
        if (GameView.paused) {
            GameView.paused = false;
            levelStartTime = System.currentTimeMillis();
        }
    }

    public void updateScene() {
        // The sound queued during the previous frame plays before this frame's update. Only the
        // last queueSound call of a frame takes effect.
        applyPendingSound();
        if (GameView.paused) {
            // A paused level with neither a menu nor a dialog open reopens the game menu.
            if (sceneId == 6 && !menuActive && !dialogActive) {
                selectMenu(gameMenuBytes);
            }

        } else {
            switch (sceneId) {
                case 1:
                    loadNextImage();
                    break;
                case 2:
                    // Title startup: after 31 frames the sound menu opens once and the stage moves
                    // to 1. This branch returns after its own counter updates, so the counters
                    // still change once per frame.
                    switch (tutorialStage) {
                        case 0:
                            if (frameTick > 30) {
                                selectMenu(soundMenuBytes);
                                tutorialStage = 1;
                            }
                            ++frameTick;
                            --animTickA;
                            --animTickB;
                            return;
                        default:
                            ++frameTick;
                            --animTickA;
                            --animTickB;
                            return;
                    }
                case 6:
                    // The opening dialog waits until the hero reaches state 5. levelDialogEvent
                    // returns -1 for levels without a dialog, and openDialog ignores -1.
                    if (dialogPending && Player2.hero.state == 5) {
                        dialogPending = false;
                        openDialog(levelDialogEvent(levelIndex), 4);
                    }

                    // Level end: scrollX and scrollY move a third of their remaining gap per frame
                    // toward menuTopY and menuBottomY, and scrollX moves only while below scrollY.
                    // Once scrollY is within 3 of its target, 21 more frames pass before leaving:
                    // level 1 goes straight to the next level, other levels to the results scene
                    // 9.
                    if (levelDone) {
                        int gapX = (menuTopY - scrollX) / 3;
                        if (scrollX < scrollY) {
                            scrollX += gapX;
                        }

                        if (scrollX > menuTopY) {
                            scrollX = menuTopY;
                        }

                        int gapY = (menuBottomY - scrollY) / 3;
                        scrollY += gapY;
                        if (scrollY > menuBottomY) {
                            scrollY = menuBottomY;
                        }

                        if (scrollY >= menuBottomY - 3) {
                            ++waitFrames;
                            if (waitFrames > 20) {
                                if (levelIndex == 1) {
                                    goNextLevel();
                                } else {
                                    enterScene(9);
                                }
                            }
                        }
                    } else if (endingStarted) {
                        // selectMenu pauses a running level, so after this call the paused branch
                        // runs instead and the menu is not rebuilt.
                        selectMenu(retryBytes);
                    }
            }
        }

        ++frameTick;
        --animTickA;
        --animTickB;
    }

    public void goNextLevel() {
        this.nextLevel();
    }

    /**
     * Starts an effect in the first free of the eight slots; when all are busy it logs and drops
     * it.
     */
    public static void spawnWave(int x, int y, int type) {
        int idx;
        for (idx = 0; idx < 8; ++idx) {
            if (waveAge[idx] < 0 || waveAge[idx] >= 25) {
                waveAge[idx] = 0;
                waveX[idx] = x;
                waveY[idx] = y;
                waveType[idx] = type;
                break;
            }
        }

        if (idx >= 8) {
            GameView.logError("GamePlay  bornWaveNum() 越界");
        }

    }

    /**
     * Draws each live effect from image 0 at its screen position; unpaused, it ages and rises 2
     * pixels per frame, so after 25 frames it has risen 50 pixels and its slot is free.
     */
    public void drawWaves(Graphics g, int camX, int camY) {
        for (int i = 0; i < 8; ++i) {
            if (waveAge[i] >= 0 && waveAge[i] < 25) {
                GraphicsHelper.drawNumber(waveType[i], waveAge[i], waveX[i] - camX, waveY[i] - camY, 7, 0, 10, loadImages[0], g);
                if (!GameView.paused) {
                    ++waveAge[i];
                    waveY[i] -= 2;
                }
            }
        }

    }

    /**
     * Hides both soft keys.
     */
    public static void clearCommand() {
        leftIconIndex = -1;
        rightIconIndex = -1;
    }

    /**
     * Icons are 10 x 10 cells of signImage at x = 10 x index, drawn at the two bottom corners.
     */
    private static void drawSoftKeys(int left, int right) {
        if (left != -1) {
            GraphicsHelper.drawImageRegion(2, 308, 10, 10, 10 * left, 0, signImage, graphics);
        }

        if (right != -1) {
            GraphicsHelper.drawImageRegion(228, 308, 10, 10, 10 * right, 0, signImage, graphics);
        }

    }

    /**
     * The arrows are the 6 x 10 cells at x 40 and 46 of signImage.
     */
    public static void drawUpArrow(int x, int y) {
        GraphicsHelper.drawImageRegion(x, y, 6, 10, 40, 0, signImage, graphics);
    }

    public static void drawDownArrow(int x, int y) {
        GraphicsHelper.drawImageRegion(x, y, 6, 10, 46, 0, signImage, graphics);
    }

    /**
     * Opens a menu unless it is already the open one. It clears all disabled flags, disables
     * entries by context, sets soft keys and the start selection, pauses a running level, lays out
     * the rows off screen and starts the opening animation in state 0.
     */
    public static void selectMenu(byte[] menu) {
        if (!menuActive || menu != currentMenuBytes) {
            if (!GameView.inputEnabled) {
                GameView.inputEnabled = true;
            }

            GameView.clearKeys();
            itemCount = menu.length - 1;

            // bit 0x80 of an entry marks it disabled; the last byte is the hint string index
            for (int i = 0; i < itemCount; ++i) {
                menu[i] &= -129;
            }

            selectedIndex = 0;

            // Title: entry 1, whose action opens the level list, is disabled until a level is
            // unlocked and otherwise preselected; entry 2, whose action opens the load menu, is
            // disabled with no used slot. Showing the title marks startup done and starts sound 0
            // with loop count -1 unless it is already playing.
            if (menu == titleMenuBytes) {
                leftIconIndex = 0;
                if (highestLevel < 0) {
                    menu[1] |= -128;
                } else {
                    selectedIndex = 1;
                }

                if (!anySaveSlotUsed()) {
                    menu[2] |= -128;
                }

                tutorialStage = 2;
                if (!SoundManager.isSoundPlaying(0)) {
                    queueSound(0, -1);
                }
            } else if (menu == gameMenuBytes) {
                leftIconIndex = 0;
                rightIconIndex = 2;
                // Entry 2 here opens the load menu, so it is disabled with no used slot.
                if (!anySaveSlotUsed()) {
                    menu[2] |= -128;
                }
            } else if (menu == settingsMenuBytes) {
                leftIconIndex = 0;
                rightIconIndex = 2;
                // Inside a level the entry with code 88, whose action opens difficultyBytes, is
                // disabled.
                if (sceneId == 6) {
                    for (int i = 0; i < itemCount; ++i) {
                        if (menu[i] == 88) {
                            menu[i] = (byte) (menu[i] | -128);
                            break;
                        }
                    }
                }
            } else if (menu != saveSlotBytes && menu != helpBytes && menu != saveMenuBytes && menu != retryBytes) {
                if (menu == soundMenuBytes || menu == vibrationMenuBytes || menu == resetBytes || menu == difficultyBytes) {
                    leftIconIndex = 0;
                    rightIconIndex = 2;
                } else if (menu != quitBytes && menu != restartBytes && menu != loadConfirmBytes && menu != overwriteBytes) {
                    if (menu == selectLevelBytes) {
                        leftIconIndex = 0;
                        // Only unlocked levels are listed: highestLevel 3 shows 4 entries.
                        itemCount = highestLevel + 1;
                        rightIconIndex = 2;
                    } else if (menu == loadSlotBytes) {
                        leftIconIndex = 0;

                        for (int i = 0; i < saveNames.length; ++i) {
                            // Empty slots are disabled.
                            menu[i] = (byte) (menu[i] | (isSlotEmpty(i) ? -128 : 0));
                        }

                        rightIconIndex = 2;
                    }
                } else {
                    leftIconIndex = 0;
                    rightIconIndex = 1;
                }
            } else {
                leftIconIndex = 0;
                rightIconIndex = 2;
            }

            if (sceneId == 6) {
                pauseGame();
            }

            // Choice menus open on the current setting: on or off for sound and vibration, and the
            // level for difficulty.
            if (menu == soundMenuBytes) {
                selectedIndex = soundOn ? 0 : 1;
            } else if (menu == vibrationMenuBytes) {
                selectedIndex = vibrationOn ? 0 : 1;
            } else if (menu == difficultyBytes) {
                selectedIndex = difficulty;
            }

            // Rows that fit in the menu area, minus one, capped at the entry count. Example: a
            // 213-pixel area with 18-pixel rows fits 11, so up to 10 rows show. The box adds 24
            // pixels and is centred vertically; a hint adds one more row and shifts the list down
            // half a row.
            visibleItems = Math.min(menuAreaHeight / itemHeight - 1, itemCount);
            listHeightTarget = visibleItems * itemHeight + 24;
            listCenterY = GameView.centerY;
            listTopY = listCenterY - (listHeightTarget >> 1) + 13;
            if (hasHint(menu)) {
                listHeightTarget += itemHeight;
                listTopY += itemHeight >> 1;
            }

            firstVisible = computeVisibleStart();
            int y = listTopY;

            // Even rows start off the left edge at -50 and odd rows off the right at 290, so they
            // slide in from both sides.
            for (int idx = 0; idx < itemCount; ++idx) {
                if (idx % 2 == 0) {
                    itemScreenX[idx] = -50;
                } else {
                    itemScreenX[idx] = 290;
                }

                itemScreenY[idx] = y;
                itemOffset[idx] = 0;
                y += itemHeight;
            }

            menuState = 0;
            menuActive = true;
            listHeight = 0;
            loadHint(menu);
            currentMenuBytes = menu;
            updateSelectionText();
            textX = 0;
        }
    }

    /**
     * A last byte of -1 means the menu has no hint.
     */
    public static boolean hasHint(byte[] menu) {
        return menu[menu.length - 1] > 0;
    }

    public static void loadHint(byte[] menu) {
        byte hintIndex = menu[menu.length - 1];
        if (hintIndex > 0) {
            selectedHint = GraphicsHelper.getString(hintIndex);
        } else {
            selectedHint = "";
        }

        // When time ran out, the retry menu shows string 92 instead.
        if (menu == retryBytes && timeLeft <= 0) {
            selectedHint = GraphicsHelper.getString(92);
        }

    }

    /**
     * Returns the entry's code with the disabled flag removed; -129 keeps every bit but 0x80.
     */
    public static byte stripFlag(byte value) {
        return (byte) (value & -129);
    }

    public static boolean isEnabled(byte value) {
        return (value & 128) == 0;
    }

    /**
     * Places the pointer 29 pixels left of the centred label: a 60-pixel label gives (240 - 60) /
     * 2 - 29 = 61. It also recomputes the visible window.
     */
    public static void updateSelectionText() {
        selectedTextWidth = GameView.smallFont.stringWidth(GraphicsHelper.getString(stripFlag(currentMenuBytes[selectedIndex])));
        textTargetX = (240 - selectedTextWidth >> 1) - 21 - 8;
        firstVisible = computeVisibleStart();
    }

    /**
     * Back to the scene's base menu: the title menu on the title scene, the game menu elsewhere.
     */
    public static void reselectMenu() {
        selectMenu(sceneId == 2 ? titleMenuBytes : gameMenuBytes);
    }

    /**
     * First visible row, keeping the selection centred while the window stays inside the list.
     * Example with 5 of 13 rows visible: selection 6 gives 4, selection 1 gives 0 and selection 12
     * gives 8.
     */
    private static int computeVisibleStart() {
        return visibleItems >= itemCount ? 0 : (selectedIndex - (visibleItems >> 1) <= 0 ? 0 : (selectedIndex + (visibleItems >> 1) >= itemCount ? itemCount - visibleItems : selectedIndex - (visibleItems >> 1)));
    }

    /**
     * Draws the box as every other line between two edge lines, then the visible entries, in a
     * second colour when disabled; while closing, the chosen entry blinks. While choosing it adds
     * the hint, two pointers that shift by one pixel each frame, and arrows when the list scrolls.
     * It then advances the animation.
     */
    private void drawMenuList() {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        listTopEdge = listCenterY - (listHeight >> 1);
        listBottomEdge = listTopEdge + listHeight;

        int i;
        int idx;
        for (idx = 0; idx < listHeight; idx += 2) {
            i = listTopEdge + idx;
            graphics.drawLine(0, i, 240, i);
        }

        if (listHeight > 0) {
            graphics.setColor(16766548);
            graphics.drawLine(0, listTopEdge, 240, listTopEdge);
            graphics.drawLine(0, listBottomEdge, 240, listBottomEdge);
        }

        int first = computeVisibleStart();

        for (idx = first; idx < first + visibleItems; ++idx) {
            if (menuState != 2 || idx != selectedIndex || menuTick % 2 != 0) {
                i = isEnabled(currentMenuBytes[idx]) ? 16777215 : 5592405;
                GraphicsHelper.drawOutlinedText(GraphicsHelper.getString(stripFlag(currentMenuBytes[idx])), graphics, itemScreenX[idx], itemScreenY[idx - first], i, 2556673, 17);
            }
        }

        ++menuTick;
        if (menuState == 1 && hasHint(currentMenuBytes)) {
            GraphicsHelper.drawOutlinedText(selectedHint, graphics, GameView.centerX, listTopY - itemHeight - 4, 16777215, 2556673, 17);
        }

        blinkPhase = (blinkPhase + 1) % 2;
        if (menuState >= 1) {
            GraphicsHelper.drawImageRegion(textX - blinkPhase, itemScreenY[selectedIndex - first] + 2, 21, 10, 52, 0, signImage, graphics);
            GraphicsHelper.drawImageIfVisible(240 - textX - 21 + blinkPhase, itemScreenY[selectedIndex - first] + 2, 21, 10, 52, 0, signImage, graphics, 1);
        }

        if (visibleItems < itemCount && menuState != 2) {
            drawUpArrow(117, listTopEdge + blinkPhase);
            drawDownArrow(117, listBottomEdge - 10 - 2 - blinkPhase);
        }

        updateMenuAnim();
    }

    /**
     * Advances the menu by state. 0: rows ease toward GameView.centerX and the box grows, moving
     * to state 1 only when both are done. 1: the pointer eases to its target. 2: the pointers move
     * 12 pixels per frame, the other rows slide out and the box shrinks; once the nearest
     * neighbours have gone, the chosen action runs.
     */
    private void updateMenuAnim() {
        int idx;
        int lowLimit;
        int highLimit;
        int startIdx;
        int endIdx;
        switch (menuState) {
            case 0: {
                // Half the gap per frame, then 2 or 1 near the end. Example: centerX 120 and a
                // first row at -50 give a gap of 170 and a step of 85; odd rows move the same
                // amount from 290, staying mirrored around the centre.
                int gap = GameView.centerX - itemScreenX[0];
                int step;
                if (gap > 4) {
                    step = gap >> 1;
                } else if (gap > 2) {
                    step = 2;
                } else {
                    step = 1;
                }

                if (itemScreenX[0] != GameView.centerX) {
                    for (idx = 0; idx < itemCount; ++idx) {
                        if (idx % 2 == 0) {
                            itemScreenX[idx] += step;
                        } else {
                            itemScreenX[idx] -= step;
                        }
                    }
                } else if (listHeight == listHeightTarget) {
                    ++menuState;
                }

                listHeight += listSpeed;
                listHeight = listHeight > listHeightTarget ? listHeightTarget : listHeight;
                break;
            }
            case 1:
                if (textX != textTargetX) {
                    int gap = textTargetX - textX;
                    int step;
                    if (gap > 4) {
                        step = gap >> 1;
                    } else if (gap > 2) {
                        step = 2;
                    } else {
                        step = 1;
                    }

                    textX += step * (gap < 0 ? -4 : 1);
                }
                break;
            case 2:
                textX += 12;
                if (selectedIndex - firstVisible > 0) {
                    for (idx = selectedIndex - firstVisible - 1; idx >= 0; --idx) {
                        // The top row moves every frame; each row below it starts once the row
                        // above is ahead by more than 2, and each move adds 4 to its step, so rows
                        // peel off from the outer edge and speed up.
                        if (idx == 0 || idx > 0 && itemOffset[idx] + 2 < itemOffset[idx - 1]) {
                            itemScreenY[idx] -= itemOffset[idx];
                            itemOffset[idx] += 4;
                        }
                    }
                }

                if (selectedIndex - firstVisible < itemCount) {
                    for (idx = selectedIndex - firstVisible + 1; idx < itemCount; ++idx) {
                        // The same for the rows below the selection, starting from the bottom row.
                        if (idx == itemCount - 1 || idx < itemCount - 1 && itemOffset[idx] + 2 < itemOffset[idx + 1]) {
                            itemScreenY[idx] += itemOffset[idx];
                            itemOffset[idx] += 4;
                        }
                    }
                }

                startIdx = selectedIndex - firstVisible == 0 ? 0 : selectedIndex - firstVisible - 1;
                endIdx = selectedIndex - firstVisible == itemCount - 1 ? itemCount - 1 : selectedIndex - firstVisible + 1;
                // When the chosen row is first or last there is no neighbour on that side, so that
                // limit is met at once.
                lowLimit = selectedIndex - firstVisible > 0 ? -60 : itemScreenY[0];
                highLimit = selectedIndex - firstVisible < itemCount - 1 ? 380 : itemScreenY[itemCount - 1];
                // once the neighbours have slid off screen, run the chosen entry's action
                if (itemScreenY[startIdx] <= lowLimit && itemScreenY[endIdx] >= highLimit) {
                    // Cleared first, so an action that calls selectMenu opens its new menu in
                    // place of this one.
                    menuActive = false;
                    switch (menuAction) {
                        case 5:
                            // New game: level 0, entered through the credits scene 10, whose end
                            // starts level 0 fresh.
                            levelIndex = 0;
                            enterScene(10);
                            break;
                        case 6:
                            selectMenu(loadSlotBytes);
                            break;
                        case 7:
                            selectMenu(settingsMenuBytes);
                            break;
                        case 8:
                            selectMenu(helpBytes);
                            leftIconIndex = 0;
                            rightIconIndex = 2;
                            break;
                        case 9:
                            InfoScreen.open(sceneId, 4);
                            clearCommand();
                            rightIconIndex = 2;
                            break;
                        case 10:
                            selectMenu(quitBytes);
                            break;
                        case 11:
                            exitMenuState();
                            break;
                        case 12:
                            selectMenu(saveMenuBytes);
                            break;
                        case 13:
                            // The sound choice at startup leads on to the title menu; later it
                            // returns to settings. Either way the setting is saved in record 2.
                            if (tutorialStage == 1) {
                                selectMenu(titleMenuBytes);
                                tutorialStage = 2;
                            } else {
                                selectMenu(settingsMenuBytes);
                            }
                            writeRecord(2);
                            break;
                        case 14:
                            if (tutorialStage == 1) {
                                selectMenu(titleMenuBytes);
                                tutorialStage = 2;
                            } else {
                                selectMenu(settingsMenuBytes);
                            }
                            writeRecord(2);
                            break;
                        case 15:
                            GameView.quitRequested = true;
                            SoundManager.stopCurrent();
                            break;
                        case 16:
                        case 54:
                            reselectMenu();
                            break;
                        case 18:
                            selectMenu(soundMenuBytes);
                            break;
                        case 19:
                            selectMenu(vibrationMenuBytes);
                            break;
                        case 20:
                            vibrationOn = true;
                            selectMenu(settingsMenuBytes);
                            writeRecord(2);
                            break;
                        case 21:
                            vibrationOn = false;
                            selectMenu(settingsMenuBytes);
                            writeRecord(2);
                            break;
                        case 36:
                        case 37:
                        case 38:
                        case 39:
                        case 40:
                        case 41:
                        case 42:
                        case 43:
                        case 44:
                        case 45:
                        case 46:
                        case 47:
                        case 48:
                            // The row index is the level, since the list starts at level 0.
                            levelIndex = (byte) selectedIndex;
                            enterScene(6);
                            // Once any save has been loaded, hasSaved stays true and enterScene(6)
                            // clears freshLevel. Setting it back after the call starts the chosen
                            // level fresh.
                            freshLevel = true;
                            break;
                        case 49:
                            selectMenu(restartBytes);
                            break;
                        case 51:
                            InfoScreen.open(2, 7);
                            clearCommand();
                            rightIconIndex = 2;
                            break;
                        case 53:
                            // Restart: reload the current level fresh, setting freshLevel after
                            // enterScene as with the level list.
                            enterScene(6);
                            freshLevel = true;
                            resumeGame();
                            break;
                        case 55:
                            selectMenu(saveSlotBytes);
                            break;
                        case 56:
                            selectMenu(loadSlotBytes);
                            break;
                        case 57:
                            selectMenu(resetBytes);
                            break;
                        case 59:
                            // Clears scores, settings and save names, then returns to settings.
                            resetProgress();
                            selectMenu(settingsMenuBytes);
                            break;
                        case 60:
                            selectMenu(settingsMenuBytes);
                            break;
                        case 61:
                        case 62:
                        case 63:
                            // Slot rows are listed in slot order, so the row index is the slot.
                            // Inside a level this first asks with loadConfirmBytes; elsewhere it
                            // loads at once.
                            saveSlotIndex = selectedIndex;
                            if (sceneId == 6) {
                                selectMenu(loadConfirmBytes);
                            } else {
                                loadSlot(saveSlotIndex);
                            }
                            break;
                        case 64:
                        case 65:
                        case 66:
                            saveSlotIndex = selectedIndex;
                            // An empty slot is written at once. A used slot asks with
                            // overwriteBytes before it is overwritten.
                            if (isSlotEmpty(saveSlotIndex)) {
                                saveSlot(saveSlotIndex);
                            } else {
                                selectMenu(overwriteBytes);
                            }
                            break;
                        case 68:
                            loadSlot(saveSlotIndex);
                            break;
                        case 69:
                            selectMenu(loadSlotBytes);
                            break;
                        case 71:
                            saveSlot(saveSlotIndex);
                            break;
                        case 72:
                            selectMenu(saveSlotBytes);
                            break;
                        case 83:
                            leaveAfterSave = true;
                            selectMenu(saveSlotBytes);
                            break;
                        case 84:
                            enterScene(2);
                            resumeGame();
                            break;
                        case 86:
                            enterScene(6);
                            freshLevel = true;
                            resumeGame();
                            break;
                        case 87:
                            enterScene(2);
                            resumeGame();
                            break;
                        case 88:
                            selectMenu(difficultyBytes);
                            break;
                        case 89:
                            // The setting is saved only when it changes.
                            if (difficulty != 0) {
                                difficulty = 0;
                                writeRecord(2);
                            }

                            selectMenu(settingsMenuBytes);
                            break;
                        case 90:
                            if (difficulty != 1) {
                                difficulty = 1;
                                writeRecord(2);
                            }

                            selectMenu(settingsMenuBytes);
                            break;
                        case 91:
                            selectMenu(selectLevelBytes);
                            leftIconIndex = 0;
                            rightIconIndex = 2;
                            break;
                        case 93:
                        case 94:
                        case 95:
                        case 99:
                            // The action code itself is passed on as helpPage.
                            InfoScreen.helpPage = (short) menuAction;
                            InfoScreen.open(sceneId, 3);
                            break;
                        default:
                            break;
                    }
                }

                // The box shrinks on every closing frame, not below 0.
                listHeight -= listSpeed;
                listHeight = listHeight < 0 ? 0 : listHeight;
        }

    }

    /**
     * Keys act only while choosing (state 1). Up and down wrap around the list and hide the left
     * soft key on disabled entries. Confirm starts the closing animation only for enabled entries.
     */
    private void handleMenuKeys() {
        if (menuState == 1) {
            if (GameView.isJustPressed(4)) {
                selectedIndex = selectedIndex == 0 ? itemCount - 1 : selectedIndex - 1;
                updateSelectionText();
                leftIconIndex = isEnabled(currentMenuBytes[selectedIndex]) ? 0 : -1;
            } else if (GameView.isJustPressed(8)) {
                selectedIndex = selectedIndex == itemCount - 1 ? 0 : selectedIndex + 1;
                updateSelectionText();
                leftIconIndex = isEnabled(currentMenuBytes[selectedIndex]) ? 0 : -1;
            }

            if (GameView.isJustPressed(48)) {
                if (isEnabled(currentMenuBytes[selectedIndex])) {
                    clearCommand();
                    menuState = 2;
                    menuAction = stripFlag(currentMenuBytes[selectedIndex]);
                }

                // Sound on and off take effect on the press itself, before the closing animation;
                // turning sound on plays sound 7 once if nothing is playing.
                if (currentMenuBytes[selectedIndex] == 13) {
                    soundOn = true;
                    SoundManager.setEnabled(soundOn);
                    if (!SoundManager.isPlaying()) {
                        queueSound(7, 1);
                    }
                } else if (currentMenuBytes[selectedIndex] == 14) {
                    soundOn = false;
                    SoundManager.setEnabled(soundOn);
                }
            }

            if (GameView.isJustPressed(64)) {
                // In the sound, vibration, difficulty and reset menus, back returns to
                // settingsMenuBytes once the stage is past 1. The retry menu returns to the title,
                // and other submenus return to the title or game menu.
                if (isKnownMenu(currentMenuBytes)) {
                    clearCommand();
                    if (currentMenuBytes == retryBytes) {
                        enterScene(2);
                        resumeGame();
                    } else if (tutorialStage > 1 && (currentMenuBytes == soundMenuBytes || currentMenuBytes == vibrationMenuBytes || currentMenuBytes == difficultyBytes || currentMenuBytes == resetBytes)) {
                        selectMenu(settingsMenuBytes);
                    } else {
                        reselectMenu();
                    }
                } else if (currentMenuBytes == gameMenuBytes) {
                    clearCommand();
                    menuState = 2;
                    menuAction = 11;
                } else if (currentMenuBytes == soundMenuBytes || currentMenuBytes == vibrationMenuBytes || currentMenuBytes == resetBytes || currentMenuBytes == difficultyBytes) {
                    clearCommand();
                    if (tutorialStage == 1) {
                        selectMenu(titleMenuBytes);
                        tutorialStage = 2;
                    } else {
                        selectMenu(settingsMenuBytes);
                    }
                }
            }

        }
    }

    /**
     * The submenus that key 64 handles through the first branch; neither the title menu nor the
     * game menu is among them.
     */
    public static boolean isKnownMenu(byte[] menu) {
        return menu == soundMenuBytes || menu == vibrationMenuBytes || menu == settingsMenuBytes || menu == quitBytes || menu == restartBytes || menu == resetBytes || menu == selectLevelBytes || menu == loadConfirmBytes || menu == overwriteBytes || menu == loadSlotBytes || menu == saveSlotBytes || menu == saveMenuBytes || menu == retryBytes || menu == difficultyBytes || menu == helpBytes;
    }

    /**
     * Requests a collection, then blocks the calling thread for ms milliseconds; an interrupt is
     * only logged.
     */
    public static void releaseMemory(int ms) {
        System.gc();

        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            GameView.logError("releasePage  sleep error");
            e.printStackTrace();
        }

    }

    /**
     * Ids below 4 count as music.
     */
    public static boolean isMusic(int soundId) {
        return soundId < 4;
    }

    /**
     * Requeues the sound SoundManager kept aside, with the last queued loop count, unless it is
     * already playing, then forgets it.
     */
    public static void flushPendingSound() {
        if (SoundManager.savedSound > -1) {
            if (!SoundManager.isSoundPlaying(SoundManager.savedSound)) {
                queueSound(SoundManager.savedSound, pendingLoopCount);
            }

            SoundManager.savedSound = -1;
        }

    }

    public static void queueSound(int soundId, int loopCount) {
        // Stores a sound id and loop count. applyPendingSound plays them at the start of the next
        // updateScene, and a later call before then replaces them.
        pendingFlags |= 2;
        pendingSoundId = soundId;
        pendingLoopCount = loopCount;
        pendingTimer = 0;
    }

    /**
     * Plays the queued sound, if any, and clears the queue so it plays once.
     */
    public static void applyPendingSound() {
        if ((pendingFlags & 2) != 0) {
            SoundManager.playSound(pendingSoundId, pendingLoopCount);
        }

        pendingFlags = 0;
    }

    /**
     * Loads all sounds from /sound.bin, skipping the work once soundIds[0] is 0 or more. Layout: a
     * count, then per sound a name length and name bytes, then a total size and one block holding
     * per sound a 4-byte length, a flag byte and the sound bytes. A failure is logged.
     */
    public static void loadSounds() {
        SoundManager.setEnabled(soundOn);
        if (soundIds == null) {
            soundIds = new int[11];

            for (int i = 0; i < 11; ++i) {
                soundIds[i] = -1;
            }
        }

        if (soundIds[0] < 0) {
            try {
                // sound.bin: a table of names, then one block of (length, flag, data) entries
                InputStream is = "tmp".getClass().getResourceAsStream("/sound.bin");
                int count = GameView.readByte(is);

                for (int idx = 0; idx < count; ++idx) {
                    int nameLen = GameView.readInt16(is);
                    byte[] nameBuf = new byte[nameLen];
                    GameView.readFully(is, nameBuf, 0, nameLen);
                    soundNames[idx] = new String(nameBuf);
                }

                int totalSize = GameView.readInt32(is);
                byte[] data = new byte[totalSize];
                GameView.readFully(is, data, 0, totalSize);
                int pos = 0;

                // pos walks the block: a 100-byte first sound moves pos from 0 to 105, where the
                // next length starts.
                for (int id = 0; id < count; ++id) {
                    int soundLen = GameView.readInt32At(data, pos);
                    pos += 4;
                    soundFlags[id] = (byte) GameView.byteAt(data, pos);
                    ++pos;
                    soundIds[id] = SoundManager.loadSound(id, data, pos, soundLen);
                    pos += soundLen;
                }

                is.close();
            } catch (Exception e) {
                GameView.logError("GamePlay  loadSound()");
            }

        }
    }

    /**
     * Creates the store on first run and adds four empty records, so record ids 1 to 4 exist for
     * setRecord. Errors are ignored.
     */
    public static synchronized void ensureRecordStore() {
        try {
            RecordStore rs = RecordStore.openRecordStore("lialrms", true);
            if (rs.getNumRecords() == 0) {
                for (int i = 0; i < 4; ++i) {
                    rs.addRecord((byte[]) null, 0, 0);
                }
            }

            rs.closeRecordStore();
        } catch (Exception e) {
        }

    }

    /**
     * True only if the record exists and is not empty; any error, such as a missing store or id,
     * gives false.
     */
    public static synchronized boolean hasRecord(int recordId) {
        boolean result = false;

        try {
            RecordStore rs = RecordStore.openRecordStore("lialrms", false);
            result = rs.getRecordSize(recordId) != 0;
            rs.closeRecordStore();
        } catch (Exception e) {
        }

        return result;
    }

    // record 1: save slots, 2: settings, 3: high scores
    public static synchronized void writeRecord(int recordId) {
        // Serialises the chosen record in memory, then replaces it in the store. Record 1 holds
        // per slot a name, level, map length and bytes, health and energy as shorts, 16 flags, 6
        // stats and 6 vine refs. A null map writes length 0 and a single byte, which readRecord
        // skips. Errors are printed.
        try {
            RecordStore rs = RecordStore.openRecordStore("lialrms", true);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            int i;
            switch (recordId) {
                case 1:
                    for (i = 0; i < 3; ++i) {
                        dos.writeUTF(saveNames[i] == null ? "" : saveNames[i]);
                        dos.writeByte(saveLevels[i]);
                        dos.writeInt(saveMaps[i] == null ? 0 : saveMaps[i].length);
                        dos.write(saveMaps[i] == null ? new byte[]{0} : saveMaps[i]);
                        dos.writeShort(saveScores[i]);
                        dos.writeShort(saveEnergies[i]);

                        int j;
                        for (j = 0; j < 16; ++j) {
                            dos.writeBoolean(saveUnlocks[i][j]);
                        }

                        for (j = 0; j < saveStats[i].length; ++j) {
                            dos.writeShort(saveStats[i][j]);
                        }

                        for (j = 0; j < saveItemRefs[i].length; ++j) {
                            dos.writeShort(saveItemRefs[i][j]);
                        }
                    }
                    break;
                case 2:
                    dos.writeByte(highestLevel);
                    dos.writeBoolean(vibrationOn);
                    dos.writeBoolean(soundOn);
                    dos.writeByte(difficulty);
                    dos.writeByte(saveVersion);
                    break;
                case 3:
                    // High scores: a count byte of 12, then 12 ints.
                    dos.writeByte(12);

                    for (i = 0; i < 12; ++i) {
                        dos.writeInt(InfoScreen.highScores[i]);
                    }
            }

            byte[] data = bos.toByteArray();
            rs.setRecord(recordId, data, 0, data.length);
            rs.closeRecordStore();
            dos.flush();
            dos.close();
            bos.close();
        } catch (Exception e) {
            System.out.println("writeRecord has error:" + e);
        }

    }

    /**
     * Reads one record back into the statics in writeRecord's layout; returns true only if it was
     * present and fully parsed. Errors are printed, and fields read before an error keep their new
     * values.
     */
    public static synchronized boolean readRecord(int recordId) {
        boolean success = false;

        try {
            // hasRecord opens and closes the store itself, so it is asked before this handle is
            // opened: a handset that does not count opens would otherwise close this one too.
            boolean present = hasRecord(recordId);
            RecordStore rs = RecordStore.openRecordStore("lialrms", false);
            if (present) {
                byte[] data = rs.getRecord(recordId);

                ByteArrayInputStream bis = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bis);
                int entries;
                switch (recordId) {
                    case 1:
                        for (entries = 0; entries < 3; ++entries) {
                            saveNames[entries] = dis.readUTF();
                            saveLevels[entries] = dis.readByte();
                            int mapLen = dis.readInt();
                            if (mapLen > 0) {
                                saveMaps[entries] = new byte[mapLen];
                                dis.read(saveMaps[entries]);
                            } else {
                                dis.readByte();
                            }

                            saveScores[entries] = dis.readShort();
                            saveEnergies[entries] = dis.readShort();

                            int j;
                            for (j = 0; j < 16; ++j) {
                                saveUnlocks[entries][j] = dis.readBoolean();
                            }

                            for (j = 0; j < saveStats[entries].length; ++j) {
                                saveStats[entries][j] = dis.readShort();
                            }

                            for (j = 0; j < saveItemRefs[entries].length; ++j) {
                                saveItemRefs[entries][j] = dis.readShort();
                            }
                        }
                        break;
                    case 2:
                        // Settings also apply the sound switch at once.
                        highestLevel = dis.readByte();
                        vibrationOn = dis.readBoolean();
                        soundOn = dis.readBoolean();
                        SoundManager.setEnabled(soundOn);
                        GameView.logError("s_rmsIsSoundEnabled: " + soundOn);
                        difficulty = dis.readByte();
                        saveVersion = dis.readByte();
                        break;
                    case 3:
                        // Reads at most 12 scores, even if the stored count is larger.
                        entries = Math.min(dis.readByte(), 12);

                        for (int k = 0; k < entries; ++k) {
                            InfoScreen.highScores[k] = dis.readInt();
                        }
                }

                success = true;
                dis.close();
            } else {
                System.out.println("loadRecord has null!  type: " + recordId);
            }

            rs.closeRecordStore();
        } catch (Exception e) {
            System.out.println("type: " + recordId);
            System.out.println("loadRecord has error:" + e);
        }

        return success;
    }

    /**
     * True if any of the three slots has a name.
     */
    public static boolean anySaveSlotUsed() {
        boolean used = false;

        for (int i = 0; i < saveNames.length; ++i) {
            if (!isSlotEmpty(i)) {
                used = true;
                break;
            }
        }

        return used;
    }

    public static boolean isSlotEmpty(int index) {
        return saveNames[index] == null || saveNames[index].equals("");
    }

    /**
     * Starts loading scene 6, then restores the chosen slot's level, map, flags and stats while
     * loading runs. levelIndex is set after enterScene but before loadSceneResource reads it in
     * later frames, so the saved level is the one loaded.
     */
    public void loadSlot(int slotIndex) {
        enterScene(6);
        levelIndex = saveLevels[saveSlotIndex];
        // sceneData gets its own copy of the saved map, so the slot stays unchanged.
        GameView.sceneData = new byte[saveMaps[saveSlotIndex].length];

        int vineIdx;
        for (vineIdx = 0; vineIdx < GameView.sceneData.length; ++vineIdx) {
            GameView.sceneData[vineIdx] = saveMaps[saveSlotIndex][vineIdx];
        }

        for (vineIdx = 0; vineIdx < 16; ++vineIdx) {
            unlockedFlags[vineIdx] = saveUnlocks[saveSlotIndex][vineIdx];
        }

        killCount = saveStats[saveSlotIndex][0];
        bonusCount = saveStats[saveSlotIndex][1];
        elapsedSeconds = saveStats[saveSlotIndex][2];
        missCount = saveStats[saveSlotIndex][3];
        extraStat = saveStats[saveSlotIndex][4];
        Player2.maxHealth = saveStats[saveSlotIndex][5];
        // A negative first ref means no vine was active when the slot was saved.
        if (saveItemRefs[saveSlotIndex][0] >= 0) {
            Vine.activeVineId = saveItemRefs[saveSlotIndex][0];
        }

        hasSaved = true;
        // This must stay false until loading finishes. setScene(6) then runs initLevelState, which
        // zeroes the stats and unlockedFlags restored above only when freshLevel is true. With
        // freshLevel false it also skips the opening dialog.
        freshLevel = false;
        resumeGame();
    }

    /**
     * Writes the current level into the chosen slot and record 1. The slot's name is string 36 +
     * levelIndex, the same label the level list shows. saveSprites runs before sceneData is
     * copied.
     */
    public void saveSlot(int slotIndex) {
        GameView.saveSprites();
        saveNames[saveSlotIndex] = GraphicsHelper.getString(36 + levelIndex);
        saveLevels[saveSlotIndex] = levelIndex;
        saveMaps[saveSlotIndex] = new byte[GameView.sceneData.length];
        System.arraycopy(GameView.sceneData, 0, saveMaps[saveSlotIndex], 0, GameView.sceneData.length);
        saveScores[saveSlotIndex] = Player2.hero.getHealth();
        saveEnergies[saveSlotIndex] = Player2.getEnergy();

        for (int i = 0; i < 16; ++i) {
            saveUnlocks[saveSlotIndex][i] = unlockedFlags[i];
        }

        saveStats[saveSlotIndex][0] = killCount;
        saveStats[saveSlotIndex][1] = bonusCount;
        saveStats[saveSlotIndex][2] = elapsedSeconds;
        saveStats[saveSlotIndex][3] = missCount;
        saveStats[saveSlotIndex][4] = extraStat;
        saveStats[saveSlotIndex][5] = Player2.maxHealth;
        // The active vine's state goes into the same slot's refs before the write.
        copyLevelStatus(saveSlotIndex);
        writeRecord(1);
        clearCommand();
        // leaveAfterSave comes from action 83: save, then go to the title.
        if (leaveAfterSave) {
            enterScene(2);
            resumeGame();
            leaveAfterSave = false;
        } else {
            reselectMenu();
        }

    }

    /**
     * Resets scores (record 3) and settings (record 2), then empties all save names (record 1), so
     * every slot counts as empty.
     */
    public void resetProgress() {
        InfoScreen.initScores();
        writeRecord(3);
        highestLevel = -1;
        soundOn = true;
        vibrationOn = true;
        SoundManager.setEnabled(soundOn);
        writeRecord(2);
        saveNames = new String[3];
        writeRecord(1);
    }

    /**
     * Stores the active vine's index, hitIndex, angle, swing, prevDir and dir as the slot's six
     * refs.
     */
    public void copyLevelStatus(int slotIndex) {
        int activeVine = Vine.activeVineId;
        // Requires activeVineId below vineCount. With no active vine all six refs become -1,
        // and loadSlot treats a negative first ref as none.
        if (vineCount > 0 && activeVine >= 0) {
            int hitIndex = vines[activeVine].hitIndex;
            saveItemRefs[slotIndex][0] = activeVine;
            saveItemRefs[slotIndex][1] = hitIndex;
            saveItemRefs[slotIndex][2] = vines[activeVine].angle;
            saveItemRefs[slotIndex][3] = vines[activeVine].swing;
            saveItemRefs[slotIndex][4] = vines[activeVine].prevDir;
            saveItemRefs[slotIndex][5] = vines[activeVine].dir;
        } else {
            for (int i = 0; i < 6; ++i) {
                saveItemRefs[slotIndex][i] = -1;
            }
        }

    }
}
