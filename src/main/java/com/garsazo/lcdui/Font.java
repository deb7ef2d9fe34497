/*
 * Measures characters and strings in pixels, either from per-byte glyph descriptors over a shared
 * image or from the platform default font when no image is given. The constructor builds a
 * 256-entry table indexed by unsigned byte value. getCharIndex returns that value when a
 * descriptor exists, and width lookups read byte 1 of the descriptor as the advance width.
 */
package com.garsazo.lcdui;

import com.garsazo.utils.AString;

public class Font {

    public static final int ALIGN_LEFT = 0;
    public static final int ALIGN_CENTER = 1;
    public static final int ALIGN_RIGHT = 2;
    public static final int SPACING_BETWEEN_CHARS_DEFAULT = 0;
    public static final int WIDTH_SPACE_DEFAULT = 6;
    protected Image fontImage = null;
    private short height = 0;
    private byte[][] symbolsDescription;
    private javax.microedition.lcdui.Font systemFont;
    public int spacingBetweenChars;
    public int widthSpace;

    ///////////////////////////////////////////////////////////////////////////

    public Font(Image fontImage, byte[] fontSymbols,
            byte[][] fontDescription, int fontHeight) {
        // Without an image the glyph tables stay null and the width queries below go to the system
        // font instead.
        if (fontImage == null) {
            systemFont = javax.microedition.lcdui.Font.getDefaultFont();
            height = (short) systemFont.getHeight();
            spacingBetweenChars = SPACING_BETWEEN_CHARS_DEFAULT;
            widthSpace = systemFont.charWidth(' ');
            return;
        }
        this.height = (short) fontHeight;
        this.fontImage = fontImage;

        symbolsDescription = new byte[256][];        
        for (int i = 0; i < fontSymbols.length; i++) {
            // Masked to 0..255 so that bytes above 127 index the table instead of going negative;
            // a repeated symbol keeps the last descriptor given for it.
            int pos = fontSymbols[i] & 0xFF;
            symbolsDescription[pos] = fontDescription[i];
        }

        spacingBetweenChars = SPACING_BETWEEN_CHARS_DEFAULT;
        // The space width comes from the font's own glyph for byte 32, or 6 if that glyph is
        // absent.
        widthSpace = getCharWidth((byte) 32);
    }

    protected byte[][] getSymbolsDescriptors() {
        return symbolsDescription;
    }

    ///////////////////////////////////////////////////////////////////////////

    public int getHeight() {
        return height;
    }

    ///////////////////////////////////////////////////////////////////////////

    public int getCharWidth(byte c) {
        if (fontImage == null) {
            return systemFont.charWidth((char) (c & 0xFF));
        }
        int index = getCharIndex(c);
        if (index < 0) {
            // Bytes with no descriptor count as 6 pixels, the same width PaintHandler gives its
            // placeholder box.
            return 6;
        }
        return symbolsDescription[index][1];
    }

    ///////////////////////////////////////////////////////////////////////////

    public int getStringWidth(AString str, int startPos, int len) {
        if (fontImage == null) {
            return javax.microedition.lcdui.Font.getDefaultFont().stringWidth(str.getNativeString().substring(startPos, startPos + len));
        }

        int width = 0;

        for (int i = startPos; i < startPos + len; i++) {
            int index = getCharIndex(str.charAt(i));
            if (index < 0) {
                width += 6;
            } else {
                width += symbolsDescription[index][1];
            }

        }

        // Spacing is added only between characters: widths 5, 4 and 7 with spacing 1 give 16 + 2 =
        // 18, and len 0 gives 0.
        width += (len > 0 ? (len - 1) * spacingBetweenChars : 0);

        return width;
    }

    ///////////////////////////////////////////////////////////////////////////

    public int getStringWidth(AString str) {
        return getStringWidth(str, 0, str.length());
    }

    ///////////////////////////////////////////////////////////////////////////

    public int getCharIndex(byte c) {
        int pos = c & 0xFF;
        return symbolsDescription[pos] == null ? -1 : pos;
    }
}
