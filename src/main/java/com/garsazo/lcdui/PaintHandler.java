/*
 * Provides static drawing calls over one shared Graphics object, which must be assigned to g
 * before any method is called. Shape, clip and colour calls pass straight through, with the
 * Rectangle overloads unpacked to left, top, width and height. Image and sprite calls hand off to
 * their own paint methods with an alpha that defaults to 255. printString lays out text with a
 * Font, either through the platform string renderer or by copying glyph pieces out of the font's
 * image, and moves the pen by each glyph's width plus the font spacing.
 */
package com.garsazo.lcdui;

import com.garsazo.engine.Rectangle;
import com.garsazo.utils.AString;
import com.garsazo.utils.Utils;

import javax.microedition.lcdui.Graphics;

public class PaintHandler {

    /**
     * Set by the caller before painting; each method uses it without a null check.
     */
    public static Graphics g;

    ///////////////////////////////////////////////////////////////////////////
    public static final void drawImage(Image image, int x, int y, int anchor) {
        image.paint(g, x, y, anchor, 255);
    }

    ///////////////////////////////////////////////////////////////////////////
    public static final void drawImage(Image image, int x, int y, int anchor, int alpha) {
        image.paint(g, x, y, anchor, alpha);
    }

    ///////////////////////////////////////////////////////////////////////////
    public static final void drawLine(int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    ///////////////////////////////////////////////////////////////////////////
    public static final void drawRect(int x, int y, int w, int h) {
        g.drawRect(x, y, w, h);
    }

    public static final void drawRect(Rectangle r) {
        PaintHandler.drawRect(r.left, r.top, r.width, r.height);
    }

    ///////////////////////////////////////////////////////////////////////////
    public static final void drawRoundRect(int x, int y, int w, int h, int aw, int ah) {
        g.drawRoundRect(x, y, w, h, aw, ah);
    }

    public static final void drawRoundRect(Rectangle r, int aw, int ah) {
        PaintHandler.drawRoundRect(r.left, r.top, r.width, r.height, aw, ah);
    }

    ///////////////////////////////////////////////////////////////////////////
    public static final void drawSprite(Sprite sprite, int x, int y) {
        sprite.paint(g, x, y, 255);
    }

    ///////////////////////////////////////////////////////////////////////////
    public static final void drawSprite(Sprite sprite, int x, int y, int alpha) {
        sprite.paint(g, x, y, alpha);
    }

    ///////////////////////////////////////////////////////////////////////////
    public static final void fillRect(int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    public static final void fillRect(Rectangle r) {
        PaintHandler.fillRect(r.left, r.top, r.width, r.height);
    }

    ///////////////////////////////////////////////////////////////////////////
    public static final void fillRoundRect(int x, int y, int w, int h, int aw, int ah) {
        g.fillRoundRect(x, y, w, h, aw, ah);
    }

    public static final void fillRoundRect(Rectangle r, int aw, int ah) {
        PaintHandler.fillRoundRect(r.left, r.top, r.width, r.height, aw, ah);
    }

    ///////////////////////////////////////////////////////////////////////////
    public static final void setClip(int left, int top, int width, int height) {
        // clipRect intersects the given area with the current clip, so repeated calls can only
        // narrow the area, and getClip reports the result.
        g.clipRect(left, top, width, height);
    }

    public static final void setClip(Rectangle r) {
        PaintHandler.setClip(r.left, r.top, r.width, r.height);
    }

    public static final Rectangle getClip() {
        return new Rectangle(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
    }

    ///////////////////////////////////////////////////////////////////////////
    public static final void setColor(int color) {
        g.setColor(color);
    }

    ///////////////////////////////////////////////////////////////////////////
    public static final void printString(AString text, Font font, int startPos, int len, int x, int y, int anchor) {
        int fontHeight = font.getHeight();
        byte[][] fontDesc = font.getSymbolsDescriptors();

        // Horizontal anchoring shifts x to the left: for a 40-pixel string, RIGHT moves x by 40
        // and HCENTER by 20, while LEFT needs no measurement.
        if ((anchor & Graphics.RIGHT) != 0 || (anchor & Graphics.HCENTER) != 0) {
            int strWidth = font.getStringWidth(text, startPos, len);
            x -= ((anchor & Graphics.RIGHT) != 0 ? strWidth : (strWidth >> 1));
        }

        // Vertical anchoring uses the font height, so BOTTOM and VCENTER place the whole line box,
        // and BASELINE is treated like TOP.
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= fontHeight;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= (fontHeight >> 1);
        }

        if (font.fontImage == null) {
            // Offsets are already applied, so the platform font is told LEFT | TOP to avoid
            // anchoring twice.
            g.drawString(text.getNativeString().substring(startPos, startPos + len), x, y, Graphics.LEFT | Graphics.TOP);
            return;
        }

        Image fontImage = font.fontImage;
        javax.microedition.lcdui.Image fontImg = fontImage.lcduiImage;

        int index;
        int endPos = startPos + len;
        for (int i = startPos; i < endPos; i++) {
            index = font.getCharIndex(text.charAt(i));
            if (index < 0) {
                // Unknown glyph: draw a red placeholder box
                int color = g.getColor();
                g.setColor(0xFF0000);
                // The box is 6 pixels wide to match the width Font reports for unknown bytes, so
                // measured and drawn widths agree; the caller's colour is restored afterwards.
                g.fillRect(x, y, 6, fontHeight);
                g.setColor(color);

                x += 6 + font.spacingBetweenChars;
                continue;
            }

            // Byte 0 of a descriptor is the number of image pieces that make up the glyph. Each
            // piece is a 40-bit record starting at bit 32, holding 10-bit source x and y, 5-bit
            // width and height stored minus one, and 5-bit x and y offsets from the pen.
            for (int j = 0; j < fontDesc[index][0]; j++) {
                g.drawRegion(fontImg,/*srcImg*/
                        Utils.readBits(10, fontDesc[index], 32 + (j * 40)), /*x_src*/
                        Utils.readBits(10, fontDesc[index], 42 + (j * 40)), /*y_src*/
                        1 + Utils.readBits(5, fontDesc[index], 52 + (j * 40)), /*width*/
                        1 + Utils.readBits(5, fontDesc[index], 57 + (j * 40)), /*height*/
                        0,/*transform*/
                        x + Utils.readBits(5, fontDesc[index], 62 + (j * 40)), /*x_dest*/
                        y + Utils.readBits(5, fontDesc[index], 67 + (j * 40)), /*y_dest*/
                        Graphics.LEFT | Graphics.TOP);
            }

            // The pen moves by byte 1, the same advance width that Font.getStringWidth sums, plus
            // the spacing.
            x += fontDesc[index][1];
            x += font.spacingBetweenChars;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    public static final void printString(AString text, Font font, int x, int y, int anchor) {
        PaintHandler.printString(text, font, 0, text.length(), x, y, anchor);
    }
}
