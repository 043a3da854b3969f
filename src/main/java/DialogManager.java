/*
 * Plays scripted dialog held in static state. loadDialog reads every event's lines from a resource
 * into flat arrays, and selectEvent starts an event by handing its first line to showLine, which
 * wraps the line into rows. paintLines then reveals those rows a page at a time, and stepScroll
 * moves on. Calls must follow that order: load, select, then repeated paint and step. lineOffsets
 * holds the start character of each wrapped row followed by the text length as an end marker, and
 * when an event runs out, control passes to Controller.advanceDialog.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class DialogManager
{
	public static final int visibleLineCount;
    static 
    {
        visibleLineCount = Controller.dialogLineCount;
        eventCount = 0;
        eventStarts = null;
        talkerIds = null;
        lines = null;
        lineTexts = new Vector();
        talkerIdList = new Vector();
        eventStart = 0;
        eventEnd = 0;
        currentIndex = 0;
        selectedEvent = 0;
        currentLine = 0;
        lastLineIndex = 0;
        // Holds at most 150 entries, counting the end marker that showLine writes after the last
        // row start.
        lineOffsets = new short[150];
        scrollOffset = 0;
        linesPerPage = 3;
        lineHeight = 20;
        textWidth = 60;
        autoAdvance = false;
        scrollStep = 0;
        // Characters where a row may break: a newline forces a break, spaces after a break are
        // skipped, and a hyphen stays at the end of the row before it.
        wrapChars = (new char[] {
            '\n', ' ', '-'
        });
    }

    public static int eventCount;
    public static short eventStarts[];
    public static byte talkerIds[];
    /**
     * Every line of every event in file order; talkerIds runs in parallel to it.
     */
    public static String lines[];
    public static Vector lineTexts;
    public static Vector talkerIdList;
    public static int eventStart;
    public static int eventEnd;
    public static int currentIndex;
    public static int selectedEvent;
    public static int currentLine;
    public static int lastLineIndex;
    public static short lineOffsets[];
    public static int scrollOffset;
    public static int linesPerPage;
    public static int lineHeight;
    public static int textWidth;
    public static boolean autoAdvance;
    public static int scrollStep;
    private static final char wrapChars[];

    public DialogManager()
    {
    }

    public static void setTextLayout(int i, boolean auto)
    {
        textWidth = i;
        autoAdvance = auto;
    }

    public static void selectEvent(int i)
    {
        if(lines == null || talkerIds == null)
        {
            System.out.println("\u65E0\u5BF9\u8BDD\u8D44\u6E90!!!");
            return;
        }
        if(i < 0 || i >= eventCount)
        {
            System.out.println("\u5BF9\u8BDD\u4E8B\u4EF6ID\u8D8A\u754C!!!");
            return;
        } else
        {
            selectedEvent = i;
            eventStart = eventStarts[i];
            currentIndex = eventStart;
            eventEnd = eventStarts[i + 1] - 1;
            showLine(eventStart);
            return;
        }
    }

    /**
     * Turns to the next page of rows. For a typed-out line the reveal restarts at zero; otherwise
     * scrollOffset keeps the full length and the page shows whole. scrollStep becomes the page's
     * character count, with its end clamped to the end marker, and a page starting past the last
     * row moves on to the next dialog line.
     */
    public static void advanceLines()
    {
        currentLine += linesPerPage;
        if(autoAdvance)
        {
            scrollOffset = 0;
        }
        scrollStep = lineOffsets[Math.min(currentLine + linesPerPage, lastLineIndex + 1)] - lineOffsets[currentLine];
        if(currentLine > lastLineIndex)
        {
            nextLine();
        }
    }

    /**
     * Past the end of the event, the dialog is closed through Controller.advanceDialog.
     */
    public static void nextLine()
    {
        currentIndex++;
        if(currentIndex > eventEnd)
        {
            Controller.advanceDialog();
            return;
        } else
        {
            showLine(currentIndex);
            return;
        }
    }

    /**
     * Wraps line i into rows and prepares its reveal. Talker id 99 marks a line shown whole:
     * scrollOffset starts at the text length, so every row is complete at once, while other
     * talkers type out from zero.
     */
    public static void showLine(int i)
    {
        if(i < eventStart || i > eventEnd)
        {
            System.out.println("talkerID \u8D8A\u754C!!!");
            return;
        }
        setTextLayout(Controller.dialogTextWidth, talkerIds[i] != 99);
        autoAdvance = talkerIds[i] != 99;
        currentLine = 0;
        wrapText(lines[i], GameView.smallFont, textWidth);
        // wrapText leaves lastLineIndex at the row count, so the text length lands just after the
        // last row start as an end marker, and lastLineIndex then drops to the last row. Example:
        // row starts 0, 10 and 22 in a 30-character line give lineOffsets 0, 10, 22, 30 and
        // lastLineIndex 2.
        lineOffsets[lastLineIndex] = (short)lines[i].length();
        lastLineIndex--;
        if(autoAdvance)
        {
            scrollOffset = 0;
        } else
        {
            scrollOffset = lineOffsets[lastLineIndex + 1];
        }
        // With three rows per page and the example above, scrollStep is lineOffsets[min(3, 3)] -
        // lineOffsets[0] = 30, the characters on the first page.
        scrollStep = lineOffsets[Math.min(currentLine + linesPerPage, lastLineIndex + 1)] - lineOffsets[currentLine];
    }

    /**
     * While the page is still typing, a call completes it; once the page is complete, a call turns
     * to the next page.
     */
    public static void stepScroll()
    {
        if(scrollOffset < scrollStep)
        {
            scrollOffset = scrollStep;
        } else
        {
            advanceLines();
        }
    }

    public static int getCurrentTalker()
    {
        return talkerIds[currentIndex];
    }

    /**
     * Draws up to linesPerPage rows from y downward, showing scrollOffset characters counted from
     * the page start. It then adds one to scrollOffset, so each call reveals one more character.
     */
    public static void paintLines(Graphics g, int x, int y, int anchor)
    {
        g.setClip(0, 0, 240, 320);
        g.setFont(GameView.smallFont);
        for(int index = 0; index < linesPerPage; index++)
        {
            int lineIndex = currentLine + index;
            if(lineIndex <= lastLineIndex)
            {
                // The revealed end is clamped into the row's own span. Example: page start 0,
                // scrollOffset 15 and rows 0-10 and 10-22 draw all of the first row and characters
                // 10 to 14 of the second.
                int end = lineOffsets[currentLine] + scrollOffset;
                if(end > lineOffsets[lineIndex + 1])
                {
                    end = lineOffsets[lineIndex + 1];
                } else
                if(end < lineOffsets[lineIndex])
                {
                    end = lineOffsets[lineIndex];
                }
                // A row not yet reached clamps to its start and is not drawn, though y still
                // advances past it.
                if(end > lineOffsets[lineIndex])
                {
                    GraphicsHelper.drawOutlinedText(
                        lines[currentIndex].substring(lineOffsets[lineIndex], end),
                        g, x, y, 0xffffff, 0x270301, anchor);
                }
                y += lineHeight;
            }
        }
        scrollOffset++;
    }

    /**
     * Resource layout: a short event count, then for each event a short line count followed by
     * that many UTF strings, each starting with a two-digit talker id and then the text. Entries
     * are gathered in the vectors first and copied into arrays only after all reading, so after a
     * read error lines and talkerIds stay null and selectEvent refuses to start.
     */
    public static void loadDialog(String path)
    {
        // Clears everything first, so a second load does not append to the first.
        clearDialog();
        DataInputStream dis = null;
        try
        {
            dis = new DataInputStream(path.getClass().getResourceAsStream(path));
            eventCount = dis.readShort();
            System.out.println("dialogEventNum: " + eventCount);
            eventStarts = new short[eventCount + 1];
            int totalTalkers = 0;
            int offset = 0;
            for(int i = 0; i < eventCount; i++)
            {
                short talkerCount = dis.readShort();
                totalTalkers += talkerCount;
                eventStarts[i] = (short)offset;
                offset += talkerCount;
                for(int j = 0; j < talkerCount; j++)
                {
                    String text = dis.readUTF();
                    // Byte.parseByte throws on a prefix that is not a number, which ends loading
                    // through the catch below.
                    byte talkerID = Byte.parseByte(text.substring(0, 2));
                    talkerIdList.addElement(new Byte(talkerID));
                    String line = text.substring(2, text.length());
                    lineTexts.addElement(line);
                }

            }

            int totalLines = lineTexts.size();
            System.out.println("talkerNum: " + totalLines);
            // Extra last entry holding the total, so event i spans eventStarts[i] to eventStarts[i
            // + 1] - 1.
            eventStarts[eventCount] = (short)totalLines;
            lines = new String[totalLines];
            talkerIds = new byte[totalLines];
            lineTexts.copyInto(lines);
            for(int i = 0; i < totalLines; i++)
            {
                talkerIds[i] = ((Byte)talkerIdList.elementAt(i)).byteValue();
            }

        }
        catch(Exception exception)
        {
            System.out.println("loadDialog error!!!");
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

    public static void clearDialog()
    {
        lines = null;
        talkerIds = null;
        eventStarts = null;
        lineTexts.removeAllElements();
        talkerIdList.removeAllElements();
        System.gc();
    }

    // Breaks text into lines narrower than maxWidth and records each line's start offset.
    public static final void wrapText(String text, Font font, int maxWidth)
    {
        // lastLineIndex counts rows as they are recorded; null text or a width of zero or less
        // leaves none.
        lastLineIndex = 0;
        if(text == null || maxWidth <= 0)
        {
            return;
        }
        int length = text.length();
        int pos = 0;
        do
        {
            if(pos >= length)
            {
                break;
            }
            // k counts the words already fitted on the current row.
            int k = 0;
            int lineStart = pos;
            int tailPos = length;
            while (pos < length)
            {
                // With no break left, the rest of the text counts as one word; a hyphen is kept on
                // the row by breaking after it.
                int breakPos = length;
            findBreak:
                {
                    for (int pos2 = pos; pos2 < length; pos2++)
                    {
                        int matchIdx = 0;
                        while (matchIdx < wrapChars.length && text.charAt(pos2) != wrapChars[matchIdx])
                        {
                            matchIdx++;
                        }
                        if (matchIdx < wrapChars.length)
                        {
                            breakPos = pos2;
                            if (text.charAt(breakPos) == '-')
                            {
                                breakPos++;
                            }
                            break findBreak;
                        }
                    }
                }
                // If the row up to the break fits, it grows to the break. Spaces after it are
                // skipped until a newline, a hyphen or another character, and the search goes on
                // from there, but a newline right at the break ends the row.
                if (font.substringWidth(text, lineStart, breakPos - lineStart) < maxWidth)
                {
                    tailPos = breakPos;
                    pos = breakPos;
                    k++;
                    if (tailPos >= length || text.charAt(tailPos) != '\n')
                    {
                        while (pos < length)
                        {
                            int skipIdx = 0;
                            while (skipIdx < wrapChars.length && text.charAt(pos) != wrapChars[skipIdx])
                            {
                                skipIdx++;
                            }
                            if (skipIdx < wrapChars.length && text.charAt(pos) != '-' && text.charAt(pos) != '\n')
                            {
                                pos++;
                            }
                            else
                            {
                                break;
                            }
                        }
                        
                        continue;
                    }
                }
                else if (k == 0)
                {
                    // A first word wider than maxWidth is cut by characters. Example: at 6 px per
                    // character and maxWidth 20, three characters are 18 wide and four are 24, so
                    // pos2 stops at lineStart + 3.
                    int pos2;
                    for (pos2 = lineStart; font.substringWidth(text, lineStart, pos2 - lineStart + 1) < maxWidth; pos2++)
                    {
                    }

                    tailPos = pos2;
                    pos = tailPos;
                    k++;
                }
                // A word that does not fit after others is left to start the next row.
                break;
            }
            // Only the row start is stored; the row ends where the next begins, so skipped spaces
            // stay at its end.
            lineOffsets[lastLineIndex] = (short)lineStart;
            lastLineIndex++;
            // A newline that ended the row is consumed, so it does not open the next row.
            if(pos < length && text.charAt(pos) == '\n')
            {
                pos++;
            }
            try
            {
                // Pauses 5 ms after each row.
                Thread.sleep(5L);
            }
            catch(InterruptedException e) { }
        } while(true);
    }
}
