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
    public byte lineHeight;
    public byte lineGap;
    public byte charGap;
    public byte spaceWidth;
    private short[][] glyphs;
    private char[] chars;
    private short[][] glyphRefs;
    public Image image;
    /** One atlas image per palette. */
    private Image[] pageImages;

    public static ScrollText load(byte[] raw)
    {
        return read(new DataInputStream(new ByteArrayInputStream(raw)), null);
    }

    /**
     * Parse the section as: 4 metrics bytes, count, per-glyph
     * {u,v,w,h,originX,originY}, glyph index, then the atlas image from
     * what follows.
     */
    private static ScrollText read(DataInputStream dataInputStream, int[][] pages)
    {
        ScrollText font = new ScrollText();

        try
        {
            font.lineHeight = (byte) dataInputStream.readUnsignedByte();
            font.lineGap = dataInputStream.readByte();
            font.charGap = dataInputStream.readByte();
            // Read unsigned then cast back to byte, so a space width above 127 is stored negative.
            font.spaceWidth = (byte) dataInputStream.readUnsignedByte();

            // Each glyph row is {u, v, w, h, originX, originY}; the last two are signed.
            font.glyphs = new short[(short) dataInputStream.readUnsignedByte()][6];

            for (int i = 0; i < font.glyphs.length; i++)
            {
                font.glyphs[i][0] = (short) dataInputStream.readUnsignedByte();
                font.glyphs[i][1] = (short) dataInputStream.readUnsignedByte();
                font.glyphs[i][2] = (short) dataInputStream.readUnsignedByte();
                font.glyphs[i][3] = (short) dataInputStream.readUnsignedByte();
                font.glyphs[i][4] = (short) dataInputStream.readByte();
                font.glyphs[i][5] = (short) dataInputStream.readByte();
            }

            short count = (short) dataInputStream.readUnsignedByte();
            font.chars = new char[count];
            font.glyphRefs = new short[count][];

            for (int i = 0; i < font.chars.length; i++)
            {
                // Each index entry is a 16-bit char followed by the glyph indices stacked to draw
                // it; the first one also sets the advance.
                char ch = dataInputStream.readChar();
                short count2 = (short) dataInputStream.readUnsignedByte();

                short[] refs = new short[count2];
                for (int j = 0; j < count2; j++)
                {
                    refs[j] = (short) dataInputStream.readUnsignedByte();
                }

                font.chars[i] = ch;
                font.glyphRefs[i] = refs;
            }

            // The rest of the stream is the atlas image.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] bytes = new byte[100];
            int i1;
            // Copies everything left, so the atlas must be the last thing in the blob.
            while ((i1 = dataInputStream.read(bytes)) != -1)
            {
                bos.write(bytes, 0, i1);
            }
            byte[] atlasBytes = bos.toByteArray();
            bos.close();

            if (pages != null)
            {
                // Patch the image bytes with each palette and decode one
                // atlas per palette.
                font.pageImages = new Image[pages.length];
                for (int i2 = 0; i2 < pages.length; i2++)
                {
                    short[][] palettes = new short[pages[i2].length][4];
                    for (int i3 = 0; i3 < pages[i2].length; i3++)
                    {
                        int argb = pages[i2][i3];
                        // Splits each ARGB int into its four bytes, e.g. 0x80FF1020 gives {0x80,
                        // 0xFF, 0x10, 0x20}.
                        palettes[i3][0] = (short) (argb >>> 24 & 0xff);
                        palettes[i3][1] = (short) (argb >>> 16 & 0xff);
                        palettes[i3][2] = (short) (argb >>> 8 & 0xff);
                        palettes[i3][3] = (short) (argb & 0xff);
                    }
                    // atlasBytes is patched in place on every pass; each page's image is decoded
                    // straight after its own patch.
                    PaletteChunkPatcher.patchPalette(atlasBytes, palettes);
                    font.pageImages[i2] = Image.createImage(atlasBytes, 0, atlasBytes.length);
                }
                // Without this image stays null when palettes are given, and drawGlyph would draw
                // nothing usable.
                font.selectPage(0);
            }
            else
            {
                font.pageImages = new Image[0];
                font.image = Image.createImage(atlasBytes, 0, atlasBytes.length);
            }

            // Must run before any draw or measure call, since binarySearch needs chars[] sorted.
            font.sortGlyphs();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }

        return font;
    }

    private void selectPage(int i)
    {
        if ((i < this.pageImages.length) & (i >= 0))
        {
            this.image = this.pageImages[i];
        }
    }

    public final short[][] drawText(Graphics graphics, String text, int minX, int maxY, int alignment, int maxHeight, int justification)
    {
        return drawLines(graphics, text.toCharArray(), minX, maxY, alignment, maxHeight, justification);
    }

    public final short[][] drawLines(Graphics graphics, char[] text, int minX, int maxY, int alignment, int maxHeight, int justification)
    {
        short[][] paginated = paginate(text, alignment);
        drawLinesAt(graphics, text, minX, maxY, alignment, maxHeight, justification, paginated);
        return paginated;
    }

    /**
     * Flag 0x20 puts the block above maxY, 2 centers it vertically in
     * maxHeight; 8 right-aligns and 1 centers each line in the given width.
     */
    private short[][] drawLinesAt(Graphics graphics, char[] text, int minX, int maxY, int alignment, int maxHeight, int justification, short[][] justified)
    {
        // A remainder costs one line unless only one line fits, e.g. 50/12 = 4 becomes 3.
        int maxLines = maxHeight / this.lineHeight;
        if ((maxLines > 1) && (maxHeight % this.lineHeight != 0))
        {
            maxLines--;
        }

        if (justified.length < maxLines)
        {
            maxLines = justified.length;
        }

        // A single line gets no lineGap; more lines count one gap each, the last included.
        int actualHeight = (maxLines == 1) ? maxLines * this.lineHeight : maxLines * (this.lineGap + this.lineHeight);

        // vertical placement of the first baseline
        int nextLineY;
        if ((justification & 0x20) != 0)
        {
            nextLineY = maxY - actualHeight + this.lineHeight;
        }
        else if ((justification & 2) != 0)
        {
            nextLineY = maxY + this.lineHeight + (maxHeight - actualHeight >> 1);
        }
        else
        {
            nextLineY = maxY + this.lineHeight;
        }

        if ((justification & 8) != 0)
        {
            minX += alignment;
        }
        else if ((justification & 1) != 0)
        {
            minX += alignment / 2;
        }

        for (int i = 0; i < maxLines; i++)
        {
            // Lines of zero width, such as empty ones from consecutive line breaks, are skipped
            // but still take vertical space.
            if (justified[i][2] != 0)
            {
                drawLine(graphics, text, minX, nextLineY, justification, justified[i]);
            }

            nextLineY += this.lineGap + this.lineHeight;
        }

        return justified;
    }

    public final void drawLineRange(Graphics graphics, char[] text, short[][] justified, int minX, int maxY, int alignment, int j, int selectedQuestions, int questionCount)
    {
        // Draws lines selectedQuestions up to selectedQuestions+questionCount, clamped to the line
        // count; alignment acts as the box width for flags 8 and 1.
        final int endIndex = (selectedQuestions + questionCount > justified.length) ? justified.length : selectedQuestions + questionCount;

        int y = maxY;

        y += this.lineHeight;

        if ((j & 8) != 0)
        {
            minX += alignment;
        }
        else if ((j & 1) != 0)
        {
            minX += alignment / 2;
        }

        for (int i = selectedQuestions; i < endIndex; i++)
        {
            if (justified[i][2] != 0)
            {
                this.drawLine(graphics, text, minX, y, j, justified[i]);
            }
            y += this.lineGap + this.lineHeight;
        }
    }

    private void drawLine(Graphics graphics, char[] text, int minX, int lineY, int justification, short[] justifiedEntry)
    {
        if ((justification & 8) != 0)
        {
            minX -= justifiedEntry[2];
        }
        else if ((justification & 1) != 0)
        {
            minX -= justifiedEntry[2] / 2;
        }

        for (int i1 = justifiedEntry[0]; i1 < justifiedEntry[1] + 1; i1++)
        {
            // With limited set only characters before revealed are shown; they count by index into
            // text, not per line.
            if ((!limited) || (i1 < this.revealed))
            {
                int advance = drawChar(graphics, text[i1], minX, lineY);

                minX += advance + this.charGap;
            }
        }
    }

    public final int drawTextLine(Graphics graphics, String text, int minX, int maxY, int alignment)
    {
        return drawRun(graphics, text.toCharArray(), minX, maxY, alignment);
    }

    private int drawRun(Graphics graphics, char[] text, int minX, int maxY, int alignment)
    {
        int drawY = maxY;

        if ((alignment & 0x10) != 0)
        {
            drawY += this.lineHeight;
        }
        else if ((alignment & 0x20) != 0)
        {
            drawY -= this.lineGap;
        }
        else if ((alignment & 2) != 0)
        {
            drawY += this.lineHeight / 2;
        }

        int line1Width = 0;

        if ((alignment & 8) != 0)
        {
            line1Width = measure(text);
            minX -= line1Width;
        }
        else if ((alignment & 1) != 0)
        {
            line1Width = measure(text);
            minX -= line1Width / 2;
        }

        // Flag 8 or 1 already measured the width; otherwise the width is summed while drawing and
        // then returned.
        if (line1Width == 0)
        {
            for (int i1 = 0; i1 < text.length; i1++)
            {
                line1Width += drawChar(graphics, text[i1], minX + line1Width, drawY) + this.charGap;
            }
        }
        else
        {
            for (int i1 = 0; i1 < text.length; i1++)
            {
                minX += drawChar(graphics, text[i1], minX, drawY) + this.charGap;
            }
        }

        return line1Width;
    }

    private int drawChar(Graphics graphics, char aChar, int kezdofx, int kezdofy)
    {
        if (aChar == ' ')
        {
            return this.spaceWidth;
        }

        final int glyphIdx = binarySearch(aChar, 0, this.chars.length - 1);
        // 0xffffffff is -1, the not-found result of binarySearch; unknown characters advance by
        // nothing.
        if (glyphIdx == 0xffffffff)
        {
            return 0;
        }

        final short[] glyphRefs = this.glyphRefs[glyphIdx];

        int charWidth = drawGlyph(graphics, this.glyphs[glyphRefs[0]], kezdofx, kezdofy);

        for (int i = 1; i < glyphRefs.length; i++)
        {
            drawGlyph(graphics, this.glyphs[glyphRefs[i]], kezdofx, kezdofy);
        }

        return charWidth;
    }

    private int drawGlyph(Graphics graphics, short[] data, int x, int y)
    {
        x -= data[4];
        // The glyph's origin and height place its bottom at y, so y acts as the baseline.
        y -= data[5] + data[3];

        // Anchor 20 is TOP|LEFT.
        graphics.drawRegion(this.image, data[0], data[1], data[2], data[3], 0, x, y, 20);

        return data[2];
    }

    private void sortGlyphs()
    {
        quickSort(0, this.chars.length - 1);
    }

    private void quickSort(int minX, int maxX)
    {
        int i = minX;
        int j = maxX;
        // Sorts chars and glyphRefs together so each char stays paired with its glyph refs; an
        // empty table gives indices 0 and -1 here and throws.
        final char pivot = this.chars[(minX + maxX) / 2];

        while (true)
        {
            while ((this.chars[i] < pivot) && (i < maxX)) i++;
            while ((pivot < this.chars[j]) && (j > minX)) j--;

            if (i <= j)
            {
                char chartmp = this.chars[i];
                short[] artmp = this.glyphRefs[i];
                this.chars[i] = this.chars[j];
                this.glyphRefs[i] = this.glyphRefs[j];
                this.chars[j] = chartmp;
                this.glyphRefs[j] = artmp;
                i++;
                j--;
            }

            if (i > j)
            {
                break;
            }
        }

        if (minX < j)
        {
            quickSort(minX, j);
        }

        if (i < maxX)
        {
            quickSort(i, maxX);
        }

    }

    /**
     * Word-wrap text into per-line {start, end, pixelWidth}; '\n' closes the
     * line and opens the next one after it.
     */
    public final short[][] paginate(char[] text, int width)
    {
        Vector vDynamicText = new Vector();
        int cursor = 0;
        short[] line;
        (line = new short[3])[0] = 0;
        line[1] = 0;
        line[2] = 0;

        while (cursor < text.length)
        {
            int wordWidth = 0;

            while ((cursor < text.length) && (text[cursor] != (char) '\n') && (text[cursor] != (char) ' '))
            {
                wordWidth += charWidth(text[cursor]) + this.charGap;
                cursor++;
            }

            if (line[2] == 0)
            {
                // Entry fields are {first index, last index inclusive, pixel width}; the first
                // word on a line is always taken even if wider than width.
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
                vDynamicText.addElement(line);
                (line = new short[3])[0] = (short) (((short[]) vDynamicText.elementAt(vDynamicText.size() - 1))[1] + 2);
                line[1] = (short) (cursor - 1);
                line[2] = (short) wordWidth;
            }

            if (cursor < text.length && (text[cursor] == (char) '\n'))
            {
                vDynamicText.addElement(line);
                (line = new short[3])[0] = (short) (cursor + 1);
                line[1] = (short) (cursor + 1);
                line[2] = 0;
            }

            // skip the space or line break that ended the word
            cursor++;
        }

        // Clamps the last entry, which can point past the text after a trailing separator, or to
        // -1 on empty text.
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

        vDynamicText.addElement(line);

        short[][] justified = new short[vDynamicText.size()][];

        for (int i = 0; i < vDynamicText.size(); i++)
        {
            line = (short[]) vDynamicText.elementAt(i);

            justified[i] = new short[3];

            justified[i][0] = line[0];
            justified[i][1] = line[1];
            justified[i][2] = line[2];
        }

        return justified;
    }

    private int measure(char[] aChar)
    {
        int i = 0;

        if (aChar.length < 1)
        {
            return i;
        }

        i = this.charWidth(aChar[0]);

        for (int i1 = 1; i1 < aChar.length; i1++)
        {
            i += this.charWidth(aChar[i1]) + this.charGap;
        }

        return i;
    }

    private int charWidth(char ch)
    {
        final short glyph[];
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
        final int glyphIdx = this.binarySearch(ch, 0, this.chars.length - 1);

        if (glyphIdx != 0xffffffff)
        {
            // Uses the i-th glyph in the char's stack; width comes from the first, so callers pass
            // 0.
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
    private int binarySearch(char ch, int minX, int maxX)
    {
        if (maxX < minX)
        {
            return 0xffffffff;
        }

        int i = (minX + maxX) / 2;

        if (this.chars[i] == ch)
        {
            return i;
        }

        if (ch < this.chars[i])
        {
            return binarySearch(ch, minX, i - 1);
        }

        return binarySearch(ch, i + 1, maxX);
    }

    //------------------------------------------------------------------------------------
    /*timed reveal*/
    private boolean limited;
    private int revealed;

    private int speed;

    private String text;

    private int originX;

    private int originY;

    private int width;
    private int height;
    private int align;
    private short[][] pageRanges;
    private int stepMillis;
    private int stepSize;
    private int progress;
    private long startTime;

    public final void setStartTime(long time)
    {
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

        this.pageRanges = this.paginate(this.text.toCharArray(), this.width);
        // Lines per page: e.g. height 60 with lineHeight 10 and lineGap 2 gives 5, and at least 1.
        this.stepSize = Math.max(1, height / (this.lineHeight + this.lineGap));
        this.progress = 0;
        this.stepMillis = 6000;
    }

    /**
     * @param speed in characters per second
     */
    public final void setSpeed(int speed)
    {
        this.speed = (speed <= 0) ? 10 : speed;
    }

    public final boolean drawAnimated(Graphics graphics, long nTime)
    {
        // Characters to show at speed per second, e.g. 1500 ms at 10/s gives 15, counted from the
        // page's first character.
        this.revealed = (int) ((nTime - this.startTime) * this.speed / 1000);
        if (progress < pageRanges.length)
        {
            this.revealed += pageRanges[progress][0];
        }

        this.limited = true;
        this.drawLineRange(graphics, text.toCharArray(), pageRanges, originX, originY, width, align, progress, stepSize);
        this.limited = false;

        // After stepMillis on a page it moves on to the next and restarts the reveal timer.
        if (nTime - startTime > stepMillis)
        {
            progress += stepSize;
            startTime = nTime;
        }

        if (progress >= pageRanges.length)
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
        this.progress += this.stepSize;
        this.startTime = time;
    }

    public final void draw(Graphics graphics, long nTime)
    {
        this.revealed = (int) ((nTime - this.startTime) * this.speed / 1000);
        if (this.text != null)
        {
            this.limited = true;
            this.drawLines(graphics, this.text.toCharArray(), this.originX, this.originY, this.width, this.height, this.align);
            this.limited = false;
        }
    }
}
