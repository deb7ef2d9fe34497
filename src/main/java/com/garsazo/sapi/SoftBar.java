/*
 * Draws a full-width bar, 30 pixels high, along the bottom screen edge with a left and a right
 * command text, and turns pointer presses on those texts into left or right soft key presses. The
 * constructor registers the bar for pointer-press events and dispose unregisters it. The
 * background color is static, so every bar paints with the latest value. The font id is also
 * static, so bars created later load the same font.
 */
package com.garsazo.sapi;

import com.garsazo.engine.Event;
import com.garsazo.engine.EventArgs;
import com.garsazo.engine.Rectangle;
import com.garsazo.engine.ResourceManager;
import com.garsazo.engine.WindowManager;
import com.garsazo.lcdui.Font;
import com.garsazo.lcdui.PaintHandler;
import com.garsazo.utils.AString;
import com.garsazo.utils.Utils;

import javax.microedition.lcdui.Graphics;

public class SoftBar extends Control {

    public AString leftCommandLabel;
    public AString rightCommandLabel;
    protected Font font;
    protected static int backgroundColor = 0;
    protected static int fontResID = -1;
    protected int hLabelOffset;

    public SoftBar() {
        super(new Rectangle(0,0, Utils.SCREEN_WIDTH, 0));
        // Height is set first so that top can be derived from it: on a screen 320 pixels high, top
        // becomes 290.
        bounds.height = 30;
        bounds.top = Utils.SCREEN_HEIGHT - bounds.height;

        if (fontResID >= 0) {
            font = (Font) ResourceManager.getResourceItem(fontResID);
        }
        WindowManager.POINTER_PRESSED_EVENT.addProcessor(this);
    }

    public void setLabels(AString leftLabel, AString rightLabel) {
        leftCommandLabel = leftLabel;
        rightCommandLabel = rightLabel;
        invalidate();
    }

    public void setLabels(int leftLabelID, int rightLabelID) {
        // A negative id clears that label, which hides it and removes its tap area in
        // processEvent.
        leftCommandLabel = (leftLabelID < 0) ? null : ResourceManager.getString(leftLabelID);
        rightCommandLabel = (rightLabelID < 0) ? null : ResourceManager.getString(rightLabelID);
        invalidate();
    }

    public void setFont(int fontResID) {
        // A negative id leaves font null, which stops both text painting and pointer handling for
        // this bar.
        SoftBar.fontResID = fontResID;
        this.font = null;
        if (fontResID >= 0) {
            font = (Font) ResourceManager.getResourceItem(fontResID);
        }
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    public void setHorizontalLabelOffset(int offset) {
        hLabelOffset = offset;
    }

    public void processEvent(EventArgs args) {
        // a pointer press is translated into left/right soft key presses
        if (args.event.type == Event.TYPE_POINTER_PRESSED_EVENT && font != null) {
            // Each tap area runs inward from its edge over hLabelOffset plus the text width, and
            // the left area is tested first, so it wins where the two overlap. For example, with
            // width 240 and offset 4, a left text 40 wide claims x below 44, and a right text 50
            // wide claims x from 186.
            if (leftCommandLabel != null && args.pointerX < hLabelOffset + font.getStringWidth(leftCommandLabel)) {
                WindowManager.KEY_PRESSED_EVENT.args.keyCode = WindowManager.KEY_SOFT_LEFT;
                WindowManager.KEY_PRESSED_EVENT.raise();
            } else if (rightCommandLabel != null && args.pointerX >= bounds.width - hLabelOffset - font.getStringWidth(rightCommandLabel)) {
                WindowManager.KEY_PRESSED_EVENT.args.keyCode = WindowManager.KEY_SOFT_RIGHT;
                WindowManager.KEY_PRESSED_EVENT.raise();
            }
        }
    }

    public void paint() {
        PaintHandler.setColor(backgroundColor);
        PaintHandler.fillRect(0,0,bounds.width,bounds.height);
        if (font == null) {
            return;
        }
        if (leftCommandLabel != null) {
            // Texts are centered vertically at half the bar height and anchored hLabelOffset
            // pixels in from each edge.
            PaintHandler.printString(leftCommandLabel, font, hLabelOffset, bounds.height >> 1, Graphics.LEFT | Graphics.VCENTER);
        }

        if (rightCommandLabel != null) {
            PaintHandler.printString(rightCommandLabel, font, bounds.width - hLabelOffset, bounds.height >> 1, Graphics.RIGHT | Graphics.VCENTER);
        }
    }

    public void dispose() {
        super.dispose();
        WindowManager.POINTER_PRESSED_EVENT.removeProcessor(this);
        font = null;
        leftCommandLabel = null;
        rightCommandLabel = null;
    }
}
