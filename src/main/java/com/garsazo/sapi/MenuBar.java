/*
 * Builds a menu bar from a layout animation whose ids and style values sit in static fields, which
 * must be set before createMenuBar is called. The private constructor takes the background and two
 * label positions from controls of that animation. The text getters and setters pass straight
 * through to the two labels, and the getters hand back copies.
 */
package com.garsazo.sapi;

import com.garsazo.engine.Rectangle;
import com.garsazo.engine.ResourceManager;
import com.garsazo.lcdui.Font;
import com.garsazo.lcdui.RawAnimation;
import com.garsazo.utils.AString;

public class MenuBar extends Control {

    public static int animation = -1;
    public static int leftLabelId = -1;
    public static int rightLabelId = -1;
    public static int backId = -1;
    public static Font font = null;
    public static int backColor = 0;
    public static int topOffset = 0;
    private Animation ani = null;
    private Label leftLabel;
    private Label rightLabel;

    /**
     * gets the values of left label
     * 
     * @return 
     */
    public AString getLeftLabel() {
        return leftLabel.getText();
    }

    public void setLeftLabel(final AString value) {
        leftLabel.setText(value);
    }

    public AString getRightLabel() {
        return rightLabel.getText();
    }

    public void setRightLabel(final AString value) {
        rightLabel.setText(value);
    }

    /**
     * Creates a menu bar, or returns null if the layout ids are not configured
     * 
     * @param txtLeft 
     * @param txtRight 
     * 
     * @return 
     */
    public static MenuBar createMenuBar(final int txtLeft, final int txtRight) {

        // Returns null while any layout id is still -1. The font is not checked here, yet each
        // Label reads the font height in its constructor, so the font must be set as well.
        if (animation == -1 || backId == -1 || leftLabelId == -1 || rightLabelId == -1) {
            return null;
        }

        return new MenuBar(txtLeft, txtRight);
    }

    private MenuBar(final int txtLeft, final int txtRight) {
        super(null);

        //create background
        ani = new Animation(animation, null);
        final AnimationControl backCtrl = ani.data.getControl(0, backId);
        // The background control's bounds become the bar's bounds, which are then shifted by (0,
        // topOffset); for example, topOffset 10 moves a bar from top 0 to top 10.
        ani.bounds = backCtrl.getBounds();
        // Only rectangle-type controls are recolored with backColor; other types keep their own
        // look.
        if (backCtrl.getType() == RawAnimation.TYPE_RECTANGLE) {
            backCtrl.setColor(backColor);
        }
        bounds = new Rectangle(ani.bounds);
        bounds.move(0, topOffset);

        //create labels
        leftLabel = new Label(ani.data.getControl(0, leftLabelId).getBounds(),
                new AString(), font, Label.ALIGNMENT_LEFT);
        rightLabel = new Label(ani.data.getControl(0, rightLabelId).getBounds(),
                new AString(), font, Label.ALIGNMENT_RIGHT);

        addChildControl(ani);
        addChildControl(leftLabel);
        addChildControl(rightLabel);

        // A text id of -1 leaves that label empty.
        if (txtLeft != -1) {
            leftLabel.setText(ResourceManager.getString(txtLeft));
        }

        if (txtRight != -1) {
            rightLabel.setText(ResourceManager.getString(txtRight));
        }
    }
}
