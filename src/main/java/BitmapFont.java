/*
 * Draws text with a bitmap font whose glyphs are lists of small filled rectangles, read once from
 * a ".hf" resource by the constructor. encode turns each string into one byte per character: ASCII
 * codes are kept as they are, and other characters are matched against a table of pair codes.
 * measureWidth, measureHeight and drawString then walk those bytes. Glyph widths, tops and
 * rectangle data live in shared arrays indexed by glyph number: ASCII glyphs first, then packed
 * glyphs, with the pair widths stored after the glyph widths. setColorIndex sets the colour that
 * later drawString calls use.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class BitmapFont {
    /**
     * Glyphs for character codes from 32 up; glyph k draws code 32 + k.
     */
    private int asciiCount;
    /**
     * Glyphs after the ASCII ones, reached by encoded bytes from 128 upward and as pair
     * components.
     */
    private int packedCount;
    private int totalGlyphs;
    /**
     * Raw advance per glyph, spacing not included, followed by one width per pair entry at index
     * totalGlyphs + pair.
     */
    private byte[] advanceWidths;
    private byte[] charWidths;
    /**
     * Vertical offset added to y before a glyph's rectangles are drawn.
     */
    private byte[] glyphTops;
    /**
     * Byte offset of each glyph's rectangle data in glyphData, plus a final end entry, so glyph i
     * spans glyphStarts[i] up to glyphStarts[i + 1].
     */
    private short[] glyphStarts;
    private byte[] glyphData;
    /**
     * Two chars per pair: the character's two-byte UTF-8 value, then its two component bytes with
     * the left one in the high byte.
     */
    private char[] pairChars = null;
    private int lineHeight;
    private int spacing;
    private int pairCount;
    private Random random = new Random();
    private int[][] palettes;
    private int color = 0xFFFFFF;
    /**
     * Clip width read from the Graphics during drawString, used to place RIGHT and HCENTER text
     * before any line width is known.
     */
    private int clipWidth;

    /**
     * 0 selects white and n the low 24 bits of palettes[n-1][1]. An index outside the table, or a
     * null table, gives green.
     */
    public final void setColorIndex(int index) {
        if (index == 0) {
            color = 0xFFFFFF;
            return;
        }
        try {
            color = palettes[index - 1][1] & 0xFFFFFF;
        } catch (Exception e) {
            color = 0x00FF00;
        }
    }

    public BitmapFont(String name, int[][] palettes) {
        InputStream stream = null;
        try {
            // The resource is looked up through String's class, so the name needs a leading '/' to
            // be absolute; any failure while loading is ignored and leaves the font partly filled.
            stream = "".getClass().getResourceAsStream(new StringBuffer().append(name).append(".hf").toString());
            loadFont(stream);
        } catch (Exception e) {
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException ie) {
            }
        }
        this.palettes = palettes;
    }

    /**
     * Reads the header, the pair table, the widths, the tops and the rectangle data in that order;
     * pair widths can only be derived once the glyph widths are in place, and charWidths only
     * after both.
     */
    private void loadFont(InputStream stream) throws IOException {
        // The first three header bytes are skipped.
        stream.read();
        stream.read();
        stream.read();
        this.spacing = stream.read();
        this.lineHeight = stream.read();
        this.asciiCount = stream.read();
        this.packedCount = stream.read();
        this.totalGlyphs = this.asciiCount + this.packedCount;
        this.pairCount = stream.read();
        this.pairChars = new char[this.pairCount << 1];

        // Four bytes per pair: two for the character code, high byte first, then the left and
        // right component bytes.
        byte[] pairData = new byte[this.pairCount << 2];
        stream.read(pairData);

        this.advanceWidths = new byte[this.totalGlyphs + this.pairCount];
        stream.read(this.advanceWidths, 0, this.totalGlyphs);

        this.glyphTops = new byte[this.totalGlyphs];
        stream.read(this.glyphTops, 0, this.totalGlyphs);

        int dataOffset = 0;
        this.glyphStarts = new short[this.totalGlyphs + 1];
        byte[] tempData = new byte[2000];

        for (int i = 0; i < this.totalGlyphs; i++) {
            // Each glyph gives a rectangle count followed by two bytes per rectangle; the data is
            // gathered in a 2000-byte buffer, which caps a font at 1000 rectangles.
            int rectCount = stream.read();
            this.glyphStarts[i] = (short) (dataOffset << 1);
            if (rectCount > 0) {
                stream.read(tempData, dataOffset << 1, rectCount << 1);
            }
            dataOffset += rectCount;
        }

        this.glyphStarts[this.totalGlyphs] = (short) (dataOffset << 1);
        this.glyphData = new byte[dataOffset << 1];
        System.arraycopy(tempData, 0, this.glyphData, 0, dataOffset << 1);

        int advIdx = this.totalGlyphs;
        int dataIdx = 0;

        for (int i = 0; i < this.pairCount << 1;) {
            char charCode = (char) ((pairData[dataIdx++] & 0xFF) << 8 | pairData[dataIdx++] & 0xFF);
            byte left = pairData[dataIdx++];
            byte right = pairData[dataIdx++];

            // A pair is as wide as its wider component. advance() adds spacing to each, so it is
            // taken off again: left width 5 and right 3 with spacing 1 give max(6, 4) - 1 = 5.
            this.advanceWidths[advIdx++] = (byte) (Math.max(advance(left), advance(right)) - this.spacing);
            this.pairChars[i++] = charCode;
            this.pairChars[i++] = (char) ((left & 0xFF) << 8 | right & 0xFF);
        }

        // Indexed by encoded byte, spacing included; 128 + packedCount + pairCount must not
        // exceed 255.
        this.charWidths = new byte[0xFF];
        // Each entry is advance() of that byte, so codes 32 to 127 beyond asciiCount get 0, and
        // codes from 128 map to packed glyphs and then to pairs.
        for (int i = 32; i < 128 + this.packedCount + this.pairCount; i++) {
            this.charWidths[i] = (byte) advance((byte) i);
        }
    }

    /**
     * Returns one byte per character from index 4 onward; the first four bytes stay 0 and every
     * reader starts at 4. A character the font cannot show stays 0, which gets no width and draws
     * nothing.
     */
    private byte[] encode(String text) {
        if (text == null) {
            return null;
        }

        int length = text.length();
        char[] chars = new char[length];
        byte[] encoded = new byte[length + 4];

        text.getChars(0, length, chars, 0);

        for (int i = 0; i < length; i++) {
            if (chars[i] >= 128) {
                // Packs the char as its two-byte UTF-8 value for comparison with the pair codes;
                // for 'é' (0xE9) this is 0xC080 | 0x300 | 0x29 = 0xC3A9.
                chars[i] = (char) (0xC080 | (chars[i] << 2) & 0x1F00 | chars[i] & 0x3F);
                for (int j = 0; j < this.pairCount << 1; j += 2) {
                    if (chars[i] == this.pairChars[j]) {
                        // Pair n is stored as unsigned byte 128 + packedCount + n, after the
                        // packed glyph codes.
                        encoded[i + 4] = (byte) (-128 + (j >> 1) + this.packedCount);
                        break;
                    }
                }
            } else if (chars[i] < 32 + this.asciiCount) {
                // Control codes such as LF and CR are kept as well, since they are below 32.
                encoded[i + 4] = (byte) (chars[i] & 0x7F);
            }
        }

        return encoded;
    }

    /**
     * Width of an encoded byte including spacing: 0 for control codes and for ASCII without a
     * glyph, otherwise the stored width plus spacing.
     */
    private int advance(byte c) {
        if (c >= 0 && c < 32) {
            return 0;
        }

        if ((c & 0xFFFFFF80) == 0) {
            if (c - 32 < this.asciiCount) {
                return this.advanceWidths[c - 32] + this.spacing;
            }
            return 0;
        }

        // For bytes from 128, the XOR strips the sign-extended high bits, so byte 0x80 gives 0 and
        // reads the first packed glyph at index asciiCount.
        return this.advanceWidths[(c ^ 0xFFFFFF80) + this.asciiCount] + this.spacing;
    }

    /**
     * Measures only up to the first CR or LF. Each charWidths entry includes spacing, so one
     * spacing is removed for the last character: widths 5 and 4 with spacing 1 give 6 + 5 - 1 =
     * 10. An empty string gives 0.
     */
    public final int measureWidth(String text) {
        byte[] encoded = encode(text);
        if (encoded == null) {
            return 0;
        }

        int width = 0;
        int i = 4;
        int length = encoded.length;
        if (i >= length) {
            return 0;
        }

        do {
            if (encoded[i] == 0x0A || encoded[i] == 0x0D) {
                break;
            }
            width += this.charWidths[encoded[i] & 0xFF];
            i++;
        } while (i < length);

        return width - this.spacing;
    }

    public final int getLineHeight() {
        return this.lineHeight;
    }

    /**
     * One lineHeight plus one more for each CR or LF byte, so a CR LF pair adds two lines.
     */
    private int measureHeight(byte[] encoded) {
        int height = this.lineHeight;
        int i = 4;
        int length = encoded.length;
        if (i >= length) {
            return 0;
        }

        do {
            if (encoded[i] == 0x0A || encoded[i] == 0x0D) {
                height += this.lineHeight;
            }
            i++;
        } while (i < length);

        return height;
    }

    /**
     * Draws text at x, y with a Graphics anchor, where 0 means TOP | LEFT. It returns the drawn
     * height in the low 10 bits and the widest line above them: two 10-pixel lines with a widest
     * line of 50 give 20 | 50 << 10 = 51220. Null or empty text returns 0.
     */
    public final int drawString(Graphics g, String text, int x, int y, int anchor, boolean jitter) {
        int result = 0;

        if (text != null && text.length() != 0) {
            byte[] encoded = encode(text);
            if (encoded == null) {
                return 0;
            }

            int startX = x;
            int maxWidth = 0;
            int lineStep = this.lineHeight;

            int i = 4;
            int length = encoded.length;

            if (i >= length) {
                return 0;
            }

            if (anchor == 0) {
                anchor = Graphics.TOP | Graphics.LEFT;
            }
            // Bottom and baseline anchors both lift the text by its full height; VCENTER lifts it
            // by half.
            if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
                y -= this.measureHeight(encoded);
            } else if ((anchor & Graphics.VCENTER) != 0) {
                y -= this.measureHeight(encoded) >> 1;
            }

            int startY = y;
            g.setColor(this.color);
            boolean alignFirstLine = false;

            this.updateClip(g);
            // Until line widths are measured, RIGHT and HCENTER text is placed against the clip
            // width.
            if ((anchor & Graphics.RIGHT) != 0) {
                x = startX - this.clipWidth;
            } else if ((anchor & Graphics.HCENTER) != 0) {
                x = startX - (this.clipWidth >> 1);
            }

            this.updateClip(g);
            // RIGHT or HCENTER: the first line is realigned once its width is known
            if ((anchor & (Graphics.RIGHT | Graphics.HCENTER)) != 0) {
                alignFirstLine = true;
            }

            int jitterY = 0;
            do {
                if (jitter) {
                    int r = this.random.nextInt();
                    if (r < 0) {
                        r = -r;
                    }
                    // Vertical offset chosen per character; pair components are drawn without it.
                    jitterY = r % 3 - 1;
                }

                int c = encoded[i] & 0xFF;
                // Also entered once for the first character of RIGHT or HCENTER text, so its line
                // width is measured before anything is drawn.
                if (alignFirstLine || c < 32) {
                    // Control bytes other than CR and LF, including 0 for unknown characters, draw
                    // nothing and leave x unchanged.
                    if (alignFirstLine || c == 0x0A || c == 0x0D) {
                        if ((anchor & Graphics.LEFT) == 0) {
                            int j = i;
                            int lineWidth;
                            // At a line break the width sum starts at the next byte and measures
                            // the line that follows; otherwise the current character counts too.
                            if (c < 32) {
                                lineWidth = 0;
                            } else {
                                lineWidth = this.charWidths[encoded[j] & 0xFF];
                            }

                            while (++j < length && encoded[j] != 0x0A && encoded[j] != 0x0D) {
                                lineWidth += this.charWidths[encoded[j] & 0xFF];
                            }
                            lineWidth -= this.spacing;
                            if (lineWidth > maxWidth) {
                                maxWidth = lineWidth;
                            }

                            if ((anchor & Graphics.RIGHT) != 0) {
                                x = startX - lineWidth;
                            } else if ((anchor & Graphics.HCENTER) != 0) {
                                x = startX - (lineWidth >> 1);
                            } else {
                                x = startX;
                            }
                        } else {
                            // LEFT text records the finished line's width from the pen position,
                            // then returns to startX.
                            if ((x - startX) > maxWidth) {
                                maxWidth = x - startX;
                            }
                            x = startX;
                        }

                        if (alignFirstLine) {
                            // reprocess the current character with the new alignment
                            alignFirstLine = false;
                            // In a do-while, continue jumps to the loop test without advancing i,
                            // so the same character is processed again with x now set.
                            continue;
                        }
                        y += lineStep;
                    }
                } else if (c == 32) {
                    // Space is glyph 0 and only advances x.
                    x += this.advanceWidths[0] + this.spacing;
                } else if (c < 128) {
                    x += this.drawGlyph(g, c - 32, x, y + jitterY) + this.spacing;
                } else {
                    int charIndex = c - 128;
                    if (charIndex < this.packedCount) {
                        x += this.drawGlyph(g, charIndex + this.asciiCount, x, y + jitterY) + this.spacing;
                    } else {
                        int pairIdx = charIndex - this.packedCount;
                        int shift = 8;
                        int glyphIndex;

                        do {
                            // The high byte of the component word is drawn first, then the low
                            // byte; each component is centred within the pair width.
                            glyphIndex = this.pairChars[(pairIdx << 1) + 1] >> shift & 0xFF;
                            if (glyphIndex >= 32) {
                                // Component bytes map to glyphs as in advance(): below 128
                                // subtract 32, from 128 subtract 128 and add asciiCount.
                                glyphIndex = glyphIndex < 128 ? glyphIndex - 32 : glyphIndex - (128 - this.asciiCount);
                                if (glyphIndex < this.totalGlyphs) {
                                    this.drawGlyph(g, glyphIndex, x + (this.advanceWidths[this.totalGlyphs + pairIdx] - this.advanceWidths[glyphIndex] >> 1), y);
                                }
                            }
                            shift -= 8;
                        } while (shift >= 0);

                        x += this.advanceWidths[this.totalGlyphs + pairIdx] + this.spacing;
                    }
                }

                i++;
            } while (i < length);

            // The last LEFT line is not closed by a break, so its width is checked here.
            if ((anchor & Graphics.LEFT) != 0 && x - startX > maxWidth) {
                maxWidth = x - startX;
            }

            result = y + lineStep - startY | maxWidth << 10;
        }

        return result;
    }

    /**
     * Fills the glyph's rectangles and returns its raw advance, leaving spacing to the caller.
     * Each rectangle takes two bytes: the x and y offsets are the high and low nibbles of the
     * first, and width - 1 and height - 1 those of the second. Bytes 0x23, 0x10 fill a 2 by 1
     * rectangle at x + 2, y + 3.
     */
    private int drawGlyph(Graphics g, int glyphIndex, int x, int y) {
        short start = this.glyphStarts[glyphIndex];
        short end = this.glyphStarts[glyphIndex + 1];
        y += this.glyphTops[glyphIndex];

        // i advances twice per rectangle, once in the body and once in the loop header.
        for (int i = start; i < end; i++) {
            byte point = this.glyphData[i++];
            int px = (point & 0xF0) >> 4;
            int py = point & 0xF;
            int pw = (this.glyphData[i] & 0xF0) >> 4;
            int ph = this.glyphData[i] & 0xF;
            g.fillRect(x + px, y + py, pw + 1, ph + 1);
        }

        return this.advanceWidths[glyphIndex];
    }

    private void updateClip(Graphics g) {
        this.clipWidth = g.getClipWidth();
    }
}
