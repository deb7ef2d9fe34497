/*
 * Draws a balloon body with a tail line, a number label over the body and a hand sprite at the top
 * right that is visible only while focused. The body sits half the hand's height below the top and
 * uses the selection sprite while focused, and the tail runs from the body's bottom to the
 * control's bottom. startBoom hides the label, swaps the hand sprite and plays the burst animation
 * once. This object listens for that animation's end event and then hides itself entirely.
 */
package usercode.controls;

import com.garsazo.engine.EventArgs;
import com.garsazo.engine.IEventProcessor;
import com.garsazo.engine.Rectangle;
import com.garsazo.engine.ResourceManager;
import com.garsazo.lcdui.Font;
import com.garsazo.lcdui.PaintHandler;
import com.garsazo.lcdui.RawAnimation;
import com.garsazo.lcdui.Sprite;
import com.garsazo.sapi.Animation;
import com.garsazo.sapi.AnimationControl;
import com.garsazo.sapi.Control;
import com.garsazo.sapi.Label;
import com.garsazo.sapi.SpriteControl;
import com.garsazo.utils.AString;

import resources.IAni;

class Balloon extends Control implements IEventProcessor
{
    public static final int[] BALLOONS_SPRITE_IDS
            = new int[]
            {
                985,
                990,
                995,
                1000,
                1005,
                1010,
                1015,
                1020,
                1025,
                1030,
            };

    private final int BALLONS_SELECTION_SPRITE_ID = 1035;
    private Sprite balloon, selectionBalloon;
    private SpriteControl hand;
    private int tailHeight;
    public int balloonWidth, balloonHeight;
    public int ballonTop;
    private boolean focus;
    Animation booomAni;
    Label numberLabel;
    private boolean isBooomStarted;

    public Balloon(Rectangle bounds, AString number, boolean focus, int balloonSpriteIdx)
    {
        super(bounds);
        balloon = (Sprite)ResourceManager.getResourceItem(balloonSpriteIdx);
        selectionBalloon = (Sprite)ResourceManager.getResourceItem(BALLONS_SELECTION_SPRITE_ID);
        Sprite handSprite = (Sprite)ResourceManager.getResourceItem(1045);
        hand = new SpriteControl(new Rectangle(bounds.width - handSprite.width, 0, handSprite.width, handSprite.height), handSprite);
        // The body starts at half the hand's height, so the hand's lower half overlaps it;
        // createBooom and addLabel read this value, so it must be set before they run.
        ballonTop = (hand.bounds.height >> 1);
        // Height left below the body becomes the tail: bounds height 100, balloon height 60 and
        // hand height 20 give ballonTop 10 and tailHeight 30.
        tailHeight = bounds.height - balloon.height - ballonTop;
        balloonWidth = balloon.width;
        balloonHeight = balloon.height;
        
        createBooom();
        addChildControl(hand);

        addLabel(number);

        setFocus(focus);
    }


    private void createBooom()
    {
        Rectangle booomRect = new Rectangle(0, 0, 0, 0);
        RawAnimation raw = (RawAnimation) ResourceManager.getResourceItem(IAni.BOOOM);
        int frames = raw.getCountFrames();
        // Each frame's first control gets sprite 1035 + i, so frame 0 uses the same sprite id as
        // the selection balloon; the burst bounds grow to the union of all frame controls.
        for (int i = 0; i < frames; i++)
        {
            AnimationControl control = raw.getControl(i, 0);
            control.setSprite((Sprite) ResourceManager.getResourceItem(1035 + i));
            booomRect.expand(control.getBounds());
        }

        booomAni = new Animation(raw, booomRect);
        // Centres the burst horizontally with its top at the body's top; it stays hidden until
        // startBoom.
        booomAni.bounds.moveTo((bounds.width - booomAni.bounds.width) >> 1, ballonTop );
        booomAni.setVisible(false);
        // Registers this balloon so that processEvent receives the end of the burst.
        booomAni.endEvent.addProcessor(this);
        addChildControl(booomAni);
    }


    private void addLabel(AString label)
    {
        numberLabel = new Label(new Rectangle(0, ballonTop, bounds.width, balloonHeight), label, (Font) ResourceManager.getResourceItem(1076), 18);
        addChildControl(numberLabel);
    }


    public void startBoom()
    {
        // Repeat calls are ignored, so the burst starts only once.
        if(isBooomStarted)
            return;

        hand.sprite = (Sprite)ResourceManager.getResourceItem(1046);
        numberLabel.setVisible(false);
        isBooomStarted = true;
        booomAni.setVisible(true);
        booomAni.start(0, Animation.FORWARD, Animation.ONCE);
    }


    public void paint()
    {
        PaintHandler.setColor(0);
        // Once the burst has started, neither body sprite is drawn; the selection sprite is also
        // centred using the plain balloon's width.
        if(!focus)
        {
            if(!isBooomStarted)
                PaintHandler.drawSprite(balloon, (bounds.width - balloonWidth) >> 1, ballonTop);
        }
        else
        {
            if(!isBooomStarted)
                PaintHandler.drawSprite(selectionBalloon, (bounds.width - balloonWidth) >> 1, ballonTop);
        }

        // The tail is drawn even after the burst, in colour 0, at the horizontal centre from the
        // body's bottom down tailHeight pixels.
        PaintHandler.drawLine(bounds.width >> 1, balloonHeight + ballonTop, bounds.width >> 1, balloonHeight + tailHeight + ballonTop);
    }

    public void processEvent(EventArgs args)
    {
        if(args.event == booomAni.endEvent)
        {
            // Hides the whole balloon, including hand and tail, when the one-shot burst finishes.
            setVisible(false);
        }
    }

    public void setFocus(boolean focus)
    {
        // Only the flag and the hand's visibility change here; paint reads focus to pick the body
        // sprite, and no repaint is requested.
        this.focus = focus;
        hand.setVisible(focus);
    }
}
