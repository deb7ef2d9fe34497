package com.garsazo.engine;

import com.garsazo.utils.Utils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This class describes a rectangle with all the common methods that is required
 * to put, resize, and in general handle a rectangle occupying an area or being
 * the area itself of contents, or a region...
 */
public class Rectangle{
    /**
     * Right and bottom edges are exclusive: contains() accepts x in [left, left + width).
     * inflate() and zoom() do not keep width and height non-negative.
     */
    public int top;
    public int left;
    public int width;
    public int height;

    public Rectangle(int left, int top, int width, int height){
        this.top = top;
        this.left = left;
        this.width = width;
        this.height = height;
    }

    public Rectangle(Rectangle rect){
        this.top = rect.top;
        this.left = rect.left;
        this.width = rect.width;
        this.height = rect.height;
    }

    public Rectangle(Graphics grx){
        this.left = grx.getClipX();
        this.top = grx.getClipY();
        this.width = grx.getClipWidth();
        this.height = grx.getClipHeight();
    }
    
    /**
     * Precondition: the resource at imageIndex is an Image; otherwise the cast throws.
     */
    public Rectangle(int imageIndex){
        this.left = 0;
        this.top = 0;
        Image img = (Image)ResourceManager.getResourceItem(imageIndex);
        this.width = img.getWidth();
        this.height = img.getHeight();
    }

    public Rectangle getClone(){
        return new Rectangle(this);
    }

    /**
     * Move the rectangle by a new offset
     */
    public void move(int xOffset, int yOffset){
        if(xOffset != 0)
        	this.left += xOffset;
        if(yOffset != 0)
        	this.top += yOffset;
    }

    /**
     * Move the rectangle to a new absolute position
     */
    public void moveTo(int x, int y){
        this.left = x;
        this.top = y;
    }

    /**
     * Inflate the rectangle by a new width and/or height.
     */
    public void inflate(int dxSize, int dySize){
        this.width += dxSize;
        this.height += dySize;
    }

    /**
     * Change the current size of the rectangle
     */
    public void resize(int width, int height){
        // A negative argument leaves that side unchanged, so resize(-1, h) changes height only.
        if (width >= 0)
            this.width = width;
        if (height >= 0)
            this.height = height;
    }

    /**
     * Expand the rectangle with a new offset. An offset towards 'top' will be 
     * substracted from the current value.
     */
    public Rectangle zoom(int xOffset, int yOffset){
        // Grows symmetrically and returns this for chaining. E.g. [10,10,20,20] zoomed by (5,3)
        // becomes [5,7,30,26]; negative offsets shrink.
        this.left -= xOffset;
        this.width += xOffset << 1;
        this.top -= yOffset;
        this.height += yOffset << 1;
        return this;
    }

    /**
     * Get the right side of the rectangle region
     */
    public int getRight(){
        return this.left + this.width;
    }

    /**
     * A right edge left of left is ignored; right equal to left gives width 0.
     */
    public void setRight(int right){
        if (right < this.left)
            return;
        this.width = right - this.left;
    }

    /**
     * Get the bottom side of the rectangle region
     */
    public int getBottom(){
        return this.top + this.height;
    }

    public void setBottom(int bottom){
        if (bottom < this.top)
            return;
        this.height = bottom - this.top;
    }

    /**
     * Determine whether rect intersects with the current rectangle and keep
     * the result in the current rectangle
     */
    public boolean intersect(Rectangle rect){
        // Mutates this rectangle to the overlap; rect is unchanged. E.g. [0,0,10,10] with
        // [5,5,10,10] becomes [5,5,5,5].
        if (rect == null)
            return false;

        if (this.top < rect.top){
            this.height -= rect.top - this.top;
            this.top = rect.top;
        }
        if (this.left < rect.left){
            this.width -= rect.left - this.left;
            this.left = rect.left;
        }
        if (this.top + this.height > rect.top + rect.height)
            this.height = rect.top + rect.height - this.top;
        if (this.left + this.width > rect.left + rect.width)
            this.width = rect.left + rect.width - this.left;

        // Without overlap a side goes negative and is clamped to 0; only the false result is
        // meaningful then. E.g. [0,0,10,10] with [20,0,5,5] ends as [20,0,0,5].
        if(this.height<0)
        	this.height = 0;
        if(this.width<0)
        	this.width = 0;
        
        //	return false if resulting rect is null...
        return (this.width * this.height != 0);
    }
    
    /**
     * Copy rect into the current rectangle
     */
    public void copy(Rectangle r){
        this.left = r.left;
        this.top = r.top;
        this.width = r.width;
        this.height = r.height;
    }
    
    /**
     * Copy the given coordinates into the current rectangle
     */
    public void copy(int left, int top, int width, int height){
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }    

    /**
     * Determine whether rect intersects with the current rectangle
     */
    public boolean intersects(Rectangle rect){
        // Strict comparisons: rectangles that only share an edge do not intersect, e.g.
        // [0,0,10,10] and [10,0,5,5].
        if (     this.top + this.height > rect.top && this.top < rect.top + rect.height
        		&& this.left + this.width > rect.left && this.left < rect.left + rect.width)
        	return true;
        return false;
    }
    /**
     * Determine whether rect intersects with the current rectangle
     */
    public boolean intersects(int l, int t, int w, int h){
        if (     this.top + this.height > t && this.top < t + h
        		&& this.left + this.width > l && this.left < l + w)
        	return true;
        return false;
    }

    /**
     * Expand the bounds size to totally fit the bounds rectangle
     */
    public void expand(Rectangle rectBounds){
        // Grows to the bounding box of both rectangles; rectBounds is unchanged.
        if (this.top > rectBounds.top){
            this.height += this.top - rectBounds.top;
            this.top = rectBounds.top;
        }
        if (this.left > rectBounds.left){
            this.width += this.left - rectBounds.left;
            this.left = rectBounds.left;
        }

        if (this.getBottom() < rectBounds.getBottom())
            this.setBottom(rectBounds.getBottom());
        if (this.getRight() < rectBounds.getRight())
            this.setRight(rectBounds.getRight());
    }

    /**
     * Get the clipping rectangle of a graphics
     */
    public void getClipRect(Graphics grx){
        this.left = grx.getClipX();
        this.width = grx.getClipWidth();
        this.top = grx.getClipY();
        this.height = grx.getClipHeight();
    }

    /**
     * Set the clipping rectangle of a graphics
     */
    public void setClipRect(Graphics grx){
        grx.setClip(this.left, this.top, this.width, this.height);
    }

    /**
     * Reset the current clipping rectangle to a sub rectangle of the current
     * clipping rectangle
     */
    public boolean combineClipRect(Graphics grx){
    	// Graphics.clipRect intersects with the existing clip, so the clip can only shrink; use
    	// setClipRect to restore a wider one.
    	grx.clipRect(this.left, this.top, this.width, this.height);
        //	return false if resulting rect is null...
        return ((grx.getClipWidth() * grx.getClipHeight()) != 0);
    }

    /**
     * Align the current rectangle in the parent rect according to the
     * parameter align. Multiple flag align can be used.
     */
    public void align(int align, Rectangle parentRect){
        this.align(align, parentRect.left, parentRect.top, parentRect.width, parentRect.height);
    }

    /**
     * Align the current rectangle in the parent rect dimension according to the
     * parameter align. Multiple flag align can be used.
     * Flags: 1 horizontal center, 2 vertical center, 4 left, 8 right, 0x10 top, 0x20 bottom.
     */
    public void align(int align, int pLeft, int pTop, int pWidth, int pHeight){
        // HCENTER takes precedence over LEFT and RIGHT. The shift rounds down: width 31 in a
        // parent of 100 gets offset 34; a wider child gets a negative offset.
        if ((align & Utils.ALIGN_HCENTER) != 0)
            this.left = pLeft + ((pWidth - this.width) >> 1);
        else{
            if ((align & Utils.ALIGN_LEFT) != 0)
                this.left = pLeft;
            // LEFT and RIGHT together stretch the width to fill the parent instead of moving the
            // rectangle.
            if ((align & Utils.ALIGN_RIGHT) != 0){
                if ((align & Utils.ALIGN_LEFT) != 0)
                    this.width = pLeft + pWidth - this.left;
                else
                    this.left = pLeft + pWidth -this.width;
            }
        }
        // Same rules vertically: VCENTER wins, and TOP with BOTTOM stretches the height.
        if ((align & Utils.ALIGN_VCENTER) != 0)
            this.top = pTop + ((pHeight - this.height) >> 1);
        else{
            if ((align & Utils.ALIGN_TOP) != 0)
                this.top = pTop;
            if ((align & Utils.ALIGN_BOTTOM) != 0){
                if ((align & Utils.ALIGN_TOP) != 0)
                    this.height = pTop + pHeight - this.top;
                else
                    this.top = pTop + pHeight - this.height;
            }
        }
    }

    /**
     * Center horizontally the current rectangle into the parent region.
     * @param parentRect
     * @param isRoot if true, the left position of parentRect is ignored
     */
    public void centerHorizontally(Rectangle parentRect, boolean isRoot){
        this.align(Utils.ALIGN_HCENTER, isRoot? 0 : parentRect.left, parentRect.top, parentRect.width, parentRect.height);
    }

    /**
     * Center vertically the current rectangle into the parent region.
     * @param parentRect
     * @param isRoot if true, the top position of parentRect is ignored
     */
    public void centerVertically(Rectangle parentRect, boolean isRoot){
        this.align(Utils.ALIGN_VCENTER, parentRect.left, isRoot? 0 : parentRect.top, parentRect.width, parentRect.height);
    }

    /**
     * Center perfectly the current rectangle into the parent region both horizontally and vertically.
     * @param parentRect
     * @param isRoot if true, the position of parentRect is ignored
     */
    public void center(Rectangle parentRect, boolean isRoot){
        this.align(Utils.ALIGN_CENTER, isRoot? 0 : parentRect.left, isRoot?0:parentRect.top, parentRect.width, parentRect.height);
    }

    /**
     * Center perfectly the current rectangle into the given region
     */
    public void center(Rectangle screen){
        this.align(Utils.ALIGN_CENTER, screen.left, screen.top, screen.width, screen.height);
    }

    /**
     * Align left the current rectangle into the parent width
     */
    public final void alignLeft(Rectangle parentRect){
        this.align(Utils.ALIGN_LEFT, parentRect.left, parentRect.top, parentRect.width, parentRect.height);
    }

    /**
     * Align right the current rectangle into the parent width
     */
    public final void alignRight(Rectangle parentRect){
        this.align(Utils.ALIGN_RIGHT, parentRect.left, parentRect.top, parentRect.width, parentRect.height);
    }

    /**
     * Align top the current rectangle into the parent height
     */
    public final void alignTop(Rectangle parentRect){
        this.align(Utils.ALIGN_TOP, parentRect.left, parentRect.top, parentRect.width, parentRect.height);
    }

    /**
     * Align bottom the current rectangle into the parent height
     */
    public final void alignBottom(Rectangle parentRect){
        this.align(Utils.ALIGN_BOTTOM, parentRect.left, parentRect.top, parentRect.width, parentRect.height);
    }
    
    /**
     * Compare two rectangles
     * @return true if the two rectangles have the same coordinates/size
     */
    public boolean isEqual(Rectangle rect){
    	// Precondition: rect is not null.
    	return (	this.left == rect.left && this.top == rect.top 
    			&& this.width == rect.width && this.height == rect.height);
    }

    /**
     * Determine whether the second rect is included in the first one
     */
    public static boolean includes(short l1, short t1, short w1, short h1, short l2, short t2, short w2, short h2){
        // The shorts are promoted to int, so these sums cannot overflow. Edges may coincide, so a
        // rectangle includes itself.
        if (	l1 <= l2 && t1 <= t2 
        		&& l1 + w1 >= l2 + w2 && t1 + h1 >= t2 + h2)
        	return true;
        return false;
    }

    /**
     * Determine whether rect is included in the current rectangle
     */
    public boolean includes(Rectangle r){
        if (	this.left <= r.left && this.top <= r.top 
        		&& this.getRight() >= r.getRight() && this.getBottom() >= r.getBottom())
        	return true;
        return false;
    }
    
    public boolean includes(int l, int t, int w, int h){
        if (	this.left <= l && this.top <= t 
        		&& this.getRight() >= l+w && this.getBottom() >= t+h)
        	return true;
        return false;
    }    

    /**
     *Determine whether the point is inside the
     *current rectangle element 
     */
    public boolean contains(int x, int y){
        // Half-open: a point on the right or bottom edge is outside.
        return	(x >= this.left && x < this.left + this.width
        		&& y >= this.top && y < this.top + this.height);
    }
    
    public String toString(){
    	return new StringBuffer("[").append(this.left).append(",").append(this.top).append(",").append(this.width).append(",").append(this.height).append("]").toString();
    }
}
