/*
 * Shows a game icon as an animation built from a template resource: an overlay sprite when not
 * completed, the icon sprite, and a percent text visible only when completed. A focus frame sprite
 * is attached to that animation, so it moves with it. Focusing an incomplete icon starts a
 * repeating 50 ms timer whose ticks nudge the animation one pixel per axis around a fixed cycle.
 * Unfocusing stops the timer and returns the animation to its resting offset.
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
import com.garsazo.sapi.SpriteControl;
import com.garsazo.utils.AString;

import resources.IAni;

public class GameIcon extends Control
{
    private final int OVERLAY_IDX = 0;
    private final int ICON_IDX = 1;
    private final int TEXT_IDX = 2;
    private final int OFFSET = 2;

    /**
     * Eight one-pixel steps whose x parts sum to 0 and y parts sum to 0, so after a full cycle the
     * animation is back where the shake began.
     */
    private final int[][] pos = new int[][]{{1, 1}, {1, 1}, {-1, 1}, {-1, 1}, {-1, -1}, {-1, -1}, {1, -1}, {1, -1}};

    public boolean isCompleted;
    private SpriteControl overlay;
    private SpriteControl icon;
    public boolean isFocused;
    private RawAnimation raw;
    private Animation ani;
    private SpriteControl focusSprite;
    /**
     * Static, so one timer reference is shared by every GameIcon; focus(false) on any icon kills
     * whichever timer is held.
     */
    private static Timer shakeTimer;
    private int posIndex = 0;

    public GameIcon(Rectangle bounds, boolean completed, int iconIdx, int percent)
    {
        super(bounds);

        isCompleted = completed;
        
        raw = RawAnimation.createCopy((RawAnimation)ResourceManager.getResourceItem(IAni.GAMEMAP_ICON));

        if(!isCompleted)
            raw.getControl(0, OVERLAY_IDX).setSprite(ResourceManager.getSprite(487));

        raw.getControl(0, ICON_IDX).setSprite(ResourceManager.getSprite(iconIdx));
        
        raw.getControl(0, TEXT_IDX).setFont((Font)ResourceManager.getResourceItem(1073));
        // Text is the number followed by a percent sign, so 75 becomes 75%.
        raw.getControl(0, TEXT_IDX).setText(new AString(""+  percent +"%"));
        
        if(!isCompleted)
            raw.getControl(0, TEXT_IDX).setVisible(false);

        // Rests OFFSET pixels to the right; focus(false) restores exactly this position.
        Rectangle boundsAni = new Rectangle(OFFSET, 0, this.bounds.width, this.bounds.height);
        ani = new Animation(raw, boundsAni);

        addChildControl(ani);
        ani.start(0, 16, 4);

        focusSprite = new SpriteControl(new Rectangle(0, 0, this.bounds.width, this.bounds.height), ResourceManager.getSprite(488));

        ani.addChildControl(focusSprite);
        focusSprite.setVisible(false);
    }


    public void focus(boolean focusState)
    {
        if(focusState)
        {
            focusSprite.setVisible(true);
            
            if(!isCompleted)
            {
                shakeTimer = new Timer(50, true);
                shakeTimer.start();
                // Ticks arrive in processEvent, which moves the animation one step per tick.
                shakeTimer.tickEvent.addProcessor(this);
            }
        }
        else
        {
            // Resets the position and cycle index, so the next shake starts from step 0 at the
            // resting spot.
            ani.bounds.moveTo(OFFSET, 0);
            posIndex = 0;
            focusSprite.setVisible(false);
            invalidate();
            if(shakeTimer != null)
            {
                shakeTimer.kill();
                shakeTimer = null;
            }
        }
    }

    public void processEvent(EventArgs args)
    {
        // The null check drops any tick that arrives after the timer has been killed.
        if(shakeTimer != null && args.event == shakeTimer.tickEvent)
        {
            ani.bounds.move(pos[posIndex][0], pos[posIndex][1]);
            // Wraps from the last step back to 0.
            posIndex = ((posIndex + 1) % pos.length);
            invalidate();
        }
    }
}
