/*
 * Shows two HUD animations, one aligned to each side, each carrying a text label whose rectangle
 * comes from the animation data. The control takes the height of the taller animation. One timer
 * drives blinking: updateFlickers chooses which labels blink and starts or stops the timer. Each
 * tick toggles the visibility of the blinking labels, and dispose kills the timer.
 */
package usercode.controls;

import com.garsazo.engine.EventArgs;
import com.garsazo.engine.Rectangle;
import com.garsazo.engine.ResourceManager;
import com.garsazo.engine.Timer;
import com.garsazo.lcdui.Font;
import com.garsazo.lcdui.RawAnimation;
import com.garsazo.sapi.Animation;
import com.garsazo.sapi.Control;
import com.garsazo.sapi.Label;
import com.garsazo.utils.AString;

import resources.IAni;

public class HudControl extends Control {

    private final int FLICKER_TIME = 500;

    private final int BACK_IDX = 0;
    private final int LEFT_LABEL_IDX = 2;
    private final int RIGHT_LABEL_IDX = 2;

    public Animation hudLeft;
    public Animation hudRight;

    private Font font;

    public Label leftLabel;
    public Label rightLabel;

    private Timer flickerTimer;

    private boolean leftFlicker;
    private boolean rightFlicker;

    public HudControl(Rectangle bounds) {
        super(bounds);

        // Left Animation
        RawAnimation raw = (RawAnimation) ResourceManager.getResourceItem(IAni.HUD_LEFT);
        // The animation's bounds are a copy of the rectangle of getControl(0, 0) in the raw data.
        Rectangle aniBounds = new Rectangle(raw.getControl(0, 0).getBounds());
        hudLeft = new Animation(raw, aniBounds);

        // Right Animation
        raw = (RawAnimation) ResourceManager.getResourceItem(IAni.HUD_RIGHT);
        aniBounds = new Rectangle(raw.getControl(0, 0).getBounds());
        hudRight = new Animation(raw, aniBounds);

        // Example: animations 30 and 24 pixels tall make the control 30 tall.
        this.bounds.height = (hudLeft.bounds.height > hudRight.bounds.height) ? hudLeft.bounds.height : hudRight.bounds.height;

        font = (Font) ResourceManager.getResourceItem(1073);
        // Both labels take their rectangle from control index 2 of their own animation data. They
        // become children of that animation rather than of this control.
        leftLabel = new Label(hudLeft.data.getControl(0, LEFT_LABEL_IDX).getBounds(), new AString(""), font, 18);
        rightLabel = new Label(hudRight.data.getControl(0, RIGHT_LABEL_IDX).getBounds(), new AString(""), font, 18);

        addChildControl(hudLeft);
        hudLeft.addChildControl(leftLabel);

        addChildControl(hudRight);
        hudRight.addChildControl(rightLabel);

        hudLeft.alignToParent(20, true);
        hudRight.alignToParent(24, true);

        flickerTimer = new Timer(FLICKER_TIME, true);
        flickerTimer.tickEvent.addProcessor(this);
    }

    public void updateLeftLabel(AString txt) {
        leftLabel.setText(txt);
    }

    public void updateRigtLabel(AString txt) {
        rightLabel.setText(txt);
    }

    public void updateFlickers(boolean leftFlicker, boolean rightFlicker) {

        // Returning early when nothing changed keeps repeated calls from resetting a label
        // mid-blink. Otherwise both labels are shown so a label that stops blinking is not left
        // hidden, and the timer runs only while at least one side blinks.
        if (this.leftFlicker == leftFlicker && this.rightFlicker == rightFlicker) return;        
        this.leftFlicker = leftFlicker;
        this.rightFlicker = rightFlicker;
        leftLabel.setVisible(true);
        rightLabel.setVisible(true);
        if (!this.leftFlicker && !this.rightFlicker) flickerTimer.stop();
        else if (!flickerTimer.isActive()) flickerTimer.start();
    }

    public void processEvent(EventArgs args) {

        if (args.event == flickerTimer.tickEvent) {
            // Each tick inverts each blinking label, so it alternates between shown and hidden on
            // successive ticks.
            if (leftFlicker) leftLabel.setVisible(!leftLabel.isVisible);
            if (rightFlicker) rightLabel.setVisible(!rightLabel.isVisible);
        }
    }

    public void dispose() {
        super.dispose();
        flickerTimer.kill();
        flickerTimer = null;
    }
}
