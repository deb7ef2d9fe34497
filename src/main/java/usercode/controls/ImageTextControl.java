/*
 * Lays out a vertical list of rows, each an icon beside a wrapped text label, and scrolls the
 * whole list one font line at a time. Labels start at the same x, past the widest icon plus one
 * 'm' width. Each row begins where the previous label's text ends. scrollDown and scrollUp move
 * every label and icon together and report whether they moved.
 */
package usercode.controls;

import com.garsazo.engine.Rectangle;
import com.garsazo.engine.ResourceManager;
import com.garsazo.lcdui.Font;
import com.garsazo.lcdui.Sprite;
import com.garsazo.sapi.Control;
import com.garsazo.sapi.Label;
import com.garsazo.sapi.SpriteControl;
import com.garsazo.utils.AString;

public class ImageTextControl extends Control {

    private int step = 5;

    private SpriteControl[] icons;
    private Label[] labels;

    public ImageTextControl(Rectangle bounds, int ImageIdx[], AString texts[]) {

        super(bounds);

        icons = new SpriteControl[ImageIdx.length];
        labels = new Label[texts.length];

        Font font = (Font) ResourceManager.getResourceItem(1073);
        step = font.getHeight();

        // Rounds the height down to whole font lines, so it is a whole number of scroll steps.
        // Example: 95 with a 12-pixel font becomes 84.
        this.bounds.height = (this.bounds.height / step) * step;

        int xOffset = 0;
        int yOffset = 0;

        for (int i = 0; i < ImageIdx.length; i++) {
            int spriteWidth = ((Sprite) ResourceManager.getResourceItem(ImageIdx[i])).getWidth();
            if (xOffset < spriteWidth) xOffset = spriteWidth;
        }

        xOffset += font.getCharWidth((byte)'m');

        for (int i = 0; i < ImageIdx.length; i++) {

            // Each label is built two lines tall, then resized to its wrapped line count times the
            // font height. Its text is then set again against the new bounds.
            labels[i] = new Label(new Rectangle(xOffset, yOffset, bounds.width - xOffset, font.getHeight() * 2), texts[i], font,
                    9);
            labels[i].updateBounds(new Rectangle(labels[i].bounds.left, labels[i].bounds.top, labels[i].bounds.width, labels[i]
                    .getNumberOfLines()
                    * font.getHeight()));
            labels[i].setText(labels[i].getText());
            addChildControl(labels[i]);
            labels[i].alignToParent(8, true);

            Sprite spr = (Sprite) ResourceManager.getResourceItem(ImageIdx[i]);

            // The icon takes the label's top, so it lines up with the first line of its row.
            icons[i] = new SpriteControl(new Rectangle(0, labels[i].bounds.top, spr.getWidth(), spr.getHeight()), spr);
            addChildControl(icons[i]);
            icons[i].alignToParent(4, true);

            yOffset = labels[i].bounds.getBottom();
        }

    }

    public boolean scrollDown() {

        // Moves down only while the last label's bottom lies below the control's height, one step
        // per call.
        if (labels[labels.length - 1].bounds.getBottom() > bounds.height) {

            for (int i = 0; i < labels.length; i++) {
                labels[i].bounds.move(0, -step);
                icons[i].bounds.move(0, -step);
            }
            return true;
        } else {
            return false;
        }
    }

    public boolean scrollUp() {

        // Moves up only while the first label sits above the control's top.
        if (labels[0].bounds.top < 0) {
            for (int i = 0; i < labels.length; i++) {
                labels[i].bounds.move(0, step);
                icons[i].bounds.move(0, step);
            }
            return true;
        } else {
            return false;
        }

    }

    public boolean isScrollable() {
        return labels[labels.length - 1].bounds.getBottom() > bounds.height;
    }

}
