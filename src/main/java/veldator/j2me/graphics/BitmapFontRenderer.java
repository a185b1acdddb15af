/*
 * Draws text with a bitmap font whose glyphs are sprites in a SpriteSheet built from the same byte
 * array. The constructor reads a header that pairs character codes with glyph ids. It then sorts
 * both arrays together so that findGlyph can binary-search them, and every width and draw lookup
 * goes through that search. drawLine draws a single line. For multi-line text, wrapText first
 * splits the text into index-and-width triples, which drawWrappedLines draws at once or drawLines
 * draws a slice at a time. Alignment flags use the Graphics anchor bit values.
 */
package veldator.j2me.graphics;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BitmapFontRenderer {
    /**
     * Besides drawing, the sheet supplies each glyph's advance width through getWidth.
     */
    SpriteSheet glyphSet;
    /**
     * The header value minus 2. It is used only in vertical layout: as the offset from an anchor
     * to the first text line, and, added to cellHeight, as the pitch between wrapped lines.
     */
    public int cellWidth;
    public int cellHeight;
    /**
     * Extra pixels after each glyph. It is added in every width sum and subtracted once from a
     * wrapped line's total to drop the trailing gap.
     */
    private int charSpacing;
    private int spaceWidth;
    /**
     * Parallel to charCodes: glyphIds[i] is the sprite for charCodes[i], and sortGlyphs keeps each
     * pair together while ordering charCodes ascending.
     */
    private short[] glyphIds;
    private char[] charCodes;

    /**
     * The sprite sheet is read from offset, but loadFont parses the font header from the start of
     * data.
     */
    public BitmapFontRenderer(byte[] data, int offset) {
        this.glyphSet = new SpriteSheet(data, offset, false);
        this.glyphSet.reserveCache(1);
        SpriteSheet.initCache(1);
        this.loadFont(data);
    }

    private void loadFont(byte[] data) {
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            // Skips four leading bytes that come before the font header fields.
            dis.skipBytes(4);
            this.readFontHeader(dis);
            this.sortGlyphs();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void readFontHeader(DataInputStream stream) throws IOException {
        // readByte is signed, so header bytes above 127 come back negative before the minus 2.
        this.cellWidth = stream.readByte() - 2;
        this.cellHeight = stream.readByte() - 2;
        this.charSpacing = stream.readByte();
        // The spacing byte is still consumed so the fields after it stay aligned in the stream,
        // but the field itself is held at zero.
        this.charSpacing = 0;
        this.spaceWidth = stream.readByte();
        // After the count, each entry is a two-byte char code followed by a two-byte glyph id.
        short glyphCount = stream.readShort();
        this.charCodes = new char[glyphCount];
        this.glyphIds = new short[glyphCount];

        for(int i = 0; i < glyphCount; ++i) {
            this.charCodes[i] = stream.readChar();
            this.glyphIds[i] = stream.readShort();
        }

    }

    private void sortGlyphs() {
        this.quickSort(0, this.charCodes.length - 1);
    }

    /**
     * Hoare-style partition around the middle element, where every swap moves a char code and its
     * glyph id together. Example: codes [C, A, B] with pivot A. The left scan stops at 0 and the
     * right scan at 1, and the swap gives [A, C, B]. The indices then cross, so only [1, 2] is
     * recursed into.
     */
    private void quickSort(int low, int high) {
        int left = low;
        int right = high;
        char pivot = this.charCodes[(low + high) / 2];

        while(true) {
            // The bound checks stop each scan at the edge of the current range.
            while(this.charCodes[left] < pivot && left < high) {
                ++left;
            }

            while(pivot < this.charCodes[right] && right > low) {
                --right;
            }

            if (left <= right) {
                char tmpChar = this.charCodes[left];
                short tmpId = this.glyphIds[left];
                this.charCodes[left] = this.charCodes[right];
                this.glyphIds[left] = this.glyphIds[right];
                this.charCodes[right] = tmpChar;
                this.glyphIds[right] = tmpId;
                ++left;
                --right;
            }

            // Once the indices cross, the range splits into [low, right] and [left, high], and
            // parts of one element are not recursed into.
            if (left > right) {
                if (low < right) {
                    this.quickSort(low, right);
                }

                if (left < high) {
                    this.quickSort(left, high);
                }
                return;
            }
        }
    }

    public final void selectPage(int page) {
        this.glyphSet.setFrame(page);
    }

    /**
     * Wraps s to width and draws the lines that fit in height. The returned line table can be
     * passed to drawLines to page through the same text.
     */
    public final short[][] drawText(Graphics graphics, String s, int x, int y, int width, int height, int align) {
        return this.drawWrappedText(graphics, s.toCharArray(), x, y, width, height, align);
    }

    public final short[][] drawTextBox(Graphics graphics, String s, int x, int y, int width, int height, int align) {
        return this.drawText(graphics, s, x, y, width, height, align);
    }

    public final short[][] drawWrappedText(Graphics graphics, char[] chars, int x, int y, int width, int height, int align) {
        short[][] result = this.wrapText(chars, width);
        this.drawWrappedLines(graphics, chars, x, y, width, height, align, result);
        return result;
    }

    /**
     * Draws s on one line without wrapping and returns its pixel width.
     */
    public final int drawString(Graphics graphics, String s, int x, int y, int align) {
        return this.drawLine(graphics, s.toCharArray(), x, y, align);
    }

    public final int drawText(Graphics graphics, String s, int x, int y, int align) {
        return this.drawString(graphics, s, x, y, align);
    }

    private int drawLine(Graphics graphics, char[] chars, int x, int y, int align) {
        // The vertical bits only shift y: 16 moves it down by cellWidth, 32 up by cellHeight, and
        // 2 down by half of cellWidth.
        if ((align & 16) != 0) {
            y += this.cellWidth;
        } else if ((align & 32) != 0) {
            y -= this.cellHeight;
        } else if ((align & 2) != 0) {
            y += this.cellWidth / 2;
        }

        int lineWidth = 0;
        // Right and centre alignment need the width before drawing, so the text is measured first
        // and x moves left by all or half of it.
        if ((align & 8) != 0) {
            lineWidth = this.measureText(chars);
            x -= lineWidth;
        } else if ((align & 1) != 0) {
            lineWidth = this.measureText(chars);
            x -= lineWidth / 2;
        }

        int i;
        // Zero here means no horizontal alignment was asked for, or the text measured zero. In
        // that case the width is summed while drawing. Otherwise the measured width is returned
        // and only x advances.
        if (lineWidth == 0) {
            for(i = 0; i < chars.length; ++i) {
                lineWidth += this.drawChar(graphics, chars[i], x + lineWidth, y) + this.charSpacing;
            }
        } else {
            for(i = 0; i < chars.length; ++i) {
                x += this.drawChar(graphics, chars[i], x, y) + this.charSpacing;
            }
        }

        return lineWidth;
    }

    /**
     * Draws lines startIndex up to startIndex + count from a wrapText table, with the end clamped
     * to the table length. x is the left edge of a box of the given width, moved to its right edge
     * or centre so drawWrappedLine can offset each line by its own width.
     */
    public final void drawLines(Graphics graphics, char[] text, short[][] lines, int x, int y, int width, int align, int startIndex, int count) {
        int endIndex;
        if ((endIndex = startIndex + count) > lines.length) {
            endIndex = lines.length;
        }

        y += this.cellWidth;
        if ((align & 8) != 0) {
            x += width;
        } else if ((align & 1) != 0) {
            x += width / 2;
        }

        for(int i = startIndex; i < endIndex; ++i) {
            // Lines of zero width, such as the empty line after a newline, are skipped but still
            // take a line of height.
            if (lines[i][2] != 0) {
                this.drawWrappedLine(graphics, text, x, y, align, lines[i]);
            }
            y = y + this.cellHeight + this.cellWidth;
        }

    }

    private short[][] drawWrappedLines(Graphics graphics, char[] text, int x, int y, int width, int height, int align, short[][] lines) {
        // The number of lines that fit is height / cellWidth, less one when more than one fits and
        // there is a remainder, then capped at the lines available. Example: cellWidth 8 and
        // height 30 give 3 with remainder 6, so 2 lines are drawn.
        int lineCount = height / this.cellWidth;
        if (lineCount > 1 && height % this.cellWidth != 0) {
            --lineCount;
        }

        if (lines.length < lineCount) {
            lineCount = lines.length;
        }

        // A single line occupies cellWidth, while several lines each take the full pitch
        // cellHeight + cellWidth.
        int blockHeight = (lineCount == 1 ? lineCount * this.cellWidth : lineCount * (this.cellHeight + this.cellWidth));
        if ((align & 32) != 0) {
            y -= blockHeight;
        } else if ((align & 2) != 0) {
            // The shift binds after the subtraction, so height 40 and blockHeight 24 move y down
            // by cellWidth + 8.
            y += this.cellWidth + (height - blockHeight >> 1);
        } else {
            y += this.cellWidth;
        }

        if ((align & 8) != 0) {
            x += width;
        } else if ((align & 1) != 0) {
            x += width / 2;
        }

        for(int i = 0; i < lineCount; ++i) {
            if (lines[i][2] != 0) {
                this.drawWrappedLine(graphics, text, x, y, align, lines[i]);
            }
            y = y + this.cellHeight + this.cellWidth;
        }

        return lines;
    }

    /**
     * x arrives at the box's anchor point. Subtracting all or half of line[2] makes the line end
     * there or centre on it. The range line[0]..line[1] is inclusive.
     */
    private void drawWrappedLine(Graphics graphics, char[] text, int x, int y, int align, short[] line) {
        if ((align & 8) != 0) {
            x -= line[2];
        } else if ((align & 1) != 0) {
            x -= line[2] / 2;
        }

        for(int i = line[0]; i < line[1] + 1; ++i) {
            x += this.drawChar(graphics, text[i], x, y) + this.charSpacing;
        }

    }

    /**
     * Returns the advance in pixels. A space gives spaceWidth and draws nothing, and a character
     * missing from the font gives 0. Any other character gives its glyph sprite's width after the
     * sprite is drawn.
     */
    private int drawChar(Graphics graphics, char ch, int x, int y) {
        if (ch == 32) {
            return this.spaceWidth;
        } else {
            int glyphIndex;
            if ((glyphIndex = this.findGlyph(ch, 0, this.charCodes.length - 1)) == -1) {
                return 0;
            } else {
                this.glyphSet.drawSprite(graphics, this.glyphIds[glyphIndex], x, y, 0);
                return this.glyphSet.getWidth(this.glyphIds[glyphIndex]);
            }
        }
    }

    // Each line entry holds: first char index, last char index, pixel width.
    public final short[][] wrapText(char[] text, int maxWidth) {
        // Words are runs of characters up to a space or newline. Each word is measured, then opens
        // an empty line, joins the current line, or closes it and starts a new one. A word wider
        // than maxWidth still gets a line of its own.
        Vector interval = new Vector();
        char ch = 0;
        short[] currentLine;
        (currentLine = new short[3])[0] = 0;
        currentLine[1] = 0;
        currentLine[2] = 0;

        while(true) {
            // The loop's own increment steps over the space or newline that ended the word, so
            // separators are never measured as part of a word.
            for(; ch < text.length; ++ch) {
                int wordWidth;
                for(wordWidth = 0; ch < text.length && text[ch] != '\n' && text[ch] != 32; ++ch) {
                    wordWidth += this.charWidth(text[ch]) + this.charSpacing;
                }

                // A width of zero marks a line with no words yet, so the first word is taken
                // whatever its size.
                if (currentLine[2] == 0) {
                    currentLine[1] = (short)(ch - 1);
                    currentLine[2] += wordWidth;
                } else if (currentLine[2] + this.spaceWidth + this.charSpacing + wordWidth < maxWidth) {
                    currentLine[1] = (short)(ch - 1);
                    currentLine[2] += this.spaceWidth + this.charSpacing + wordWidth;
                } else {
                    interval.addElement(currentLine);
                    (currentLine = new short[3])[0] = (short)(((short[])interval.elementAt(interval.size() - 1))[1] + 2);
                    currentLine[1] = (short)(ch - 1);
                    currentLine[2] = (short)wordWidth;
                }

                // A newline closes the line at once. The next line starts just after it with zero
                // width, so a blank line between two newlines keeps width 0.
                if (ch < text.length && text[ch] == '\n') {
                    interval.addElement(currentLine);
                    (currentLine = new short[3])[0] = (short)(ch + 1);
                    currentLine[1] = (short)(ch + 1);
                    currentLine[2] = 0;
                }
            }

            // Clamps both indices into the text, so empty text yields a single line {0, 0, 0}.
            if (currentLine[0] > text.length - 1) {
                currentLine[0] = (short)(text.length - 1);
            }

            if (currentLine[1] > text.length - 1) {
                currentLine[1] = (short)(text.length - 1);
            }

            if (currentLine[0] < 0) {
                currentLine[0] = 0;
            }

            if (currentLine[1] < 0) {
                currentLine[1] = 0;
            }

            interval.addElement(currentLine);
            short[][] lines = new short[interval.size()][];

            for(int i = 0; i < interval.size(); ++i) {
                short[] src = (short[])((short[])interval.elementAt(i));
                lines[i] = new short[3];
                lines[i][0] = src[0];
                lines[i][1] = src[1];
                // Removes the charSpacing added after the last glyph, never going below zero.
                lines[i][2] = src[2] >= this.charSpacing ? (short)(src[2] - this.charSpacing) : 0;
            }

            return lines;
        }
    }

    /**
     * Sums glyph widths with charSpacing between neighbours but not after the last one, and
     * returns 0 for empty input.
     */
    public final int measureText(char[] text) {
        if (text.length < 1) {
            return 0;
        } else {
            int totalWidth = 0 + this.charWidth(text[0]);

            for(int i = 1; i < text.length; ++i) {
                totalWidth += this.charWidth(text[i]) + this.charSpacing;
            }

            return totalWidth;
        }
    }

    /**
     * Applies the same width rules as drawChar without drawing anything.
     */
    private int charWidth(char ch) {
        if (ch == ' ') {
            return this.spaceWidth;
        } else {
            int glyphIndex;
            if ((glyphIndex = this.findGlyph(ch, 0, this.charCodes.length - 1)) < 0) {
                return 0;
            } else {
                return this.glyphSet.getWidth(this.glyphIds[glyphIndex]);
            }
        }
    }

    /**
     * Recursive binary search of charCodes within [lo, hi], relying on sortGlyphs having run. It
     * returns the array index, not the glyph id, or -1 once the range is empty.
     */
    private int findGlyph(char ch, int lo, int hi) {
        if (hi < lo) {
            return -1;
        } else {
            int mid = (lo + hi) / 2;
            if (this.charCodes[mid] == ch) {
                return mid;
            } else {
                return ch < this.charCodes[mid] ? this.findGlyph(ch, lo, mid - 1) : this.findGlyph(ch, mid + 1, hi);
            }
        }
    }
}
