package com.garsazo.sapi;

import com.garsazo.engine.Rectangle;
import com.garsazo.lcdui.Font;
import com.garsazo.lcdui.RawAnimation;
import com.garsazo.lcdui.Sprite;
import com.garsazo.utils.AString;
import com.garsazo.utils.Utils;

/**
  * <p><b>Animation services</b></p>
  * Defines access to the control's data stored
  * on a RawAnimation object.
  * 
  * @see RawAnimation#controls
  * @see RawAnimation#references
  */
public class AnimationControl {

	/**
	 * Visibility offset
	 */
    private static final int VISIBILITY_OFFSET = Utils.SCREEN_WIDTH << 1;

    /**
     * Animation storing the data
     */
    private RawAnimation data;

    /**
     * Offset in the control data
     */
    private int offsetControl;

    /**
     * Type indexer
     */
    private int type;

	/**
	  * <p>Controller animation control constructor</p>
	  *
	  */
    public AnimationControl(int type, RawAnimation animation, int offset) {
        // offset is where this control's record starts in data.controls, and each field lives at
        // offset + FIELD_*. The type checks below trust this argument, not the record.
        this.type = type;
        this.data = animation;
        this.offsetControl = offset;
    }

	/**
	  * Returns the left position of the control
	  *
	  * @return Left position of the control
	  */
    public int getLeft() {
        return data.controls[offsetControl + RawAnimation.FIELD_LEFT];
    }
    
    /**
     * Sets the left position of the control
     * @param value Left position of the control
     * @see #getLeft()
     */
    public void setLeft(int value) {
        // Stored as a short, so values outside -32768..32767 wrap.
        data.controls[offsetControl + RawAnimation.FIELD_LEFT] = (short) value;
    }

	/**
	  * Returns the top position of the control
	  *
	  * @return Top position of the control
	  */
    public int getTop() {
        return data.controls[offsetControl + RawAnimation.FIELD_TOP];
    }
    
    /**
     * Sets the top position of the control
     * @param value Top position of the control
     * @see #getTop()
     */
    public void setTop(int value) {
        data.controls[offsetControl + RawAnimation.FIELD_TOP] = (short) value;
    }

    public Rectangle getBounds() {
        // Sprite types take their size from the sprite. Any other type besides label and rectangle
        // throws from getSprite.
        return new Rectangle(this.getLeft(), this.getTop(), this.getWidth(), this.getHeight());
    }

    public boolean getVisible() {
        // A hidden control is moved two screen widths to the right. With a 240 screen, left 10
        // becomes 490 when hidden.
        return (this.getLeft() < VISIBILITY_OFFSET);
    }

    public void setVisible(boolean value) {
        // The thresholds keep repeated calls from shifting twice.
        if (value && this.getLeft() > Utils.SCREEN_WIDTH) {
            this.setLeft(this.getLeft() - VISIBILITY_OFFSET);
        }
        else if (!value && this.getLeft() < Utils.SCREEN_WIDTH) {
            this.setLeft(this.getLeft() + VISIBILITY_OFFSET);
        }
    }

	/**
	  * Returns the control type
	  *
	  * @return Type indicator
	  */
    public int getType() {
        return type;
    }

	/**
	  * Returns a sprite stored in the RawAnimation
	  *
	  * @return Sprite in the RawAnimation
	  * @throws RuntimeException If the control isn't a sprite type
	  */
    public Sprite getSprite()
    {
        if (type == RawAnimation.TYPE_FADE_SPRITE || type == RawAnimation.TYPE_FULL_SPRITE || type == RawAnimation.TYPE_SPRITE)
            return (Sprite)data.references[data.controls[offsetControl + RawAnimation.FIELD_IMAGE]];

        throw new RuntimeException("Class cast exception: Animation control");
    }

	/**
	  * Sets a sprite in the RawAnimation
	  *
	  * @param value Sprite to set
	  * @throws RuntimeException If the control isn't a sprite
	  */
    public void setSprite(Sprite value) {
        if (type != RawAnimation.TYPE_FADE_SPRITE && type != RawAnimation.TYPE_FULL_SPRITE && type != RawAnimation.TYPE_SPRITE) {
            throw new RuntimeException("Invalid property set/get for animation control of type:" + type);
        }
        // The record holds an index into references, and that shared slot is replaced. Any control
        // whose record holds the same index sees the new sprite.
        data.references[data.controls[offsetControl + RawAnimation.FIELD_IMAGE]] = value;
    }

	/**
	  * Returns the opacity of the control
	  *
	  * @return Opacity of the control
	  * @throws RuntimeException If the control isn't a sprite or an interlaced type
	  */
    public int getOpacity() {
        if(type == RawAnimation.TYPE_FADE_SPRITE || type == RawAnimation.TYPE_FULL_SPRITE) return data.controls[offsetControl + RawAnimation.FIELD_OPACITY];
        throw new RuntimeException("Invalid property set/get for animation control of type:" + type);
    }

    /**
     * Sets the opacity of the control
     * @param value Opacity to set
     * @throws RuntimeException If the control isn't a sprite or an interlaced type
     * @see #getOpacity()
     */
    public void setOpacity(int value) {
        if(type == RawAnimation.TYPE_FADE_SPRITE || type == RawAnimation.TYPE_FULL_SPRITE) {
            // Opacity exists only on fade and full sprites. A plain sprite throws.
            data.controls[offsetControl + RawAnimation.FIELD_OPACITY] = (short) value;
        }
        else {
            throw new RuntimeException("Invalid property set/get for animation control of type:" + type);
        }
    }

	/**
	  * Returns a string stored in the RawAnimation
	  *
	  * @return String in the RawAnimation
	  * @throws RuntimeException If the control isn't a text type
	  */
    public AString getText()
    {
        if (type == RawAnimation.TYPE_LABEL)
        {
            return (AString)data.references[data.controls[offsetControl + RawAnimation.FIELD_LABEL_TEXT]];
        }
        throw new RuntimeException("Invalid property set/get for animation control of type:" + type);
    }

	/**
	  * Sets a text in the RawAnimation
	  *
	  * @param value Text to set
	  * @throws RuntimeException If the control isn't a text
	  */
    public void setText(AString value) {
        if (type != RawAnimation.TYPE_LABEL) {
            throw new RuntimeException("Invalid property set/get for animation control of type:" + type);
        }
        // Replaces the shared references slot, as setSprite does.
        data.references[data.controls[offsetControl + RawAnimation.FIELD_LABEL_TEXT]] = value;
    }

	/**
	  * Returns the font of the control
	  *
	  * @return Font of the control
	  * @throws RuntimeException If the control isn't a text type
	  */
    public Font getFont()
    {
        if (type == RawAnimation.TYPE_LABEL)
        {
            return (Font)data.references[data.controls[offsetControl + RawAnimation.FIELD_LABEL_FONTID]];
        }
        throw new RuntimeException("Invalid property set/get for animation control of type:" + type);
    }

	/**
	  * Sets a font in the RawAnimation
	  *
	  * @param value Font to set
	  * @throws RuntimeException If the control isn't a text type
	  */
    public void setFont(Font value)
    {
        if (type == RawAnimation.TYPE_LABEL)
        {
            data.references[data.controls[offsetControl + RawAnimation.FIELD_LABEL_FONTID]] = value;
            return;
        }
        throw new RuntimeException("Invalid property set/get for animation control of type:" + type);
    }

	/**
	  * Returns the width of the control
	  *
	  * @return Width of the control
	  */
    public int getWidth()
    {
        if (type == RawAnimation.TYPE_LABEL || type == RawAnimation.TYPE_RECTANGLE) return data.controls[offsetControl + RawAnimation.FIELD_WIDTH];
        // Sprite types report the sprite's width. Types that are neither sprite, label nor
        // rectangle throw.
        return this.getSprite().getWidth();
    }

    /**
     * Sets the width of the control
     * @param value Width to set
     * @see #getWidth()
     */
    public void setWidth(int value) {
        if(type != RawAnimation.TYPE_LABEL && type != RawAnimation.TYPE_RECTANGLE) {
            throw new RuntimeException("Invalid property set/get for animation control of type:" + type);
        }
        data.controls[offsetControl + RawAnimation.FIELD_WIDTH] = (short) value;
    }

    /**
     * Returns the height of the control
     * @return Height of the control
     */
    public int getHeight() {
        if(type == RawAnimation.TYPE_LABEL || type == RawAnimation.TYPE_RECTANGLE) return data.controls[offsetControl + RawAnimation.FIELD_HEIGHT];
        return getSprite().getHeight();
    }

    /**
     * Sets the height of the control
     * @param value Height to set
     * @see #getHeight()
     */
    public void setHeight(int value) {
        if(type != RawAnimation.TYPE_LABEL && type != RawAnimation.TYPE_RECTANGLE) {
            throw new RuntimeException("Invalid property set/get for animation control of type:" + type);
        }
        data.controls[offsetControl + RawAnimation.FIELD_HEIGHT] = (short) value;
    }

	/**
	  * Returns the color of the control
	  *
	  * @return Color of the control
	  */
    public int getColor()
    {
        // The colour is split over two shorts, with the high half in COLOR1 and the low half in
        // COLOR2. For 0x00FF8040, COLOR2 holds (short)0x8040, which is negative, and the mask
        // keeps its sign bits out of the high half.
        return (data.controls[offsetControl + RawAnimation.FIELD_RECT_COLOR1] << 16) | (data.controls[offsetControl + RawAnimation.FIELD_RECT_COLOR2] & 0xffff);
    }

    /**
     * Sets the color of the control
     * @param value Color to set
     * @see #getColor()
     */
    public void setColor(int value) {
        // No type check is made; any control's colour fields can be written.
        data.controls[offsetControl + RawAnimation.FIELD_RECT_COLOR1] = (short) ((value >> 16) & 0xffff);
        data.controls[offsetControl + RawAnimation.FIELD_RECT_COLOR2] = (short) (value & 0xffff);
    }

}
