/*
 * Renders text with a bitmap font read from one byte blob: rectangles for the glyphs, an index
 * that maps each character to one or more glyph records, and a trailing atlas image. To draw a
 * character, the code finds it in the sorted index by binary search and copies each referenced
 * glyph region from the atlas; the first glyph's width moves the pen along. wrapLines turns text
 * into {start, end, pixelWidth} lines, and the box and range drawing methods consume those lines.
 * For a timed reveal, call init, setSpeed and setStartTime, then drawAnimated or draw on each
 * frame; these set limited and revealed around drawing, so drawLine draws only characters below
 * the revealed index.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap-font text renderer. The glyph table and the atlas image are read from
 * one blob; the glyph index is sorted for binary search. Draws single lines,
 * word-wrapped text and a timed, page-by-page reveal.
 */
public final class ScrollText
{
    /**
     * Distance from the top of a line down to its baseline; the drawing methods add it to a top y
     * to get the baseline.
     */
    public byte lineHeight;
    /**
     * Extra vertical space added between consecutive lines.
     */
    public byte lineGap;
    /**
     * Pixels added after each character's advance; it is read as a signed byte, so it can tighten
     * spacing.
     */
    public byte charGap;
    /**
     * Advance used for ' ' by drawChar, and by charWidth when ' ' has no glyph.
     */
    public byte spaceWidth;
    /**
     * Each row is {u, v, w, h, originX, originY}: the rectangle in the atlas and the offset that
     * drawGlyph subtracts from the pen position.
     */
    private short[][] glyphs;
    /**
     * Characters of the index, kept paired with glyphRefs by position and sorted by sortGlyphs so
     * binarySearch works.
     */
    private char[] chars;
    /**
     * For each character, its indices into glyphs; the first gives the advance width and the rest
     * are drawn at the same pen position.
     */
    private short[][] glyphRefs;
    /**
     * Atlas that drawGlyph reads from; selectPage swaps it when several palette pages exist.
     */
    public Image image;
    /** One atlas image per palette. */
    private Image[] pageImages;

    public static ScrollText load(byte[] raw)
    {
        // Passes no palettes, so a single atlas is decoded; returns null if the blob is too short
        // to parse.
        return read(new DataInputStream(new ByteArrayInputStream(raw)), null);
    }

    /**
     * Parse the section as: 4 metrics bytes, count, per-glyph
     * {u,v,w,h,originX,originY}, glyph index, then the atlas image from
     * what follows.
     */
    private static ScrollText read(DataInputStream dataInputStream, int[][] palettes)
    {
        ScrollText font = new ScrollText();

        try
        {
            font.lineHeight = (byte) dataInputStream.readUnsignedByte();
            font.lineGap = dataInputStream.readByte();
            font.charGap = dataInputStream.readByte();
            font.spaceWidth = (byte) dataInputStream.readUnsignedByte();

            // The glyph count is one unsigned byte, so a font holds at most 255 glyph records.
            font.glyphs = new short[dataInputStream.readUnsignedByte()][6];

            for (int i = 0; i < font.glyphs.length; i++)
            {
                font.glyphs[i][0] = (short) dataInputStream.readUnsignedByte();
                font.glyphs[i][1] = (short) dataInputStream.readUnsignedByte();
                font.glyphs[i][2] = (short) dataInputStream.readUnsignedByte();
                font.glyphs[i][3] = (short) dataInputStream.readUnsignedByte();
                // The two origin offsets are signed bytes (-128..127), while u, v, w and h are
                // unsigned (0..255).
                font.glyphs[i][4] = dataInputStream.readByte();
                font.glyphs[i][5] = dataInputStream.readByte();
            }

            short count = (short) dataInputStream.readUnsignedByte();
            font.chars = new char[count];
            font.glyphRefs = new short[count][];

            for (int i = 0; i < font.chars.length; i++)
            {
                // readChar takes two big-endian bytes, so the index can hold any char value, not
                // only single-byte ones.
                char ch = dataInputStream.readChar();
                short refCount = (short) dataInputStream.readUnsignedByte();

                short[] refs = new short[refCount];
                for (int j = 0; j < refCount; j++)
                {
                    refs[j] = (short) dataInputStream.readUnsignedByte();
                }

                font.chars[i] = ch;
                font.glyphRefs[i] = refs;
            }

            // The rest of the stream is the atlas image.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Copies the rest of the stream in 100-byte chunks until read returns -1 at the end.
            byte[] bytes = new byte[100];
            int bytesRead;
            while ((bytesRead = dataInputStream.read(bytes)) != -1)
            {
                bos.write(bytes, 0, bytesRead);
            }
            byte[] atlasBytes = bos.toByteArray();
            bos.close();

            if (palettes != null)
            {
                // Patch the image bytes with each palette and decode one
                // atlas per palette.
                font.pageImages = new Image[palettes.length];
                for (int page = 0; page < palettes.length; page++)
                {
                    short[][] entries = new short[palettes[page].length][4];
                    for (int entry = 0; entry < palettes[page].length; entry++)
                    {
                        int argb = palettes[page][entry];
                        // Splits the int into its four bytes from high to low, e.g. 0xFF102030
                        // gives {255, 16, 32, 48}.
                        entries[entry][0] = (short) (argb >>> 24 & 0xff);
                        entries[entry][1] = (short) (argb >>> 16 & 0xff);
                        entries[entry][2] = (short) (argb >>> 8 & 0xff);
                        entries[entry][3] = (short) (argb & 0xff);
                    }
                    // The same atlasBytes array goes to the patcher for every page before each
                    // decode.
                    PaletteChunkPatcher.patchPalette(atlasBytes, entries);
                    font.pageImages[page] = Image.createImage(atlasBytes, 0, atlasBytes.length);
                }
                // Makes the first palette page the active atlas.
                font.selectPage(0);
            }
            else
            {
                font.pageImages = new Image[0];
                font.image = Image.createImage(atlasBytes, 0, atlasBytes.length);
            }

            // Sorting must follow parsing, because binarySearch, and so every draw and measure,
            // relies on chars being in order.
            font.sortGlyphs();
        }
        catch (IOException e)
        {
            // Any read failure yields null, so callers must check the result.
            e.printStackTrace();
            return null;
        }

        return font;
    }

    private void selectPage(int page)
    {
        // An out-of-range page is ignored and the current atlas stays.
        if ((page < this.pageImages.length) & (page >= 0))
        {
            this.image = this.pageImages[page];
        }
    }

    public final short[][] drawText(Graphics graphics, String text, int x, int y, int boxWidth, int boxHeight, int anchor)
    {
        // Returns the wrapped lines, so a caller can pass them to drawLineRange later without
        // wrapping again.
        return drawLines(graphics, text.toCharArray(), x, y, boxWidth, boxHeight, anchor);
    }

    public final short[][] drawLines(Graphics graphics, char[] text, int x, int y, int boxWidth, int boxHeight, int anchor)
    {
        // Wraps to the box width, then draws as many lines as the box height allows.
        short[][] paginated = wrapLines(text, boxWidth);
        drawLinesAt(graphics, text, x, y, boxWidth, boxHeight, anchor, paginated);
        return paginated;
    }

    /**
     * BOTTOM puts the block above y, VCENTER centers it vertically in
     * boxHeight; RIGHT right-aligns and HCENTER centers each line in boxWidth.
     */
    private short[][] drawLinesAt(Graphics graphics, char[] text, int x, int y, int boxWidth, int boxHeight, int anchor, short[][] lines)
    {
        // Lines that fit: boxHeight / lineHeight, minus one when there is a remainder and more
        // than one fits, e.g. 35 / 10 gives 3 then 2; lineGap is not counted here.
        int maxLines = boxHeight / this.lineHeight;
        if ((maxLines > 1) && (boxHeight % this.lineHeight != 0))
        {
            maxLines--;
        }

        if (lines.length < maxLines)
        {
            maxLines = lines.length;
        }

        // One line takes just lineHeight; more lines take lineGap + lineHeight each, e.g. 3 lines
        // with height 10 and gap 2 give 36.
        int actualHeight = (maxLines == 1) ? maxLines * this.lineHeight : maxLines * (this.lineGap + this.lineHeight);

        // vertical placement of the first baseline
        int nextLineY;
        if ((anchor & Graphics.BOTTOM) != 0)
        {
            // The block ends at y: with y 100, height 36 and lineHeight 10, the first baseline is
            // 74.
            nextLineY = y - actualHeight + this.lineHeight;
        }
        else if ((anchor & Graphics.VCENTER) != 0)
        {
            // Half the spare height, shifted right by 1, moves the block down; this is an
            // arithmetic shift, so a block taller than the box shifts it up.
            nextLineY = y + this.lineHeight + (boxHeight - actualHeight >> 1);
        }
        else
        {
            // By default y is the top, so the first baseline sits lineHeight below it.
            nextLineY = y + this.lineHeight;
        }

        if ((anchor & Graphics.RIGHT) != 0)
        {
            // Moves x to the box's right edge; drawLine then subtracts each line's own width.
            x += boxWidth;
        }
        else if ((anchor & Graphics.HCENTER) != 0)
        {
            x += boxWidth / 2;
        }

        for (int i = 0; i < maxLines; i++)
        {
            // Zero-width lines, such as those from consecutive line breaks, draw nothing but still
            // take vertical space.
            if (lines[i][2] != 0)
            {
                drawLine(graphics, text, x, nextLineY, anchor, lines[i]);
            }

            nextLineY += this.lineGap + this.lineHeight;
        }

        return lines;
    }

    public final void drawLineRange(Graphics graphics, char[] text, short[][] lines, int x, int y, int boxWidth, int anchor, int firstLine, int lineCount)
    {
        // Draws lines firstLine up to firstLine+lineCount, clamped to the line
        // count; boxWidth is used only for RIGHT and HCENTER.
        final int endIndex = (firstLine + lineCount > lines.length) ? lines.length : firstLine + lineCount;

        // y is the top of the first drawn line, with no vertical anchoring; a firstLine past the
        // end draws nothing.
        int lineY = y;

        lineY += this.lineHeight;

        if ((anchor & Graphics.RIGHT) != 0)
        {
            x += boxWidth;
        }
        else if ((anchor & Graphics.HCENTER) != 0)
        {
            x += boxWidth / 2;
        }

        for (int i = firstLine; i < endIndex; i++)
        {
            if (lines[i][2] != 0)
            {
                this.drawLine(graphics, text, x, lineY, anchor, lines[i]);
            }
            lineY += this.lineGap + this.lineHeight;
        }
    }

    private void drawLine(Graphics graphics, char[] text, int x, int lineY, int anchor, short[] line)
    {
        if ((anchor & Graphics.RIGHT) != 0)
        {
            // The pen starts one line width left of x, so the line ends at x.
            x -= line[2];
        }
        else if ((anchor & Graphics.HCENTER) != 0)
        {
            x -= line[2] / 2;
        }

        // The end index is inclusive, hence line[1] + 1.
        for (int i1 = line[0]; i1 < line[1] + 1; i1++)
        {
            // revealed is compared with the character's index in the whole text, not its index
            // within the line.
            if ((!limited) || (i1 < this.revealed))
            {
                x += drawChar(graphics, text[i1], x, lineY) + this.charGap;
            }
        }
    }

    public final int drawTextLine(Graphics graphics, String text, int x, int y, int anchor)
    {
        // Draws one unwrapped line and returns its pixel width.
        return drawRun(graphics, text.toCharArray(), x, y, anchor);
    }

    private int drawRun(Graphics graphics, char[] text, int x, int y, int anchor)
    {
        int drawY = y;

        if ((anchor & Graphics.TOP) != 0)
        {
            // TOP treats y as the top, so the baseline goes down by lineHeight; without a vertical
            // flag, y is used as the baseline.
            drawY += this.lineHeight;
        }
        else if ((anchor & Graphics.BOTTOM) != 0)
        {
            drawY -= this.lineGap;
        }
        else if ((anchor & Graphics.VCENTER) != 0)
        {
            drawY += this.lineHeight / 2;
        }

        // Stays 0 for left-anchored text, which picks the first loop below; it builds the width
        // while drawing.
        int lineWidth = 0;

        if ((anchor & Graphics.RIGHT) != 0)
        {
            // The measured width has no charGap after the last character.
            lineWidth = measure(text);
            x -= lineWidth;
        }
        else if ((anchor & Graphics.HCENTER) != 0)
        {
            lineWidth = measure(text);
            x -= lineWidth / 2;
        }

        // Left-anchored text returns the drawn advance, which includes a charGap after every
        // character; right and centered text return the measured width, which lacks the last gap.
        if (lineWidth == 0)
        {
            for (int i1 = 0; i1 < text.length; i1++)
            {
                lineWidth += drawChar(graphics, text[i1], x + lineWidth, drawY) + this.charGap;
            }
        }
        else
        {
            for (int i1 = 0; i1 < text.length; i1++)
            {
                x += drawChar(graphics, text[i1], x, drawY) + this.charGap;
            }
        }

        return lineWidth;
    }

    private int drawChar(Graphics graphics, char ch, int x, int y)
    {
        // A space only advances the pen and is never drawn, even if the index has a glyph for ' '.
        if (ch == ' ')
        {
            return this.spaceWidth;
        }

        final int glyphIdx = binarySearch(ch, 0, this.chars.length - 1);
        // A character missing from the index draws nothing and advances 0; 0xffffffff is -1 as an
        // int.
        if (glyphIdx == 0xffffffff)
        {
            return 0;
        }

        final short[] refs = this.glyphRefs[glyphIdx];

        // Only the first glyph sets the advance; the others are overlaid at the same x and y.
        int charWidth = drawGlyph(graphics, this.glyphs[refs[0]], x, y);

        for (int i = 1; i < refs.length; i++)
        {
            drawGlyph(graphics, this.glyphs[refs[i]], x, y);
        }

        return charWidth;
    }

    private int drawGlyph(Graphics graphics, short[] data, int x, int y)
    {
        // x, y is a baseline pen position; the glyph's top-left is (x - originX, y - originY - h),
        // e.g. pen (20, 50), origin (1, 0) and h 8 give (19, 42).
        x -= data[4];
        y -= data[5] + data[3];

        graphics.drawRegion(this.image, data[0], data[1], data[2], data[3], 0, x, y, Graphics.TOP | Graphics.LEFT);

        // Returns w, the glyph width, as the character advance.
        return data[2];
    }

    private void sortGlyphs()
    {
        quickSort(0, this.chars.length - 1);
    }

    private void quickSort(int low, int high)
    {
        int i = low;
        int j = high;
        // Partitions around the middle element; each swap moves chars and glyphRefs together so
        // each character keeps its glyphs.
        final char pivot = this.chars[(low + high) / 2];

        while (true)
        {
            while ((this.chars[i] < pivot) && (i < high)) i++;
            while ((pivot < this.chars[j]) && (j > low)) j--;

            // The scans stop at elements not on the pivot's wrong side; swapping and stepping past
            // them keeps the loop moving even when elements equal the pivot.
            if (i <= j)
            {
                char tmpChar = this.chars[i];
                short[] tmpRefs = this.glyphRefs[i];
                this.chars[i] = this.chars[j];
                this.glyphRefs[i] = this.glyphRefs[j];
                this.chars[j] = tmpChar;
                this.glyphRefs[j] = tmpRefs;
                i++;
                j--;
            }

            // The pointers have crossed, so [low, j] and [i, high] are the two parts to sort next.
            if (i > j)
            {
                break;
            }
        }

        if (low < j)
        {
            quickSort(low, j);
        }

        if (i < high)
        {
            quickSort(i, high);
        }

    }

    /**
     * Word-wrap text into per-line {start, end, pixelWidth}; '\n' closes the
     * line and opens the next one after it.
     */
    public final short[][] wrapLines(char[] text, int width)
    {
        // Collects each line as {start, end, pixelWidth}, with end inclusive, and copies them into
        // an array at the end.
        Vector lineList = new Vector();
        int cursor = 0;
        short[] line;
        (line = new short[3])[0] = 0;
        line[1] = 0;
        line[2] = 0;

        // Each pass takes one word, then the single space or line break after it.
        while (cursor < text.length)
        {
            int wordWidth = 0;

            // A word runs up to a space or '\n', and each of its characters adds its width plus
            // charGap, e.g. widths 5 and 6 with gap 1 give 13.
            while ((cursor < text.length) && (text[cursor] != '\n') && (text[cursor] != ' '))
            {
                wordWidth += charWidth(text[cursor]) + this.charGap;
                cursor++;
            }

            // The first word on a line is always placed, so a word wider than width gets a line to
            // itself.
            if (line[2] == 0)
            {
                line[1] = (short) (cursor - 1);
                line[2] += wordWidth;
            }
            else if ((line[2] + this.spaceWidth + this.charGap + wordWidth) < width)
            {
                line[1] = (short) (cursor - 1);
                line[2] += this.spaceWidth + this.charGap + wordWidth;
            }
            else
            {
                lineList.addElement(line);
                (line = new short[3])[0] = (short) (((short[]) lineList.elementAt(lineList.size() - 1))[1] + 2);
                line[1] = (short) (cursor - 1);
                line[2] = (short) wordWidth;
            }

            // A line break closes the line; the next starts after the '\n' with zero width, so its
            // first word is placed unconditionally.
            if (cursor < text.length && (text[cursor] == '\n'))
            {
                lineList.addElement(line);
                (line = new short[3])[0] = (short) (cursor + 1);
                line[1] = (short) (cursor + 1);
                line[2] = 0;
            }

            // skip the space or line break that ended the word
            cursor++;
        }

        // Clamps the final line to valid indices, e.g. empty text ends as one {0, 0, 0} line, and
        // drawing skips it because its width is 0.
        if (line[0] > text.length - 1)
        {
            line[0] = (short) (text.length - 1);
        }

        if (line[1] > text.length - 1)
        {
            line[1] = (short) (text.length - 1);
        }

        if (line[0] < 0)
        {
            line[0] = 0;
        }

        if (line[1] < 0)
        {
            line[1] = 0;
        }

        lineList.addElement(line);

        short[][] result = new short[lineList.size()][];

        for (int i = 0; i < lineList.size(); i++)
        {
            line = (short[]) lineList.elementAt(i);

            result[i] = new short[3];

            result[i][0] = line[0];
            result[i][1] = line[1];
            result[i][2] = line[2];
        }

        return result;
    }

    private int measure(char[] text)
    {
        // Sums the first character's width plus width + charGap for each further one, e.g. widths
        // 5, 6 and 7 with gap 1 give 20; empty text gives 0.
        int total = 0;

        if (text.length < 1)
        {
            return total;
        }

        total = this.charWidth(text[0]);

        for (int i1 = 1; i1 < text.length; i1++)
        {
            total += this.charWidth(text[i1]) + this.charGap;
        }

        return total;
    }

    private int charWidth(char ch)
    {
        final short glyph[];
        // Uses the first glyph's width; ' ' without a glyph counts as spaceWidth, and any other
        // missing character counts as 0.
        if ((glyph = this.findGlyph(ch, 0)) == null)
        {
            if (ch == ' ')
            {
                return this.spaceWidth;
            }
            else
            {
                return 0;
            }
        }
        return glyph[2];
    }

    /**
     * Find the glyph data for char.
     */
    private short[] findGlyph(char ch, int i)
    {
        // i picks one of the character's glyph references; charWidth passes 0, the one that sets
        // the advance.
        final int glyphIdx = this.binarySearch(ch, 0, this.chars.length - 1);

        if (glyphIdx != 0xffffffff)
        {
            return this.glyphs[this.glyphRefs[glyphIdx][i]];
        }
        else
        {
            return null;
        }
    }

    /**
     * Index of ch in the sorted chars[] (or -1).
     */
    private int binarySearch(char ch, int low, int high)
    {
        // Searches the inclusive range [low, high] recursively; chars must already be sorted.
        if (high < low)
        {
            return 0xffffffff;
        }

        int mid = (low + high) / 2;

        if (this.chars[mid] == ch)
        {
            return mid;
        }

        if (ch < this.chars[mid])
        {
            return binarySearch(ch, low, mid - 1);
        }

        return binarySearch(ch, mid + 1, high);
    }

    //------------------------------------------------------------------------------------
    /*timed reveal*/
    private boolean limited;
    /**
     * Count of text characters, from the start of the text, that drawLine may draw while limited
     * is true.
     */
    private int revealed;

    /**
     * Characters revealed per second; it stays 0 until setSpeed runs, and then nothing is
     * revealed.
     */
    private int speed;

    private String text;

    private int originX;

    private int originY;

    private int width;
    private int height;
    private int align;
    /**
     * Wrapped once in init for width, and reused on every drawAnimated frame.
     */
    private short[][] wrappedLines;
    /**
     * Time a page stays up before drawAnimated moves to the next one.
     */
    private int pageMillis;
    private int linesPerPage;
    /**
     * Index in wrappedLines of the first line on the current page.
     */
    private int pageStart;
    /**
     * Time base for both the reveal count and the page timer.
     */
    private long startTime;

    public final void setStartTime(long time)
    {
        // Restarts the reveal from zero; call it before the first drawAnimated.
        this.startTime = time;
        this.revealed = 0;
    }

    public final void init(String text, int originX, int originY, int width, int height, int align)
    {
        this.text = text;

        this.originX = originX;
        this.originY = originY;
        this.width = width;
        this.height = height;
        this.align = align;

        // drawAnimated relies on this wrapping, so init must come before it.
        this.wrappedLines = this.wrapLines(this.text.toCharArray(), this.width);
        // Lines per page: e.g. height 60 with lineHeight 10 and lineGap 2 gives 5, and at least 1.
        this.linesPerPage = Math.max(1, height / (this.lineHeight + this.lineGap));
        this.pageStart = 0;
        this.pageMillis = 6000;
    }

    /**
     * @param speed in characters per second
     */
    public final void setSpeed(int speed)
    {
        // A zero or negative speed falls back to 10 characters per second.
        this.speed = (speed <= 0) ? 10 : speed;
    }

    public final boolean drawAnimated(Graphics graphics, long now)
    {
        // Characters to show at speed per second, e.g. 1500 ms at 10/s gives 15, counted from the
        // page's first character.
        this.revealed = (int) ((now - this.startTime) * this.speed / 1000);
        if (pageStart < wrappedLines.length)
        {
            // Adds the page's first character index, because drawLine compares revealed against
            // positions in the whole text.
            this.revealed += wrappedLines[pageStart][0];
        }

        // limited is true only during this call, so other draws still show the full text.
        this.limited = true;
        // Draws up to linesPerPage lines starting at pageStart.
        this.drawLineRange(graphics, text.toCharArray(), wrappedLines, originX, originY, width, align, pageStart, linesPerPage);
        this.limited = false;

        // After pageMillis on a page it moves on to the next and restarts the reveal timer.
        if (now - startTime > pageMillis)
        {
            pageStart += linesPerPage;
            startTime = now;
        }

        // Returns false once the page index passes the last line, and true while lines remain.
        if (pageStart >= wrappedLines.length)
        {
            return false;
        }
        return true;

    }

    /**
     * Skip to the next page of lines.
     */
    public final void advance(long time)
    {
        // Skips a page at once, without waiting for the timer; pageStart is not clamped, so
        // drawAnimated then returns false.
        this.pageStart += this.linesPerPage;
        this.startTime = time;
    }

    public final void draw(Graphics graphics, long now)
    {
        // Unlike drawAnimated, this neither pages nor offsets revealed, and it wraps the text
        // again on every call through drawLines.
        this.revealed = (int) ((now - this.startTime) * this.speed / 1000);
        if (this.text != null)
        {
            this.limited = true;
            this.drawLines(graphics, this.text.toCharArray(), this.originX, this.originY, this.width, this.height, this.align);
            this.limited = false;
        }
    }
}
