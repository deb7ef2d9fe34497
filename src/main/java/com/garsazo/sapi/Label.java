package com.garsazo.sapi;

import com.garsazo.engine.Rectangle;
import com.garsazo.lcdui.Font;
import com.garsazo.lcdui.PaintHandler;
import com.garsazo.utils.AString;

import javax.microedition.lcdui.Graphics;

import usercode.states.GameMap;

/**
 * Wraps text into lines that fit the visor width, draws the lines that fall inside the visor, and
 * scrolls vertically in pixels.
 */
public class Label extends Control {

    /**
     * Left alignement
     */
    public static final int ALIGNMENT_LEFT = 1;

    /**
     * Center alignement of text
     */
    public static final int ALIGNMENT_HCENTER = 2;

    /**
     * right alignement of text
     */
    public static final int ALIGNMENT_RIGHT = 4;

    /**
     * top alignment of text
     */
    public static final int ALIGNMENT_TOP = 8;

    /**
     * vertical center alignment of text
     */
    public static final int ALIGNMENT_VCENTER = 16;

    /**
     * bottom alignment of text
     */
    public static final int ALIGNMENT_BOTTOM = 32;

    /**
     * Default alignment of text
     */
    public static final int ALIGNMENT_DEFAULT = ALIGNMENT_HCENTER | ALIGNMENT_VCENTER;

    /**
     * Character indicating new paragraph
     */
    public static final char PARAGRAPH_MARKER = '\n';

    //scroll stuff
    private int SCROLL_STEP = 3;
    private AString text;
    private int alignment;
    private Font font;
    /**
     * Holds the negated scroll position, so it is 0 or negative and is added directly to the y of
     * each line when painting.
     */
    private int offset; //scroll offset
    /**
     * lines[i] is the start index of line i and the last entry is the text length, so there is one
     * more entry than there are lines.
     */
    private int[] lines; //simulates lines
    protected int visibleLines;
    private int backColor = -1;
    byte font_new;
    byte[] text_new;
    private Rectangle visor;

    /**
     * Creates a new Label instance
     * 
     * @param bnd 
     * @param txt 
     * @param fnt 
     * @param alignment 
     */
    public Label(final Rectangle bnd, final AString txt, final Font fnt, final int alignment) {

        super(bnd);
        this.font = fnt;
        // One scroll step is one line height, so scrollUp and scrollDown move by whole lines.
        SCROLL_STEP = font.getHeight();
        this.alignment = alignment;

        visor = new Rectangle(bounds);
        visor.left = 0;
        // Visor height is rounded down to whole lines and centred, e.g. height 50 with a 12 px
        // font gives 48, with top at (50 - 48) >> 1 = 1.
        visor.height = (bnd.height / SCROLL_STEP) * SCROLL_STEP;
        visor.top = (bnd.height - visor.height) >> 1;

        setText(txt);
    }

    public void updateBounds(final Rectangle bnd) {
        bounds = bnd;

        visor.width = bnd.width;
        visor.left = 0;
        visor.height = (bnd.height / SCROLL_STEP) * SCROLL_STEP;
        visor.top = (bnd.height - visor.height) >> 1;

        // present text in the new bounds
        setText(text);
    }

    /**
     * To change the font of the Label control
     * 
     * @param f this is the new font which you want to apply for Label control
     */
    public void setFont(final Font f) {

        // cache new value
        this.font = f;
        SCROLL_STEP = font.getHeight();
        // present text with new font

        updateBounds(bounds);
    }

    /**
     * Gets the Label control's font.
     * 
     * @return Font object
     */
    public Font getFont() {

        return font;
    }

    public void setBackColor(final int color) {
        backColor = color;
    }

    /**
     * this is the most important method in Label which sets the text to it.
     * this can be AString object.
     * 
     * @param txt the new text
     */
    public void setText(final AString txt) {

        //store new text
        text = new AString(txt);

        //reset offset
        offset = 0;

        //format new text
        wrapText();

        //determine number of visible lines
        final int nrLines = visor.height / font.getHeight();
        
        // visibleLines is the smaller of the lines that fit in the visor and the lines the text
        // has.
        if (nrLines < getNumberOfLines()) 
            visibleLines = nrLines;
        else 
            visibleLines = getNumberOfLines();
    
        invalidate();
    }

    /**
     * Gets how far the text can be scrolled, in pixels
     * 
     * @return scroll range, never negative
     */
    public int getScrollRange() {

        // Pixels hidden below the visor, e.g. 10 lines of 12 px in a 48 px visor give 72; text
        // that fits gives 0.
        final int range = getNumberOfLines() * font.getHeight() - visor.height;

        if (range < 0) {
            return 0;
        }

        return range;
    }

    /**
     * get text of label
     * 
     * @return a copy of the Label's text
     */
    public AString getText() {
        return new AString(text);
    }

    public int getNumberOfLines() {
        return lines.length - 1;
    }

    /**
     * Scrolls the text up by one step
     * 
     * @return true if the scroll range end was reached
     */
    public boolean scrollUp() {
        return (setScrollPosition(getScrollPosition() - SCROLL_STEP));
    }

    /**
     * Scrolls the text down by one step
     * 
     * @return true if the scroll range end was reached
     */
    public boolean scrollDown() {
        return (setScrollPosition(getScrollPosition() + SCROLL_STEP));
    }

    public int getScrollPosition() {
        return -offset;
    }

    /**
     * Sets the scroll position, clamped to the scroll range
     * 
     * @param n new position
     * 
     * @return true if the position was clamped to either end
     */
    public boolean setScrollPosition(int n) {
        // Text that fits cannot scroll, so the position stays as it is and false is returned.
        if (getScrollRange() == 0) {
            return false;
        }

        boolean hasReacedEnd = false;
        if (n >= getScrollRange()) {
            n = getScrollRange();
            hasReacedEnd = true;
        }
        if (n <= 0) {
            n = 0;
            hasReacedEnd = true;
        }
        // Stored negated so that paint can use it as a y shift.
        offset = -n;
        return hasReacedEnd;
    }

    public void paint() {

        if (backColor != -1) {
            PaintHandler.setColor(backColor);
            PaintHandler.fillRect(0, 0, bounds.width, bounds.height);
        }

        if (text == null) {
            return;
        }

        PaintHandler.setClip(visor);
        int xOffset = 0;
        int yOffset = 0;
        final int fontHeight = font.getHeight();

        // Vertical alignment applies only when the text fits; scrolled text always starts from
        // offset.
        if (getScrollRange() > 0) {
            yOffset = offset;
        } else {
            if ((alignment & ALIGNMENT_BOTTOM) != 0) {
                yOffset = visor.height - visibleLines * fontHeight;
            } else if ((alignment & ALIGNMENT_VCENTER) != 0) {
                yOffset = (visor.height - visibleLines * fontHeight) >> 1;
            }
        }

        // Text from above the visible area:
        final int firstLine = (yOffset >= 0) ? 0 : -yOffset / fontHeight;

        // One extra line is drawn when there is one, so a partly scrolled line at the bottom is
        // still shown.
        int lastLine = firstLine + visibleLines;
        if (lastLine < getNumberOfLines()) {
            lastLine++;
        }

        // paint text
        int paintAlign = Graphics.TOP;
        int i = firstLine - 1;

        while (++i < lastLine) {
            int start = lines[i];
            int end = lines[i + 1];
            // Spaces at either end of a line are not drawn, so the space a line was broken at does
            // not shift its alignment.
            while ((start < end) && (text.charAt(start) == ' ')) {
                start++;
            }

            while ((end > start) && (text.charAt(end - 1) == ' ')) {
                end--;
            }

            if ((alignment & ALIGNMENT_HCENTER) != 0) {
                xOffset = visor.width >> 1;
                paintAlign |= Graphics.HCENTER;
            } else if ((alignment & ALIGNMENT_RIGHT) != 0) {
                xOffset = visor.width;
                paintAlign |= Graphics.RIGHT;
            }

            // The line's y is the scroll or alignment shift plus its row times the line height,
            // measured from the visor top.
            PaintHandler.printString(text, font, start, end - start, xOffset, yOffset + fontHeight * i + visor.top, paintAlign);
        }
    }

    //divide text into lines
    //store only indexes of lines begins
    /**
     * lines represents chunks of text
     */
    private void wrapText() {

        final int sLen = text.length();
        int iBreak = 0;
        int lineLength = 0;
        int iChar;
        byte c;
        int iLastSpaceIndex = 0;
        // Room for the leading 0, the closing text length and one break per character.
        final int[] breaks = new int[sLen + 2];
        breaks[iBreak++] = 0;

        for (iChar = 0; iChar < sLen; ++iChar) {

            c = text.charAt(iChar);

            // A newline always starts a new line at its own index and resets the width count.
            if (c == '\n') {
                lineLength = 0;
                iLastSpaceIndex = iChar;
                breaks[iBreak++] = iChar;
            } else {
                if (c == ' ') {
                    iLastSpaceIndex = iChar;
                }
                lineLength += font.getCharWidth(c);
                if (lineLength > visor.width) {
                    // There is no space since the last break, so the word is wider than the visor;
                    // step back until the line fits and break inside the word.
                    if (iLastSpaceIndex == -1 || iLastSpaceIndex == breaks[iBreak - 1]) {
                        while (lineLength > visor.width) {
                            c = text.charAt(iChar--);
                            lineLength -= font.getCharWidth(c);
                        }
                        iChar++;
                        iLastSpaceIndex = iChar;
                        // the char at the break begins the next line
                        lineLength = font.getCharWidth(c) <= visor.width ? font.getCharWidth(c) : 0;
                    } else {
                        // Break at the last space; the loop's increment resumes scanning just
                        // after it.
                        iChar = iLastSpaceIndex;
                        lineLength = 0;
                    }
                    breaks[iBreak++] = iChar;
                }
            }
        }

        // The closing entry lets lines[i + 1] mark the end of the last line.
        breaks[iBreak++] = sLen;

        lines = new int[iBreak];

        System.arraycopy(breaks, 0, lines, 0, iBreak);
    }

    @Override
    public String toString() {
        return "adr: " + hashCode() + "; type: " + getClass() + "; alignment: " + alignment
                + "; bounds: " + bounds;
    }

    public void changeText(int txtId) {
        // An id of -1 shows empty text.
        if (txtId == -1) {
            changeText(new byte[0]);
        } else {
            changeText(GameMap.getTextBytes(txtId));
        }
    }

    public void changeText(final byte[] text) {

        bounds.getClone();

        // The text is wrapped again only when the bytes differ from the last ones applied; a
        // private copy is kept, so changes to the caller's array do not affect the comparison.
        if (text_new == null
                || (text_new != null && !AString.equals(text_new, text))) {
            text_new = new byte[text.length];
            System.arraycopy(text, 0, text_new, 0, text.length);

            setText(new AString(text_new));
        }
    }
}
