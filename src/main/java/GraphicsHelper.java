/*
 * Drawing helpers for a 240 by 320 screen: image regions with flips and rotations through the
 * Nokia DirectGraphics extension, a bouncing number, outlined text, a grid-of-squares transition,
 * and text from loaded strings. Several methods reset the clip to the full screen first, because
 * region drawing leaves a narrow clip on the shared Graphics. The transition runs on effectMode:
 * nextWaveMode steps it from 1 to 2 to 0, and after entering mode 1 the squares grow over the
 * screen, then in mode 2 they shrink away. Each wave calls nextWaveMode itself when it finishes.
 * loadStrings fills the table behind getString, and splitSectors divides text into the pieces that
 * drawSector draws.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GraphicsHelper
{
    /**
     * Scratch values from the last drawTransformedImage call: the clip size and the region's
     * offset inside the transformed image.
     */
    public static int	clipWidth;
    public static int	clipHeight;
    public static int	offsetX;
    public static int	offsetY;
    public static int	defaultCols;
    public static int	defaultRows;
    /**
     * Square size in pixels for each column or row of the transition grid; a negative size is not
     * drawn.
     */
    public static int	waveOffsets[];
    /**
     * Picks the sweep. Modes 0 and 1 lay squares out by column, and 2 and 4 by row. Modes 0 and 4
     * start the wave at index 0, while 1 and 2 start it at the last index. Mode 3 draws nothing.
     */
    public static byte	waveMode;
    public static byte	effectMode;
    public static int	columnCount;
    public static int	rowCount;
    /**
     * Amount drawRowWave subtracts from a square on each update.
     */
    public static short	waveStep;
    public static final byte spriteFlags[];
    /**
     * Height profile of one bounce in drawNumber, at 4 pixels per step.
     */
    public static final byte bobOffsets[];
    /**
     * Start and length of each piece of textSource, filled by splitSectors; 300 entries at most.
     */
    public static short sectorStarts[];
    public static short sectorLengths[];
    public static String textSource;
    public static int sectorCount;
    public static String normalStrings[];
    private static final char wrapDelimiters[];

    public GraphicsHelper()
    {
    }

    /**
     * Packs flips and rotation into the codes that drawTransformedImage switches on: 0 none, 1
     * horizontal flip, 2 vertical flip, 3 both, and 8, 32, 64 and 16 for those same four with
     * rotate set.
     */
    public static int transformCode(boolean horizontalFlip, boolean verticalFlip, boolean rotate)
    {
        if(!horizontalFlip && !verticalFlip)
        {
            return rotate ? 8 : 0;
        }
        if(horizontalFlip && !verticalFlip)
        {
            return rotate ? 32 : 1;
        }
        if(!horizontalFlip && verticalFlip)
        {
            return rotate ? 64 : 2;
        }
        return rotate ? 16 : 3;
    }

    /**
     * A negative width or height draws nothing.
     */
    public static void drawImageIfVisible(int x, int y, int width, int height, int srcX, int srcY, Image image, Graphics g, int transformCode)
    {
        if(width >= 0 && height >= 0)
        {
            drawTransformedImage(x, y, width, height, srcX, srcY, image, g, transformCode);
        }
    }

    /**
     * Draws the width x height region at (srcX, srcY) of image at (x, y). DirectGraphics
     * transforms the whole image, so the region's offset is remapped into the transformed image
     * and the clip cuts out the region. For example, with a horizontal flip, an image 100 wide and
     * a region at x 10 of width 20, the region starts at 100 - 10 - 20 = 70.
     */
    public static void drawTransformedImage(int x, int y, int width, int height, int srcX, int srcY, Image image, Graphics g, int transformCode)
    {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        clipWidth = width;
        clipHeight = height;
        offsetX = srcX;
        offsetY = srcY;
        // Each listed code is replaced by DirectGraphics flags; an unlisted code keeps its value,
        // and it is drawn plainly only when it is 0.
        switch(transformCode)
        {
        case 1:
            transformCode = DirectGraphics.FLIP_HORIZONTAL;
            offsetX = image.getWidth() - srcX - width;
            break;

        case 2:
            transformCode = DirectGraphics.FLIP_VERTICAL;
            offsetY = image.getHeight() - srcY - height;
            break;

        case 3:
        case 4:
            transformCode = DirectGraphics.ROTATE_180;
            offsetX = image.getWidth() - srcX - width;
            offsetY = image.getHeight() - srcY - height;
            break;

        // Rotated cases swap the clip width and height, because the region ends up height wide and
        // width tall.
        case 8:
            clipWidth = height;
            clipHeight = width;
            transformCode = DirectGraphics.ROTATE_270;
            offsetX = image.getHeight() - srcY - height;
            offsetY = srcX;
            break;

        case 9:
        case 64:
            offsetX = image.getHeight() - srcY - height;
            offsetY = image.getWidth() - srcX - width;
            clipWidth = height;
            clipHeight = width;
            transformCode = DirectGraphics.FLIP_VERTICAL | DirectGraphics.ROTATE_270;
            break;

        case 16:
            clipWidth = height;
            clipHeight = width;
            transformCode = DirectGraphics.ROTATE_90;
            offsetX = srcY;
            offsetY = image.getWidth() - srcX - width;
            break;

        case 17:
        case 32:
            clipWidth = height;
            clipHeight = width;
            offsetX = srcY;
            offsetY = srcX;
            transformCode = DirectGraphics.FLIP_VERTICAL | DirectGraphics.ROTATE_90;
            break;
        }
        // The clip cuts out the region at (x, y), while the whole transformed image is placed so
        // that the region lands there; anchor 20 is TOP | LEFT.
        g.setClip(x, y, clipWidth, clipHeight);
        if(transformCode == 0)
        {
            g.drawImage(image, x - offsetX, y - offsetY, 20);
        } else
        {
            dg.drawImage(image, x - offsetX, y - offsetY, 20, transformCode);
        }
    }

    /**
     * Resets the clip first, so an earlier narrow clip cannot limit the fill.
     */
    public static void clearScreen(Graphics g, int color)
    {
        g.setClip(0, 0, 240, 320);
        g.setColor(color);
        g.fillRect(0, 0, 240, 320);
    }

    /**
     * Shifts the image so its point (srcX, srcY) lands on (clipX, clipY), and clips to the region.
     * Example: the region at (32, 0) drawn at (100, 50) places the image at (68, 50).
     */
    public static void drawImageRegion(int clipX, int clipY, int clipWidth, int clipHeight, int srcX, int srcY, Image image, Graphics g)
    {
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        g.drawImage(image, clipX - srcX, clipY - srcY, 20);
    }

    public static void drawImageAt(Image image, int x, int y, int anchor, Graphics g)
    {
        g.setClip(0, 0, 240, 320);
        g.drawImage(image, x, y, anchor);
    }

    public static void setDefaultGrid()
    {
        defaultCols = 9;
        defaultRows = 11;
    }

    /**
     * Cycles effectMode through 0, 1, 2 and back to 0, and resets the squares for the new mode;
     * drawWave draws nothing in mode 0.
     */
    public static void nextWaveMode()
    {
        effectMode = (byte)((effectMode + 1) % 3);
        resetWaveOffsets();
    }

    public static void drawWave(Graphics g, boolean updateOffsets)
    {
        if(effectMode == 2)
        {
            drawColumnWave(g, updateOffsets);
        } else
        if(effectMode == 1)
        {
            drawRowWave(g, updateOffsets);
        }
    }

    /**
     * In mode 2 every square starts full size at 32 with waveStep 8. Other modes start the squares
     * at 0 with waveStep -8, which drawRowWave turns into growth. Only the first columnCount
     * entries are set.
     */
    public static void resetWaveOffsets()
    {
        int offset = 0;
        if(effectMode == 2)
        {
            offset = 32;
            waveStep = 8;
        } else
        {
            offset = 0;
            waveStep = -8;
        }
        for(int i = 0; i < columnCount; i++)
        {
            waveOffsets[i] = offset;
        }

    }

    /**
     * Draws one square per 32-pixel cell, with each index being a column (waveMode 0 or 1) or a
     * row (2 or 4), and optionally moves the wave. Sizes drop by a fixed 8 per update, and the
     * mode changes once the far end falls below 0.
     */
    private static void drawColumnWave(Graphics g, boolean updateOffsets)
    {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        switch(waveMode)
        {
        case 1:
        case 0:
            for(int i = 0; i < columnCount; i++)
            {
                if(waveOffsets[i] >= 0)
                {
                    // A square of size s starts s / 2 + 4 before the cell centre. Example: s 32 at
                    // index 0 gives left 16 - 20 = -4, spanning -4 to 28.
                    int left = 16 + i * 32 - (waveOffsets[i] / 2 + 4);
                    for(int j = 0; j < rowCount; j++)
                    {
                        int top = 16 + j * 32 - (waveOffsets[i] / 2 + 4);
                        g.fillRect(left, top, waveOffsets[i], waveOffsets[i]);
                    }

                }
            }

            break;

        case 2:
        case 4:
            for(int i = 0; i < columnCount; i++)
            {
                if(waveOffsets[i] >= 0)
                {
                    int top = 16 + i * 32 - (waveOffsets[i] / 2 + 4);
                    for(int j = 0; j < rowCount; j++)
                    {
                        int left = 16 + j * 32 - (waveOffsets[i] / 2 + 4);
                        g.fillRect(left, top, waveOffsets[i], waveOffsets[i]);
                    }

                }
            }

            break;

        case 3:
        default:
            break;
        }
        if(updateOffsets)
        {
            if(waveMode == 4 || waveMode == 0)
            {
                // The starting index shrinks on its own; every other index shrinks only while its
                // neighbour toward the start is below 32, so the wave moves along one index per
                // update.
                if(waveOffsets[0] > 0)
                {
                    waveOffsets[0] -= 8;
                }
            } else
            if(waveOffsets[columnCount - 1] > 0)
            {
                waveOffsets[columnCount - 1] -= 8;
            }
            switch(waveMode)
            {
            case 0:
            case 4:
                // The loop runs from the far end, so each neighbour is read before it changes in
                // this update, except index 0, changed above. Example from all 32: the first
                // update gives 24, 24, 32 and the second 16, 16, 24, 32.
                for(int i = columnCount - 1; i > 0; i--)
                {
                    if(waveOffsets[i - 1] < 32)
                    {
                        waveOffsets[i] -= 8;
                    }
                }

                if(waveOffsets[columnCount - 1] < 0)
                {
                    nextWaveMode();
                }
                break;

            case 1:
            case 2:
                // The same wave run from the last index toward index 0; the ascending loop
                // likewise reads each neighbour before it changes.
                for(int i = 0; i < columnCount - 1; i++)
                {
                    if(waveOffsets[i + 1] < 32)
                    {
                        waveOffsets[i] -= 8;
                    }
                }

                if(waveOffsets[0] < 0)
                {
                    nextWaveMode();
                }
                break;
            }
        }
    }

    /**
     * Draws the squares just as drawColumnWave does, but moves the wave by subtracting waveStep.
     * With waveStep -8 the starting square grows by 8 until it reaches 32, each other square grows
     * once its neighbour toward the start is above 0, and the mode changes once the far end passes
     * 32.
     */
    private static void drawRowWave(Graphics g, boolean updateOffsets)
    {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        switch(waveMode)
        {
        case 1:
        case 0:
            for(int i = 0; i < columnCount; i++)
            {
                if(waveOffsets[i] >= 0)
                {
                    int left = 16 + i * 32 - (waveOffsets[i] / 2 + 4);
                    for(int j = 0; j < rowCount; j++)
                    {
                        int top = 16 + j * 32 - (waveOffsets[i] / 2 + 4);
                        g.fillRect(left, top, waveOffsets[i], waveOffsets[i]);
                    }

                }
            }

            break;

        case 2:
        case 4:
            for(int i = 0; i < columnCount; i++)
            {
                if(waveOffsets[i] >= 0)
                {
                    int top = 16 + i * 32 - (waveOffsets[i] / 2 + 4);
                    for(int j = 0; j < rowCount; j++)
                    {
                        int left = 16 + j * 32 - (waveOffsets[i] / 2 + 4);
                        g.fillRect(left, top, waveOffsets[i], waveOffsets[i]);
                    }

                }
            }

            break;

        case 3:
        default:
            break;
        }
        if(updateOffsets)
        {
            if(waveMode == 4 || waveMode == 0)
            {
                if(waveOffsets[0] < 32)
                {
                    waveOffsets[0] -= waveStep;
                }
            } else
            if(waveOffsets[columnCount - 1] < 32)
            {
                waveOffsets[columnCount - 1] -= waveStep;
            }
            switch(waveMode)
            {
            case 0:
            case 4:
                for(int i = columnCount - 1; i > 0; i--)
                {
                    if(waveOffsets[i - 1] > 0)
                    {
                        waveOffsets[i] -= waveStep;
                    }
                }

                if(waveOffsets[columnCount - 1] > 32)
                {
                    nextWaveMode();
                }
                break;

            case 1:
            case 2:
                for(int i = 0; i < columnCount - 1; i++)
                {
                    if(waveOffsets[i + 1] > 0)
                    {
                        waveOffsets[i] -= waveStep;
                    }
                }

                if(waveOffsets[0] > 32)
                {
                    nextWaveMode();
                }
                break;
            }
        }
    }

    /**
     * Digit d is taken from x = d * digitWidth of a glyph strip, and glyphs are spaced
     * digitWidth + digitGap apart. Nothing is drawn after frame 25, and after frame 16 only odd
     * frames draw, so the number blinks. Digit k starts bouncing k frames later. For example, at
     * frame 3 the first digit is lifted 3 * 4 + 3 = 15 px and the second 2 * 4 + 3 = 11 px.
     */
    public static void drawNumber(int value, int frame, int posX, int posY, int digitWidth, int digitGap, int prefixGlyph, Image image, Graphics graphics)
    {
        if(frame > 25)
        {
            return;
        }
        if(frame > bobOffsets.length + 8 && frame % 2 == 0)
        {
            return;
        }
        String strNumber = String.valueOf(value);
        int textLength = strNumber.length();
        int glyphHeight = image.getHeight();
        // bobOffset adds a steady lift equal to the frame, capped at the profile length of 8.
        int bobOffset = frame < bobOffsets.length ? frame : bobOffsets.length;
        int digitShift = 0;
        // A prefixGlyph above 9 puts that glyph in front of the digits and shifts them one slot
        // right.
        if(prefixGlyph > 9)
        {
            textLength++;
            digitShift = 1;
        }
        for(int k = 0; k < textLength; k++)
        {
            int bounceStep = frame - k;
            if(bounceStep < 1)
            {
                continue;
            }
            // Clamped to the last profile step, so a settled digit rests 1 * 4 + 8 = 12 px above
            // posY.
            bounceStep = bounceStep <= bobOffsets.length - 1 ? bounceStep : bobOffsets.length - 1;
            if(k == 0 && prefixGlyph > 9)
            {
                drawImageRegion(posX, posY - (bobOffsets[bounceStep] << 2) - bobOffset, digitWidth, glyphHeight, digitWidth * prefixGlyph, 0, image, graphics);
                continue;
            }
            int num = strNumber.charAt(k - digitShift) - '0';
            drawImageRegion(posX + k * (digitWidth + digitGap), posY - (bobOffsets[bounceStep] << 2) - bobOffset, digitWidth, glyphHeight, digitWidth * num, 0, image, graphics);
        }

    }

    public static void drawText(String text, Graphics g, int posX, int posY, int color, int anchor)
    {
        g.setColor(color);
        g.setFont(GameView.smallFont);
        g.drawString(text, posX, posY, anchor);
    }

    /**
     * Draws the outline colour one pixel down-right and one pixel up-left, then the main colour on
     * top, so the outline shows around the text. A negative outlineColor draws the text alone.
     */
    public static void drawOutlinedText(String text, Graphics g, int posX, int posY, int color, int outlineColor, int anchor)
    {
        g.setClip(0, 0, 240, 320);
        g.setFont(GameView.smallFont);
        if(outlineColor >= 0)
        {
            g.setColor(outlineColor);
            g.drawString(text, posX + 1, posY + 1, anchor);
            g.drawString(text, posX - 1, posY - 1, anchor);
        }
        g.setColor(color);
        g.drawString(text, posX, posY, anchor);
    }

    /**
     * Resource layout: a short count followed by that many UTF strings. On a read error part way
     * through, a stack trace is printed and the entries not yet read stay null.
     */
    public static void loadStrings(String path)
    {
        DataInputStream dis = null;
        try
        {
            dis = new DataInputStream(path.getClass().getResourceAsStream(path));
            short stringCount = dis.readShort();
            normalStrings = new String[stringCount];
            for(int i = 0; i < stringCount; i++)
            {
                normalStrings[i] = dis.readUTF();
            }

        }
        catch(Exception exception)
        {
            System.out.println("loadNormalString error!!!");
            exception.printStackTrace();
        }
        finally
        {
            try
            {
                dis.close();
            }
            catch(Exception e) { }
        }
    }

    /**
     * Id 99 returns a fixed text before any table check. Before loadStrings it returns a single
     * space, and an id outside the table is logged and returns the text null.
     */
    public static String getString(int strID)
    {
        if(strID == 99)
        {
            return "\u6E38\u620F\u54A8\u8D39";
        }
        if(normalStrings == null)
        {
            return " ";
        }
        if(strID < 0 || strID >= normalStrings.length)
        {
            GameView.logError("m_txtData ID \u8D8A\u754C! strID: " + strID);
            return "null";
        }
        // Ids 61 to 66 join string 74 with string 75 when the item is purchased, or with that
        // item's price text otherwise. 61 and 64 use item 0, 62 and 65 item 1, and 63 and 66 item
        // 2.
        switch(strID)
        {
        case 64:
        case 61:
            return (new StringBuffer()).append(getString(74)).append(Game.isPurchased(0) ? getString(75) : Game.priceTexts[0]).toString();

        case 65:
        case 62:
            return (new StringBuffer()).append(getString(74)).append(Game.isPurchased(1) ? getString(75) : Game.priceTexts[1]).toString();

        case 66:
        case 63:
            return (new StringBuffer()).append(getString(74)).append(Game.isPurchased(2) ? getString(75) : Game.priceTexts[2]).toString();
        }
        return normalStrings[strID];
    }

    /**
     * An id outside 0 to sectorCount - 1 is logged and nothing is drawn; sectors index into
     * textSource as it was last split.
     */
    public static void drawSector(int sectorID, Graphics graphics, int posX, int posY, int color, int anchor)
    {
        if(sectorID < 0 || sectorID >= sectorCount)
        {
            GameView.logError("drawSectorString() sectorID: " + sectorID + " ,sectorNum: " + sectorCount);
            return;
        } else
        {
            graphics.setFont(GameView.smallFont);
            graphics.setColor(color);
            graphics.drawSubstring(textSource, sectorStarts[sectorID], sectorLengths[sectorID], posX, posY, anchor);
            return;
        }
    }

    /**
     * Stacks every sector downward, lineHeight apart.
     */
    public static void drawAllSectors(Graphics g, int posX, int posY, int lineHeight, int color, int anchor)
    {
        for(int i = 0; i < sectorCount; i++)
        {
            drawSector(i, g, posX, posY, color, anchor);
            posY += lineHeight;
        }

    }

    // Breaks text into sectors narrower than xSize, recording each sector's start and length.
    public static final void splitSectors(String text, Font font, int xSize)
    {
        // sectorCount restarts at 0 on each call; null text leaves no sectors and keeps the
        // previous textSource.
        sectorCount = 0;
        if(text == null)
        {
            return;
        }
        textSource = text;
        int length = text.length();
        int cursor = 0;
        do
        {
            if(cursor >= length)
            {
                break;
            }
            int lineWidth = xSize;
            int breaksFound = 0;
            int lineStart = cursor;
            int lineEnd = length;
            while(cursor < length)
            {
                int breakPos = length;
                for(int i = cursor; i < length; i++)
                {
                    int c = 0;
                    while(c < wrapDelimiters.length && text.charAt(i) != wrapDelimiters[c])
                    {
                        c++;
                    }
                    if(c < wrapDelimiters.length)
                    {
                        breakPos = i;
                        if(text.charAt(breakPos) == '-')
                        {
                            breakPos++;
                        }
                        break;
                    }
                }

                // A word that still fits extends the sector. lineEnd is set before the spaces
                // after it are skipped, so stored lengths leave out trailing spaces. A newline
                // right at the break ends the sector.
                if(font.substringWidth(text, lineStart, breakPos - lineStart) < lineWidth)
                {
                    lineEnd = breakPos;
                    cursor = breakPos;
                    breaksFound++;
                    if(lineEnd < length && text.charAt(lineEnd) == '\n')
                    {
                        break;
                    }
                    for(; cursor < length; cursor++)
                    {
                        int c = 0;
                        while(c < wrapDelimiters.length && text.charAt(cursor) != wrapDelimiters[c])
                        {
                            c++;
                        }
                        if(c < wrapDelimiters.length && text.charAt(cursor) != '-' && text.charAt(cursor) != '\n')
                        {
                            continue;
                        }
                        break;
                    }

                    continue;
                }
                // A first word wider than xSize is cut by characters. Example: at 8 px per
                // character and xSize 30, three characters are 24 wide and four are 32, so the
                // sector holds three.
                if(breaksFound == 0)
                {
                    for(lineEnd = lineStart; font.substringWidth(text, lineStart, lineEnd - lineStart + 1) < lineWidth; lineEnd++)
                    {
                    }

                    cursor = lineEnd;
                    breaksFound++;
                }
                // A word that does not fit after earlier ones starts the next sector.
                break;
            }
            sectorStarts[sectorCount] = (short)lineStart;
            sectorLengths[sectorCount] = (short)(lineEnd - lineStart);
            sectorCount++;
            // A newline that ended the sector is consumed, so it does not open the next one.
            if(cursor < length && text.charAt(cursor) == '\n')
            {
                cursor++;
            }
            try
			{
				// Pauses 5 ms after each sector.
				Thread.sleep(5L);
			}
			catch(InterruptedException e)
			{}
        } while(true);
    }

    static 
    {
        clipWidth = 0;
        clipHeight = 0;
        offsetX = 0;
        offsetY = 0;
        defaultCols = 0;
        defaultRows = 0;
        waveOffsets = new int[defaultRows <= defaultCols ? defaultCols : defaultRows];
        waveMode = 0;
        effectMode = 0;
        columnCount = 0;
        rowCount = 0;
        waveStep = 0;
        spriteFlags = (new byte[] {
            0, 1, 2, 4
        });
        bobOffsets = (new byte[] {
            0, 1, 2, 3, 4, 3, 2, 1
        });
        sectorStarts = new short[300];
        sectorLengths = new short[300];
        sectorCount = 0;
        wrapDelimiters = (new char[] {
            '\n', ' ', '-'
        });
    }

}
