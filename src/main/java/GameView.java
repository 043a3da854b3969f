/*
 * Runs the game on a full-screen canvas: a worker thread asks for a repaint about every 60 ms, and
 * each paint on a 240-wide screen latches the key state, then has the Controller handle input,
 * update the scene and draw it. Binary resource files share one layout, an offset table followed
 * by sections, and load strings, animations, per-level image masks, maps and scene records. Scene
 * objects are byte records in sceneData, and a pool of 75 sprites is bound to the visible ones
 * through spriteSlots, with state written back when a sprite is released. The image cache is
 * filled and emptied per level from 64-bit masks, and a few images are rebuilt with swapped
 * palettes.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameView extends FullCanvas
    implements Runnable
{

    /**
     * Fonts and layout sizes are set up before the Controller is built with this view. initSprites
     * then creates the sprite pool and camera and reads the resource files.
     */
    public GameView(MainMIDlet mainmidlet)
    {
        thread = null;
        g = null;
        camera = null;
        paletteBytes = (new byte[] {
            -2, -1, 127, 1
        });
        hidden = false;
        buf = (new byte[] {
            0, 0, 0, 0
        });
        sortCurrent = 0;
        sortPrevious = 0;
        timeBonus = 1L;
        previousLevelGroup = -1;
        midlet = mainmidlet;
        initFonts();
        gameState = new Controller(this);
        initSprites();
    }

    /**
     * Uses the proportional face in plain style at the large and small MIDP sizes. The heights are
     * kept in statics so layout code can read them directly.
     */
    private void initFonts()
    {
        largeFont = Font.getFont(64, 0, 16);
        smallFont = Font.getFont(64, 0, 8);
        smallFontHeight = smallFont.getHeight();
        defaultFont = Font.getDefaultFont();
        largeFontHeight = largeFont.getHeight();
        Controller.initLayoutSizes();
    }

    public void update()
    {
        initGame();
    }

    public void initGame()
    {
        // 120 by 160 is half of a 240 by 320 screen, the size paint accepts.
        centerX = 120;
        centerY = 160;
        Controller.initLayoutConstants();
        GraphicsHelper.setDefaultGrid();
        Camera.init();
    }

    public static String imageExtension()
    {
        // With the default imageFormat of 1 this gives ".i".
        return imgExtName[imageFormat];
    }

    public static Image loadImage(String path)
    {
        try
        {
            // Resource paths are resolved from the jar root, so a leading slash is added when it
            // is missing.
            if (path.indexOf("/") != 0)
                path = "/" + path;
            Image image;
            // Only names ending in "png" go to the platform decoder. Any other name is treated as
            // the packed layout and rebuilt by loadPngImage.
            if (path.endsWith("png"))
                image = Image.createImage(path);
            else
                image = loadPngImage(path);
            return image;
        }
        catch (Exception exception)
        {
            logError("loadImage error! " + path);
            exception.printStackTrace();
            return null;
        }
    }

    /**
     * Builds a PNG from image path, then replaces its palette bytes and palette CRC with the ones
     * read from palette file palettePath. Returns null on any failure.
     */
    public static Image loadPaletteImage(String path, String palettePath)
    {
        try
        {
            // Swaps the last four characters for ".i", so "/a.png" becomes "/a.i".
            if (imageFormat == 1)
                path = path.substring(0, path.length() - 4) + imgExtName[1];
            InputStream imageStream = path.getClass().getResourceAsStream(path);
            InputStream paletteStream = palettePath.getClass().getResourceAsStream(palettePath);
            byte png[];
            // Format 0 files are complete PNGs and are copied byte by byte into memory.
            if (imageFormat == 0)
            {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                int b;
                for (; (b = imageStream.read()) != -1;)
                    buffer.write(b);

                png = buffer.toByteArray();
                buffer.close();
            } else
            {
                // Format 1 files use the same packed layout that loadPngImage reads.
                skipBytes(imageStream, 1);
                int bodyLength = readInt16(imageStream);
                skipBytes(imageStream, readInt16(imageStream));
                png = new byte[28 + bodyLength];
                System.arraycopy(pngHeader, 0, png, 0, 16);
                readFully(imageStream, png, 16, bodyLength);
                System.arraycopy(pngHeader, 16, png, png.length - 12, 12);
            }
            // walk the PNG chunks and overwrite the palette data and its CRC from the palette file
            int chunkStart = 8;
            int chunkType;
            do
            {
                // Each chunk is a 4-byte length, a 4-byte type, the data bytes and a 4-byte CRC.
                // The walk starts at 8, just past the signature.
                int chunkLength = readInt32At(png, chunkStart);
                chunkType = readInt32At(png, chunkStart + 4);
                switch (chunkType)
                {
                case 1347179589: // PLTE
                {
                    if (chunkLength % 3 != 0)
                    {
                        logError("MainView createByPlt() error: no plte data found");
                        return null;
                    }
                    // The first palette-file byte is a colour count. Each colour takes 3 bytes, so
                    // a count of 16 overwrites 48 data bytes, and the next 4 bytes replace the
                    // chunk CRC.
                    int count = readByte(paletteStream) * 3;
                    int dataStart = chunkStart + 8;
                    for (int i = 0; i < count; i++)
                        png[dataStart + i] = (byte)readByte(paletteStream);

                    int crcStart = chunkStart + 8 + chunkLength;
                    for (int i = 0; i < 4; i++)
                        png[crcStart + i] = (byte)readByte(paletteStream);

                    break;
                }

                default:
                    break;
                }
                // Advance past the whole chunk. For example, a PLTE chunk with 48 data bytes moves
                // the walk forward by 60 bytes.
                chunkStart += 12 + chunkLength;
            } while (chunkStart < png.length && chunkType != 1229278788); // stop at IEND
            Image image = Image.createImage(png, 0, png.length);
            paletteStream.close();
            imageStream.close();
            return image;
        }
        catch (Exception exception)
        {
            logError("MainView createByPlt() error: createImage error");
            exception.printStackTrace();
            return null;
        }
    }

    /**
     * Stored layout: 1 skipped byte, a 16-bit body length, a 16-bit length of extra bytes to
     * skip, then the body. The rebuilt PNG is the first 16 pngHeader bytes, the body, then the
     * last 12 pngHeader bytes.
     */
    public static Image loadPngImage(String path)
        throws IOException
    {
        InputStream in = path.getClass().getResourceAsStream(path);
        skipBytes(in, 1);
        int bodyLength = readInt16(in);
        skipBytes(in, readInt16(in));
        // 28 is the 16 header bytes plus the 12 trailer bytes. For a body of 100 the array holds
        // 128 bytes: the body sits at 16..115 and the trailer at 116..127.
        byte png[] = new byte[28 + bodyLength];
        System.arraycopy(pngHeader, 0, png, 0, 16);
        readFully(in, png, 16, bodyLength);
        System.arraycopy(pngHeader, 16, png, png.length - 12, 12);
        Image image = Image.createImage(png, 0, png.length);
        in.close();
        return image;
    }

    /**
     * The hidden flag makes the Controller see exactly one visibility change per hide/show pair,
     * even if the platform repeats the event.
     */
    public void showNotify()
    {
        // While the Controller sets this flag, the thread is neither started nor stopped by
        // visibility changes.
        if (Controller.ignoreVisibilityEvents)
            return;
        if (hidden)
        {
            // On return from a hidden state the menu is offered and any sound held back while
            // hidden is played. startThread does nothing if the loop is already running.
            Controller.tryOpenMenu();
            Controller.flushPendingSound();
            hidden = false;
        }
        startThread();
    }

    public void hideNotify()
    {
        // Same guard as showNotify, so the two callbacks are ignored together.
        if (Controller.ignoreVisibilityEvents)
            return;
        if (!hidden)
        {
            Controller.tryOpenMenu();
            // Sound is stopped on hide. Clearing the thread reference makes the run loop exit
            // after its current frame.
            SoundManager.stopCurrent();
            hidden = true;
        }
        stopThread();
    }

    public void paint(Graphics g1)
    {
        g = g1;
        // The width check waits until fonts exist. On any width other than 240 a two-line notice
        // is drawn, centred by anchor HCENTER|TOP, and no game logic runs for that frame.
        if (smallFont != null)
        {
            screenWidth = getWidth();
            screenHeight = getHeight();
            if (screenWidth != 240)
            {
                g1.setClip(0, 0, screenWidth, screenHeight);
                g1.setColor(0);
                g1.fillRect(0, 0, screenWidth, screenHeight);
                g1.setColor(0xffffff);
                GraphicsHelper.drawText("The game can only", g1, screenWidth >> 1, screenHeight / 2 - 15, 0xffffff, 17);
                GraphicsHelper.drawText("support portrait!", g1, screenWidth >> 1, screenHeight / 2 + 15, 0xffffff, 17);
                return;
            }
        }
        // Key events arrive between frames. Latching them first gives handleInput one stable
        // snapshot for the whole frame.
        latchKeys();
        Controller.graphics = g1;
        gameState.handleInput();
        gameState.updateScene();
        gameState.paint();
    }

    public void startThread()
    {
        // The null check keeps at most one loop thread started through this method.
        if (thread == null)
        {
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * Stopping is cooperative. run compares the field with its own thread each pass, so a cleared
     * or replaced reference ends the old loop.
     */
    public void stopThread()
    {
        thread = null;
    }

    public void run()
    {
        try
        {
            while (thread == Thread.currentThread())
            {
                // Paces frames to about 60 ms. A frame that took 25 ms waits 35 ms, and one that
                // took 70 ms only yields.
                frameStart = System.currentTimeMillis();
                frame();
                frameTime = System.currentTimeMillis() - frameStart;
                frameSleep = 60L - frameTime;
                if (frameTime < 60L)
                    synchronized (this)
                    {
                        // wait must hold this object's monitor, hence the synchronized block.
                        wait(60L - frameTime);
                    }
                else
                    Thread.yield();
            }

        }
        catch (InterruptedException interruptedexception)
        {
            printStackTrace(interruptedexception);
        }
    }

    public void frame()
    {
        // serviceRepaints makes paint run before frame returns, so the measured frame time
        // includes drawing.
        repaint();
        serviceRepaints();
        if (quitRequested)
        {
            // The loop is stopped before the MIDlet is destroyed, so no further frame runs during
            // shutdown.
            stopThread();
            try
            {
                midlet.destroyApp(true);
                midlet.notifyDestroyed();
            }
            catch (MIDletStateChangeException ignored) { }
        }
    }

    public final void keyPressed(int i)
    {
        keyDown(mapKeyCode(i));
    }

    public static void keyDown(int i)
    {
        // While input is disabled, any key event clears all three masks. A key still down when
        // input is enabled again is therefore not reported as held.
        if (!inputEnabled)
        {
            clearKeys();
            return;
        } else
        {
            // pressedKeys records a press even if the key is released before the next frame.
            // heldKeys tracks the current up or down state.
            pressedKeys |= i;
            heldKeys |= i;
            return;
        }
    }

    public void keyUp(int i)
    {
        if (!inputEnabled)
        {
            clearKeys();
            return;
        } else
        {
            // The release is recorded for one frame, and the held bit is cleared at once.
            releasedKeys |= i;
            heldKeys &= ~i;
            return;
        }
    }

    public final void keyReleased(int i)
    {
        keyUp(mapKeyCode(i));
    }

    public static final void clearKeys()
    {
        heldKeys = 0;
        pressedKeys = 0;
        releasedKeys = 0;
    }

    /**
     * Pressed and released bits are edge events and are cleared after copying. Held bits persist
     * until keyUp. A press and release of '5' within one frame leaves 16 in the pressed snapshot
     * but not in the held snapshot.
     */
    private static final void latchKeys()
    {
        pressedKeysSnapshot = pressedKeys;
        heldKeysSnapshot = heldKeys;
        releasedKeysSnapshot = releasedKeys;
        pressedKeys = 0;
        releasedKeys = 0;
    }

    /**
     * Reads the snapshot, so a press counts only in the frame after it is latched.
     */
    public static final boolean isJustPressed(int i)
    {
        return (pressedKeysSnapshot & i) != 0;
    }

    public static final boolean isHeld(int i)
    {
        return (heldKeysSnapshot & i) != 0;
    }

    /**
     * Each key maps to a single bit so that several keys can be combined in one mask. Unknown keys
     * give 0, which leaves the masks unchanged.
     */
    private int mapKeyCode(int i)
    {
        switch (i)
        {
        case -7: 
            return 64;

        case -6: 
            return 32;

        case 48: // '0'
            return 128;

        case 49: // '1'
            return 256;

        case 50: // '2'
            return 4;

        case 52: // '4'
            return 1;

        case 53: // '5'
            return 16;

        case 54: // '6'
            return 2;

        case 55: // '7'
            return 16384;

        case 56: // '8'
            return 8;

        case 57: // '9'
            return 0x10000;

        case 42: // '*'
            return 0x20000;

        case 35: // '#'
            return 0x40000;

        case 51: // '3'
            return 1024;

        // Keys not listed go through MIDP game actions. getGameAction can throw for codes the
        // device does not know, in which case the key maps to 0.
        default:
            int j = 0;
            try
            {
                j = getGameAction(i);
            }
            catch (Exception ignored)
            {
                System.out.println("getGameAction(keyCode) error");
            }
            // UP, LEFT, RIGHT, DOWN and FIRE get the same bits as the digit keys 2, 4, 6, 8 and 5.
            switch (j)
            {
            case 1:
                return 4;

            case 2:
                return 1;

            case 5:
                return 2;

            case 6:
                return 8;

            case 8:
                return 16;

            default:
                return 0;
            }
        }
    }

    public static void printStackTrace(Exception exception)
    {
        exception.printStackTrace();
    }

    public static void logError(String s)
    {
    }

    public void initSprites()
    {
        // All 75 sprites are created up front and reused, so activating a scene object allocates
        // nothing. drawOrder has the same capacity.
        spritePool = new Player2[75];
        for (int i = 0; i < 75; i++)
            spritePool[i] = new Player2(this);

        camera = new Camera();
        loadResources();
    }

    private void loadResources()
    {
        try
        {
            // Section -1 of the string file holds the image names. Animations must be loaded
            // before level masks, because loadLevelMasks reads each animation's imageIndex. An
            // exception skips the remaining loads and is only printed.
            loadStrings(-1);
            loadAnimations();
            loadLevelMasks();
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public void updateSprites()
    {
        // Only scene objects not yet bound to a sprite are tested for activation. Those already
        // active stay bound until released.
        for (int i = 0; i < sceneObjectCount; i++)
        {
            if (spriteSlots[i] != -1)
                continue;
            if (isSpriteVisible(i))
                activateSprite(i);
        }

        updateActiveSprites();
        Camera.update(true);
    }

    public void updateActiveSprites()
    {
        // A dead hero in state 45 starts the ending, and no sprite is updated that frame.
        if (Player2.hero.getHealth() <= 0 && Player2.hero.state == 45)
        {
            Controller.startEnding();
            return;
        }
        if (paused)
            return;
        // The loop runs downward because releaseSprite moves the last active sprite into the freed
        // slot. That moved sprite has a higher index and was already updated this frame. Sprites
        // activated during the loop are appended past the starting index and wait for the next
        // frame.
        for (int i = activeSpriteCount - 1; i >= 0; i--)
            spritePool[i].update();

    }

    /**
     * Returns the already bound sprite when there is one. Otherwise binds the next free pool slot.
     * For example, object 7 with 3 sprites active gets slot 3, spriteSlots[7] becomes 3, and the
     * count becomes 4.
     */
    public static Player2 activateSprite(int i)
    {
        if (i < 0 || i >= sceneObjectCount)
            return null;
        if (spriteSlots[i] != -1)
            return spritePool[spriteSlots[i]];
        // mark the scene object as active
        sceneData[sceneOffsets[i] + 4] |= 0x10;
        Player2 sprite = spritePool[activeSpriteCount];
        sprite.poolIndex = activeSpriteCount;
        sprite.sceneIndex = i;
        spriteSlots[i] = activeSpriteCount;
        // The sprite reads its starting state from the object's record, which begins at its 2-byte
        // size field.
        sprite.load(sceneData, sceneOffsets[i]);
        activeSpriteCount++;
        return sprite;
    }

    /**
     * Writes the sprite back into its record, then keeps active sprites packed at indices 0 to
     * count-1. With 5 active and the sprite at slot 1 released, the count drops to 4, the sprite
     * from slot 4 moves to slot 1 and its scene slot is updated, and the released sprite is parked
     * at slot 4.
     */
    public void releaseSprite(Player2 sprite)
    {
        int i = sprite.sceneIndex;
        spriteSlots[i] = -1;
        sprite.save(sceneData, sceneOffsets[i]);
        activeSpriteCount--;
        if (sprite.poolIndex != activeSpriteCount)
        {
            // move the last active sprite into the freed slot
            short slot = sprite.poolIndex;
            spritePool[slot] = spritePool[activeSpriteCount];
            spritePool[slot].poolIndex = slot;
            spritePool[activeSpriteCount] = sprite;
            spriteSlots[spritePool[slot].sceneIndex] = (byte)slot;
        }
        sprite.reset();
    }

    /**
     * Writes every active sprite back to its record without unbinding it, so sceneData holds
     * current values.
     */
    public static void saveSprites()
    {
        for (int i = 0; i < activeSpriteCount; i++)
        {
            int j = spritePool[i].sceneIndex;
            spritePool[i].save(sceneData, sceneOffsets[j]);
        }

    }

    /**
     * Resets all 75 sprites, not only the active ones. spriteSlots is left as is, and resetScene
     * clears it.
     */
    public void resetSprites()
    {
        for (int i = 0; i < 75; i++)
            spritePool[i].reset();

        activeSpriteCount = 0;
    }

    public boolean isSpriteVisible(int i)
    {
        // Byte 4 of a record holds flags. Objects without 0x10 never activate here, and objects
        // with 8 set activate regardless of the camera.
        int flags = sceneData[sceneOffsets[i] + 4];
        // 0x10: object enabled, 8: always active
        if ((flags & 0x10) == 0)
            return false;
        if ((flags & 8) != 0)
            return true;
        // Without a camera target, only always-active objects are activated.
        if (Camera.target == null)
            return false;
        // The coordinates are 2-byte fields at record offsets 6 and 8.
        objectX = Player2.readSceneValue(i, 6, 2);
        objectY = Player2.readSceneValue(i, 8, 2);
        cullRange = 120;
        cullLeft = objectX - cullRange;
        cullTop = objectY - cullRange;
        // Tests overlap between the camera rectangle and a box of 120 on each side of the object.
        // An object at x 500 and a camera at x 300 with width 240 pass on x, because 540 is at
        // least 380 and 300 is at most 620.
        if (Camera.x + Camera.width >= cullLeft && Camera.y + Camera.height >= cullTop)
        {
            cullRight = objectX + cullRange;
            cullBottom = objectY + cullRange;
            if (Camera.x <= cullRight && Camera.y <= cullBottom)
                return true;
            return false;
        }
        return false;
    }

    /**
     * Starts drawOrder as the identity, then makes bubble passes that move a sprite earlier when
     * its type has a lower typeOrder value. Sprites earlier in drawOrder are drawn first and so
     * appear behind. Equal typeOrder values never swap. With at most 75 active sprites the
     * quadratic cost stays bounded.
     */
    private void sortSprites()
    {
        for (int i = 0; i < activeSpriteCount; i++)
            drawOrder[i] = i;

        for (int j = 0; j < activeSpriteCount; j++)
        {
            for (int k = activeSpriteCount - 1; k > 0; k--)
            {
                sortCurrent = drawOrder[k];
                sortPrevious = drawOrder[k - 1];
                if (typeOrder[spritePool[sortCurrent].type] < typeOrder[spritePool[sortPrevious].type] && sortCurrent > sortPrevious)
                    swapDrawOrder(k, k - 1);
            }
        }

    }

    public void swapDrawOrder(int a, int b)
    {
        sortTempData = drawOrder[a];
        drawOrder[a] = drawOrder[b];
        drawOrder[b] = sortTempData;
    }

    public void renderScene()
    {
        // In hero state 43 the screen is cleared to black before the sprites are drawn.
        if (Player2.hero != null && Player2.hero.state == 43)
            GraphicsHelper.clearScreen(g, 0);
        // The draw order is sorted again every frame because sprites are activated and released
        // between frames.
        sortSprites();
        for (int i = 0; i < activeSpriteCount; i++)
            spritePool[drawOrder[i]].draw(g, Camera.x, Camera.y);

        // Effects, foreground, the last level's extra layer and the waves are drawn in that order
        // over the sprites.
        Player2.drawEffects(g, Camera.x, Camera.y);
        Player2.drawForeground(g, Camera.x, Camera.y);
        if (Controller.levelIndex == Controller.levelCount - 1)
            Player2.drawFinalLevel(g, Camera.x, Camera.y);
        gameState.drawWaves(g, Camera.x, Camera.y);
    }

    /**
     * True when any active sprite has type 5 and state 4. Inactive scene objects are not checked.
     */
    public static boolean hasExitSprite()
    {
        for (int i = 0; i < activeSpriteCount; i++)
        {
            Player2 sprite = spritePool[i];
            if (sprite.type == 5 && sprite.state == 4)
                return true;
        }

        return false;
    }

    /**
     * Reads a file laid out as a 16-bit section count, one 32-bit end offset per section, then the
     * section data. Section i starts at the end offset of section i-1, or at 0 for the first,
     * counted from the start of the data. An index of -1 selects the last section. offsetTable
     * stays valid until closeResource, so readSectionSize must be called between the two.
     */
    private InputStream openOffsetStream(String filename, int index) throws IOException {
        InputStream in = filename.getClass().getResourceAsStream(filename);
        offsetCount = readInt16(in);
        offsetTable = new byte[offsetCount * 4];
        readFully(in, offsetTable, 0, offsetCount * 4);

        int offset = 0;
        if (index == -1) {
            index = offsetCount - 1;
        }
        if (index > 0) {
            offset = readInt32At(offsetTable, (index - 1) * 4);
        }

        in.skip(offset);
        return in;
    }

    /**
     * With end offsets 100, 250 and 400, section 2 starts 250 bytes into the data and holds 150
     * bytes.
     */
    private int readSectionSize(int index) {
        int startOffset = 0;
        if (index > 0) {
            startOffset = readInt32At(offsetTable, (index - 1) * 4);
        }
        int endOffset = readInt32At(offsetTable, index * 4);
        return endOffset - startOffset;
    }

    private void closeResource(InputStream in) throws Exception {
        in.close();
        offsetTable = null;
    }
    
    /**
     * Section 0 has a level count byte, then for each level a count byte and that many animation
     * indices. Each index sets the bit of its animation's image, so animations with images 0 and 3
     * give the mask 9. applyLevelMask scans bits 0 to 63, so one mask covers at most 64 images.
     */
    public void loadLevelMasks() throws Exception {
        InputStream in = openOffsetStream("/addi.bin", 0);

        int numLevels = readByte(in);
        Controller.levelCount = (byte) numLevels;
        System.out.println("GamePlay.m_levelNum=" + Controller.levelCount);

        levelMasks = new long[numLevels];
        for (int l = 0; l < numLevels; l++) {
            int count = readByte(in);
            for (int j = 0; j < count; j++) {
                int animIdx = readByte(in);
                long bit = 1L << animations[animIdx].imageIndex;
                levelMasks[l] |= bit;
            }
        }

        closeResource(in);
    }
    
    public void loadAnimations() throws Exception {
        InputStream in = openOffsetStream("/anim.bin", 0);

        readSectionSize(0);
        // Each Animation reads its own record from the stream in sequence, so the stream must be
        // positioned exactly at the first record.
        int count = readInt16(in);
        animations = new Animation[count];

        for (int i = 0; i < count; i++) {
            animations[i] = new Animation();
            animations[i].load(in);
        }

        // The animation at index 10 is set as the default only if none is set yet, so a reload
        // keeps the earlier default. The file must therefore hold more than 10 animations.
        if (Player2.defaultAnimation == null) {
            Player2.defaultAnimation = animations[10];
        }

        closeResource(in);
    }
    
    public void loadMap(int mapIndex) throws Exception {
        InputStream in = openOffsetStream("/map.bin", mapIndex);
        readSectionSize(mapIndex);

        // The camera reads the map directly from the positioned stream.
        camera.loadMap(in);
        closeResource(in);
    }
    
    // loadStrings: reads string table section from str.bin
    // section=-1 reads image names, otherwise reads raw string entries
    public void loadStrings(int section) throws Exception {
        // The count is an unsigned byte, and each string is read with readUTF, which reads a
        // 2-byte length and then modified UTF-8 bytes.
        DataInputStream in = new DataInputStream(openOffsetStream("/str.bin", section));
        int numStrings = in.readUnsignedByte();

        if (section == -1) {
            imageNames = new String[numStrings];
            // imageCache is created with the same size as imageNames, so one index names an image
            // and its cached copy.
            imageCache = new Image[numStrings];
            for (int i = 0; i < numStrings; i++) {
                imageNames[i] = in.readUTF();
            }
        } else {
            strings = new String[numStrings];
            for (int i = 0; i < numStrings; i++) {
                strings[i] = in.readUTF();
            }
        }

        closeResource(in);
    }
    
    // loadScene: reads scene section from scn.bin
    public void loadScene(int sceneIndex) throws Exception {
        // While freshLevel is false (a level continuing a save), the sceneData already in memory is
        // re-indexed instead of being read again.
        if (Controller.freshLevel) {
            InputStream in = openOffsetStream("/scn.bin", sceneIndex);
            int sectionSize = readSectionSize(sceneIndex);
            sceneData = new byte[sectionSize];

            readFully(in, sceneData, 0, sceneData.length);
            closeResource(in);
        }

        int offset = 0;
        // Layout: a 2-byte object count, then for each object a 2-byte size and that many data
        // bytes. With a count of 2 and a first size of 10, the offsets are 2 and 14. Each offset
        // points at the size field, which is where record field positions such as +4 and +6 are
        // counted from.
        sceneObjectCount = readUShort(sceneData, 0);

        sceneOffsets = new int[sceneObjectCount];
        // -1 marks an object with no sprite bound. A byte is enough because pool indices run from
        // 0 to 74.
        spriteSlots = new byte[sceneObjectCount];
        for (int i = 0; i < sceneObjectCount; i++) {
            spriteSlots[i] = -1;
        }

        offset += 2;
        for (int i = 0; i < sceneObjectCount; i++) {
            sceneOffsets[i] = offset;

            int spriteDataSize = readUShort(sceneData, offset);
            offset += 2;
            offset += spriteDataSize;
        }
    }
    
    // ensureImageLoaded: load image from imageNames[index], cache in imageCache
    public static int ensureImageLoaded(int index) {
        // Returns the index so callers can use the call inline. A cached image is reused, and a
        // failed load leaves null so the next call tries again.
        if (imageCache[index] != null) {
            return index;
        }

        String resName = "/" + imageNames[index];
        // In format 1 the ".png" suffix is replaced by ".i". loadImage then sees no "png" ending
        // and rebuilds the image with loadPngImage.
        if (imageFormat == 1) {
            resName = resName.substring(0, resName.length() - 4) + imgExtName[imageFormat];
        }

        imageCache[index] = loadImage(resName);
        return index;
    }
    
    public static int getImageWidth(int index) {
        // The image must already be loaded, or getWidth is called on null and throws.
        return imageCache[index].getWidth();
    }
    
    public static void unloadImage(int index) {
        if (imageCache[index] != null) {
            imageCache[index] = null;
        }
    }
    
    public void unloadAllImages() {
        int length = imageCache.length;
        for (int i = 0; i < length; i++) {
            unloadImage(i);
        }
        // Clearing currentMask makes the next applyLevelMask load every image in its mask.
        currentMask = 0L;
    }
    
    // applyLevelMask: bitmask-based image load/unload/swap for level transitions
    public void applyLevelMask(int param) {
        long newMask = levelMasks[param];
        // unloadOnly holds images in the current mask but not the new one, and loadOnly holds
        // images in the new mask but not the current one. With current 0b0110 and new 0b0011,
        // unloadOnly is 0b0100 and loadOnly is 0b0001.
        long unloadOnly = (currentMask ^ newMask) & currentMask;
        long loadOnly = (currentMask ^ newMask) & newMask;

        // 1024 is bit 10, so image 10 is loaded for every level and never unloaded here.
        long alwaysNeeded = 1024L;
        unloadOnly &= ~alwaysNeeded;
        loadOnly |= alwaysNeeded;

        long bitIdx = 1L;
        levelGroup = Controller.getLevelGroup();
        boolean needSwap = false;

        for (int i = 0; i < 64; i++) {
            long bit = bitIdx << i;
            // Unloading is checked first, so an image leaving the mask is dropped even if it is a
            // persistent one. Persistent images in the new mask are always passed to
            // loadImageForLevelGroup, even when already cached, so their palette can follow the
            // level group.
            if ((unloadOnly & bit) != 0L) {
                unloadImage(i);
            } else if (isPersistentImage(i) && (newMask & bit) != 0L) {
                loadImageForLevelGroup(i);
                needSwap = true;
            } else if ((loadOnly & bit) != 0L) {
                ensureImageLoaded(i);
            }
        }

        // previousLevelGroup is updated only after a swap actually ran, so the next call can tell
        // whether the palette changed.
        if (needSwap) {
            previousLevelGroup = levelGroup;
        }

        // The new mask becomes the baseline for the next transition's difference.
        currentMask = newMask;
    }
    
    // loadImageForLevelGroup: level-group-dependent image loading for applyLevelMask
    private void loadImageForLevelGroup(int index) {
        // The reload is skipped when the level group is unchanged and the image is still cached.
        if (previousLevelGroup == levelGroup && imageCache[index] != null) {
            return;
        }
        // baseName drops the last four characters, so "/a.png" leads to "/a01.plt" or "/a02.plt".
        String resName = "/" + imageNames[index];
        String baseName = resName.substring(0, resName.length() - 4);

        // Groups 0 and 3 use the plain image, and groups 1 and 2 use palette-swapped copies. Any
        // other group value leaves the cache as it is.
        switch (levelGroup) {
            case 0:
            case 3:
                // Coming from level group 1 or 2, the cached entry holds a recoloured image. It
                // is dropped so that ensureImageLoaded reloads the plain one.
                if (previousLevelGroup != 0 && previousLevelGroup != 3) {
                    imageCache[index] = null;
                }
                ensureImageLoaded(index);
                break;
            case 1:
                imageCache[index] = loadPaletteImage(resName, baseName + "01.plt");
                break;
            case 2:
                imageCache[index] = loadPaletteImage(resName, baseName + "02.plt");
                break;
        }
    }
    
    public static boolean isPersistentImage(int index) {
        // Images 0, 1 and 5 are the only ones recoloured per level group.
        return index == 1 || index == 0 || index == 5;
    }
    
    // resetScene: resets all sprite state and level data
    public void resetScene() {
        // Drops the strings and scene records, unbinds every object and resets the pool. The image
        // cache is kept.
        strings = null;
        sceneData = null;
        if (spriteSlots != null) {
            for (int i = 0; i < spriteSlots.length; i++) {
                spriteSlots[i] = -1;
            }
        }
        resetSprites();
        activeSpriteCount = 0;
    }
    
    public static int randomRange(int min, int max) {
        // Both bounds are included: min 3 and max 5 give a remainder mod 3 plus 3, so 3 to 5.
        return Math.abs(random.nextInt()) % (max + 1 - min) + min;
    }
    
    public static int randomInt(int a) {
        // Gives a value from 0 to a-1.
        return Math.abs(random.nextInt()) % a;
    }
    
    /**
     * Takes integer degrees and returns the sine scaled by 1024, so sin(90) is 1024. Angles are
     * folded into the 0 to 90 table. 210 becomes 30 and gives -512, 120 becomes 60 and gives 887,
     * and -30 becomes 330, then 30, and gives -512.
     */
    public static int sin(int deg) {
        if (Math.abs(deg) > 360) {
            deg %= 360;
        }
        if (deg < 0) {
            deg += 360;
        }
        if (deg > 180) {
            deg -= 180;
            if (deg > 90) {
                deg = 180 - deg;
            }
            return -sineTable[deg];
        } else if (deg > 90) {
            deg = 180 - deg;
            return sineTable[deg];
        } else {
            return sineTable[deg];
        }
    }
    
    public static int cos(int deg) {
        // cos(0) is sin(90), which is 1024.
        return sin(90 - deg);
    }
    
    public static int mulSin(int a, int deg) {
        // The shift divides by 1024 and rounds toward negative infinity. mulSin(100, 30) is 100 *
        // 512 >> 10 = 50.
        return a * sin(deg) >> 10;
    }
    
    public static int mulCos(int a, int deg) {
        return a * cos(deg) >> 10;
    }
    
    /**
     * Reads 4 big-endian bytes into the shared readBuffer.
     */
    public static int readInt32(InputStream is) {
        try {
            for (int i = 0; i < 4; i++) {
                readBuffer[i] = (byte) is.read();
            }
            return readInt32At(readBuffer, 0);
        } catch (Exception e) {
            return -1;
        }
    }
    
    /**
     * Unsigned big-endian 16-bit value from 0 to 65535.
     */
    public static int readInt16(InputStream is) {
        try {
            for (int i = 0; i < 2; i++) {
                readBuffer[i] = (byte) is.read();
            }
            return readUShort(readBuffer, 0);
        } catch (Exception e) {
            return -1;
        }
    }
    
    public static int readByte(InputStream is) {
        try { return is.read(); } catch (Exception e) { return -1; }
    }
    
    public static int byteAt(byte[] buf, int idx) {
        if (idx < 0 || idx >= buf.length) {
            return -1;
        }
        // Returns the signed byte value from -128 to 127.
        return buf[idx];
    }
    
    public static int readFully(InputStream is, byte[] buf, int offset, int len) {
        try {
            for (int i = 0; i < len; i++) {
                buf[offset + i] = (byte) is.read();
            }
            return len;
        } catch (Exception e) {
            return -1;
        }
    }
    
    public static int skipBytes(InputStream is, int count) {
        try {
            for (int i = 0; i < count; i++) {
                is.read();
            }
            return -1;
        } catch (Exception e) {
            return -1;
        }
    }
    
    public static final int readUShort(byte[] buf, int offset) {
        int idx = offset;
        // Negative bytes get 256 added so they count as unsigned. Bytes 1 and -12 give 256 + 244 =
        // 500.
        int result = (buf[idx++] < 0 ? buf[idx - 1] + 256 : buf[idx - 1]) << 8;
        result += (buf[idx] < 0 ? buf[idx] + 256 : buf[idx]);
        return result;
    }
    
    /**
     * Big-endian. A top byte of 128 or more makes the result negative. Bytes 0, 0, 1, 44 give 300.
     */
    public static final int readInt32At(byte[] buf, int offset) {
        int result = 0;
        int idx = offset;
        for (int i = 0; i < 4; i++) {
            result <<= 8;
            result += (buf[idx] < 0 ? buf[idx] + 256 : buf[idx]);
            idx++;
        }
        return result;
    }

    public static boolean quitRequested = false;
    public static Font largeFont;
    public static Font smallFont;
    public static Font defaultFont;
    public static int smallFontHeight;
    public static int largeFontHeight;
    public static MainMIDlet midlet = null;
    public Thread thread;
    public Graphics g;
    public static boolean paused = false;
    public Controller gameState;
    /**
     * Written by the key callbacks, and copied into the snapshots and cleared by latchKeys during
     * paint.
     */
    private static int heldKeys = 0;
    private static int pressedKeys = 0;
    private static int releasedKeys = 0;
    public static int heldKeysSnapshot = 0;
    private static int pressedKeysSnapshot = 0;
    private static int releasedKeysSnapshot = 0;
    public static boolean inputEnabled = true;
    public Camera camera;
    /**
     * Indexed by imageFormat.
     */
    public static final String imgExtName[] = { ".png", ".i" };
    public static int imageFormat = 1;
    public byte paletteBytes[];
    public static int centerX;
    public static int centerY;
    /**
     * The first 16 bytes go before a packed body and the last 12 bytes after it.
     */
    public static final byte pngHeader[] = {
        -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 
        13, 73, 72, 68, 82, 0, 0, 0, 0, 
        73, 69, 78, 68, -82, 66, 96, -126
    };
    public static Image images[] = null;
    private boolean hidden;
    public int screenWidth;
    public int screenHeight;
    public static long frameStart;
    public static long frameTime;
    public static long frameSleep;
    public static Animation animations[] = null;
    /**
     * Parallel to imageNames. A null entry means the image is not loaded.
     */
    public static Image imageCache[] = null;
    /**
     * Entries 0 to activeSpriteCount-1 are the active sprites. The rest are idle, reset sprites.
     */
    public static Player2 spritePool[] = null;
    /**
     * Pool index bound to each scene object, or -1.
     */
    public static byte spriteSlots[] = null;
    public static byte activeSpriteCount = 0;
    public static byte sceneData[] = null;
    /**
     * Start of each object's record in sceneData, at its 2-byte size field.
     */
    public static int sceneOffsets[] = null;
    public static int sceneObjectCount;
    public static String imageNames[] = null;
    public static String strings[];
    public static long levelMasks[];
    /**
     * Bits of the images applyLevelMask loaded for the current level.
     */
    public static long currentMask = 0L;
    public static int counter = 0;
    /**
     * Scratch values written by isSpriteVisible on each call.
     */
    public int cullLeft;
    public int cullRight;
    public int cullBottom;
    public int cullTop;
    public int objectX;
    public int objectY;
    public int cullRange;
    public byte buf[];
    /**
     * Indexed by sprite type. Lower values are drawn earlier, so behind.
     */
    public static final int typeOrder[] = {
        7, 6, 5, 4, -6, 2, 50, 8, -5, 3, 
        13, 14, 15, 16, 10, 9, 17, 18, 19, 20, 
        21, 22, 1, 0
    };
    public static int drawOrder[] = new int[75];
    public int sortCurrent;
    public int sortPrevious;
    public int sortTempData;
    /**
     * Set by openOffsetStream and cleared by closeResource.
     */
    private static byte offsetTable[];
    private static int offsetCount = 0;
    public long timeBonus;
    /**
     * Starts at -1 so the first comparison differs from any level group.
     */
    public int previousLevelGroup;
    public int levelGroup;
    private static Random random = new Random();
    public static byte levelFlag = 1;
    public static byte stateFlag = 1;
    /**
     * Holds 91 entries for 0 to 90 degrees, scaled so 90 degrees is 1024.
     */
    public static final short sineTable[] = {
        0, 18, 36, 54, 71, 89, 107, 125, 143, 160, 
        178, 195, 213, 230, 248, 265, 282, 299, 316, 333, 
        350, 367, 384, 400, 416, 433, 449, 465, 481, 496, 
        512, 527, 543, 558, 573, 587, 602, 616, 630, 644, 
        658, 672, 685, 698, 711, 724, 737, 749, 761, 773, 
        784, 796, 807, 818, 828, 839, 849, 859, 868, 878, 
        887, 896, 904, 912, 920, 928, 935, 943, 949, 956, 
        962, 968, 974, 979, 984, 989, 994, 998, 1002, 1005, 
        1008, 1011, 1014, 1016, 1018, 1020, 1022, 1023, 1023, 1024, 
        1024
    };
    /**
     * Shared scratch for readInt32 and readInt16.
     */
    private static byte readBuffer[] = new byte[4];

}
