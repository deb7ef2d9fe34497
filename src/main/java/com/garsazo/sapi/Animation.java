package com.garsazo.sapi;

import com.garsazo.engine.Event;
import com.garsazo.engine.EventArgs;
import com.garsazo.engine.Rectangle;
import com.garsazo.engine.ResourceManager;
import com.garsazo.engine.Timer;
import com.garsazo.lcdui.RawAnimation;
import com.garsazo.utils.Utils;

/**
  * <p><b>Animations control</b></p>
  * An animation displays a set of frames taken from a raw animation in a sequence 
  * in time. Therefore, the beginning, end and time between frames can be customized.
  * 
  * @see com.garsazo.lcdui.RawAnimation
  */
public class Animation extends Control {
	
	/**
	 * Flag indicates that this is a forward play mode
	 */
    public static final int FORWARD = 1;
    
    /**
	 * Flag indicates that this is a reverse play mode
	 * */
    public static final int REVERSE = 2;
    
    /**
	 * Flag indicates that this is play once mode
	 */
    public static final int ONCE    = 4;
    
    /**
	 * Flag indicates that this is play loop mode
	 */
    public static final int LOOP    = 8;
    
    /**
	 * Flag indicates that a single frame is shown without running
	 */
    public static final int FRAME   = 16;
    
    /**
     * Internal bits kept in mode alongside the public flags. All flags are distinct powers of two,
     * so they combine with OR.
     */
    static final int RUN     = 32;
    static final int END     = 64;
    
    /**
     * Indicates wether keys are blocked or not 
     * while animating.
     * @see #start(int, int, int, boolean)
     * @see Utils#KEYS_ACTIVE
     */
    public boolean aniBlocksKeys;
    
    /**
     * Time until the beginning of next frame
     */
    public Timer   timer;
    
    /**
     * Raw animation with data, such as frames
     */
    public RawAnimation data;
    
    /**
     * Current frame
     */
    private int currentFrame;
    
    /**
     * The next frame
     */
    private int nextFrame;
    
    /**
     * Indicates which mode we are
     */
    int mode;
    
    /**
     * Percentage added to each frame duration
     */
    int aniAcc = 0;

    /**
     * Event raised when an animation ends
     */
    public Event endEvent;
    
    /**
     * Event raised when a frame changes
     */
    public Event changeFrameEvent;
    
    public int firstLoopFrame;
    public int lastLoopFrame;

	
	/**
	  * <p>Controller animation constructor</p>
	  *
	  */
    public Animation(RawAnimation ani, Rectangle rect) {
        super(rect);
        data = ani;
        timer  = new Timer();
        changeFrameEvent = new Event();
        endEvent = new Event();
        timer.tickEvent.addProcessor(this);
        firstLoopFrame = 0;
        // Defaults the loop range to the whole animation. A null animation gives 0 here, and the
        // other constructor sets it again.
        lastLoopFrame = (ani == null) ? 0 : ani.getCountFrames() - 1;
    }

	/**
	  * <p>Controller animation constructor</p>
	  *
	  */
    public Animation(int aniId, Rectangle rect) {
        // The delegated constructor receives null, so data and lastLoopFrame are filled in here. A
        // missing resource makes getCountFrames throw.
        this(null, rect);
        RawAnimation ani = (RawAnimation) ResourceManager.getResourceItem(aniId);
        data = ani;
        lastLoopFrame = ani.getCountFrames() - 1;
    }

    /**
      * <p><i class="highlight">Hint:</i> paint method for this component</p>
      *
      */
    public void paint() {
        data.paintFrame(currentFrame);
    }

    /**
      * <p><i class="highlight">Hint:</i> Proccesss time event for this component</p>
      * <p>Determines which frame to paint next and when next timerTick will occur</p>
      * @param e EventArgs type dependent on who called this method
      */
    public void processEvent(EventArgs e) {
        // Only ticks from this animation's own timer, registered in the constructor, are handled.
        if(e.event != timer.tickEvent) return;
        // END is set once the last frame has been shown. The following tick stops the animation,
        // so the last frame stays up for its full duration.
        if((mode & END) != 0) {
            stop();
        }
        else {
            this.invalidate();
            if((mode & RUN) != 0) {
                // Uses the duration of the frame about to be shown. For example, 200 with aniAcc
                // 50 gives 200 + 100 = 300, and integer division truncates.
                int t = data.getFrameDuration(nextFrame);
                timer.start(t + (aniAcc * t / 100), false);
            }
            // Fires before currentFrame changes, so handlers still see the previous frame through
            // getFrame.
            changeFrameEvent.execute();
            currentFrame = nextFrame;
            setNextFrame();
        }
    }

    // determina el siguiente frame
    private void setNextFrame() {
        // FRAME mode has neither ONCE nor LOOP set, so the frame stays put.
        nextFrame = currentFrame;
        if((mode & ONCE) != 0) {
            if((mode & FORWARD) != 0) {
                if(nextFrame == (data.getCountFrames() - 1)) {
                    mode |= END;
                }
                else {
                    nextFrame++;
                }
            }
            else if((mode & REVERSE) != 0) {
                if(nextFrame == 0) {
                    mode |= END;
                }
                else {
                    nextFrame--;
                }
            }
        }
        // este puede ser un else?
        if((mode & LOOP) != 0) {
            if((mode & FORWARD) != 0) {
                // The loop range takes priority. With 10 frames and a loop of 3..6, playback runs
                // 0,1,2,3,4,5,6,3,4 and so on. Frames after lastLoopFrame wrap to 0 at the end of
                // the animation.
                if(nextFrame == lastLoopFrame) {
                    nextFrame = firstLoopFrame;
                }
                else if(nextFrame == (data.getCountFrames() - 1)) {
                    nextFrame = 0;
                }
                else {
                    nextFrame++;
                }
            }
            if((mode & REVERSE) != 0) {
                if(nextFrame == firstLoopFrame) {
                    nextFrame = lastLoopFrame;
                }
                else if(nextFrame == 0) {
                    nextFrame = (data.getCountFrames() - 1);
                }
                else {
                    nextFrame--;
                }
            }
        }
        // Keys are blocked again on every step while a blocking animation runs.
        if(aniBlocksKeys) Utils.KEYS_ACTIVE = false;
    }
    /**
	  * Returns <tt>true</tt> if this Controller is playing it's animation
	  *
	  * @see #pause()
	  * @see #resume()
	  * @return Status of the animation
	  */
    public boolean isRunning() {
        return ((mode & RUN) != 0);
    }

	/**
	  * Returns the current animation direction
	  *
	  * @return Current animation direction
	  */
    public int getDirection() {
        return (mode & (FORWARD | REVERSE));
    }

	/** 
	  * Set the current animation direction
	  *
	  * @param direction Pass in FORWARD or REVERSE constant
	  */
    public void setDirection(int direction) {
        // Only a real change recomputes the next frame from the current one, so the new direction
        // applies from the next tick.
        if ((mode & (FORWARD | REVERSE)) != (direction & (FORWARD | REVERSE))) {
            mode = ((mode & ~(FORWARD | REVERSE)) | (direction & (FORWARD | REVERSE)));
            setNextFrame();
        }
    }

	/**
	  * Starts an animation
	  *
	  * @param startFrame Initial frame for the timing
	  * @param direction FORWARD/REVERSE
	  * @param loop ONCE, LOOP or <tt>FRAME</tt>
	  * @param blockKeys Indicates whether keys should be blocked or not
	  */	
    public void start(int startFrame, int direction, int loop, boolean blockKeys) {
        // a single frame never ends, so it never blocks the keys
        aniBlocksKeys = (loop != FRAME) && blockKeys;
        if (aniBlocksKeys) Utils.KEYS_ACTIVE = false;
        this.start(startFrame, direction, loop);
    }

	/**
	  * Starts an animation
	  *
	  * @param startFrame Initial frame for the animation range
	  * @param direction FORWARD/REVERSE
	  * @param loop <tt>FRAME</tt> for getting a frame
	  */
    public void start(int startFrame, int direction, int loop) {
        // processEvent runs at once, so startFrame becomes current immediately, the timer starts
        // for a running mode, and the following frame is computed.
        nextFrame = startFrame;
        if (loop == FRAME) {
            mode = FRAME;
        }
        else {
            // Clearing END lets a stopped animation start again.
            mode = ((direction | loop | RUN) & ~END);
        }
        this.processEvent(timer.tickEvent.args);
    }

	/**
	  * Sets the loop range of the animation
	  *
	  * @param firstLoopFrame Initial frame for the animation range
	  * @param lastLoopFrame Final frame for the range
	  */
    public void setLoop(int firstLoopFrame, int lastLoopFrame) {
        this.firstLoopFrame = firstLoopFrame;
        this.lastLoopFrame = lastLoopFrame;
    }

	/**
	  * Pauses an animation
	  *
	  */
    public void pause() {
        // A second pause does nothing, so keys are not restored twice.
        if ((mode & RUN) == 0) return;
        mode &= ~RUN;
        if (timer.isActive()) {
            timer.pause();
        }
        if (aniBlocksKeys) Utils.KEYS_ACTIVE = true;
    }

	/**
	  * Resumes an animation
	  *
	  */
    public void resume() {
        // An ended animation cannot resume; start must be called again.
        if ((mode & END) != 0) return;
        if (mode != FRAME) {
            mode |= RUN;
            timer.resume();
        }
        if (aniBlocksKeys) Utils.KEYS_ACTIVE = false;
    }

	/**
	  * Stops an animation
	  *
	  */
    public void stop() {
        // endEvent fires on every call, even if the animation had already ended.
        mode |= END;
        mode &= ~RUN;
        endEvent.execute();
        if (timer.isActive()) {
            timer.pause();
        }
        if (aniBlocksKeys) Utils.KEYS_ACTIVE = true;
    }

	/**
	  * Sets the frame number
	  *
	  * @param value Number of the frame
	  */
    public void setFrame(int value) {
        if (data != null) {
            // Wraps values past the end, so 12 with 10 frames gives 2; negative values stay
            // negative. nextFrame is unchanged, so the next tick still moves on from where it was.
            currentFrame = value % data.getCountFrames();
        }
    }

	/**
	  * Returns the current frame number
	  *
	  * @return Current frame number
	  */
    public int getFrame() {
        return currentFrame;
    }

    public void dispose() {
        // Keys are restored so that disposing a blocking animation does not leave input disabled.
        timer.kill();
        super.dispose();
        if (aniBlocksKeys) Utils.KEYS_ACTIVE = true;
    }

}
