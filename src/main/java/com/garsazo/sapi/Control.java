package com.garsazo.sapi;

import com.garsazo.engine.EventArgs;
import com.garsazo.engine.IEventProcessor;
import com.garsazo.engine.Rectangle;
import com.garsazo.engine.WindowManager;
import com.garsazo.lcdui.PaintHandler;
import com.garsazo.utils.Debug;

/**
 * A node in the control tree. bounds are relative to the parent, children are kept packed at the
 * front of the array, and invalidations travel up to WindowManager.theForm, the only control that
 * can have no parent and still mark an area dirty.
 */
public class Control implements IEventProcessor
{
	/**
	 * A rectangle defining the size of this control
	 * relative to the top-left corner of its parent.
	 */
	public Rectangle bounds;
	
	/**
	 * This flag defines if the control should be painted
	 * or not. You can use this to make controls temporarily
	 * disappear.
	 */
	public boolean isVisible;
	
	/**
	 * Control parent. If null, this control is the main window
	 * or it is not attached to any control.
	 */
	public Control parent;
	
	/**
	 * Children controls and its length. This array is aligned to the left
	 * so the empty locations (if any) have null value.
	 */
	public Control[] children;
	/**
	 * Starting capacity of children; insertChildControl doubles it whenever it is full (10, 20,
	 * 40, ...).
	 */
	private static final int MAX_CHILDREN_CONTROLS = 10;

	/**
	 * Number of children controls.
	 */
	public int childrenCount;
	
	/**
	 * The auto-alignment flags for this control.
	 * @see #setAnchors(int)
	 */
	public int anchors;
	
	/**
	 * Variable dedicated to paintChilds() method, to calculate quickly
	 * the areas that need to be painted.
	 */
	public Rectangle cacheOverlap;
	
	/**
	 * Constructor. Assigns a new rectangle for this control
	 * and sets the childrenCount to 0 and the anchor types to none.
	 * @param bnd The new boundary rectangle for this control.
	 */
	public Control(Rectangle bnd)
	{
		bounds = null;
		// A new Rectangle, so the control does not hold the caller's object. With a null bnd,
		// bounds stays null and must be set before any method that reads it, such as invalidate or
		// alignToParent.
		if (bnd != null) bounds = new Rectangle(bnd);
		isVisible = true;
		children = null;
		childrenCount = 0;
		anchors = 0;
	}
	
	public void processEvent(EventArgs args)
	{
	}
	
	/** 
	 * Aligns this control inside its parent according to the given flags.
	 * Nothing is moved if it doesn't have a parent.
	 * @param alignFlags The flags to align this control.
	 * @param setAnchors If true, also sets the auto-anchoring to the
	 * alignment given in alignFlags.
	 */
	public void alignToParent(int alignFlags, boolean setAnchors)
	{
		// Bounds are relative to the parent, so the alignment area is the parent's size starting
		// at 0,0.
		if (parent != null) 
			bounds.align(alignFlags,0,0,parent.bounds.width,parent.bounds.height);
		
		if (setAnchors) setAnchors(alignFlags);
	}
	
	/**
	 * Sets the anchor alignment. When anchoring a control to any edges of
	 * its parent, its position and size will be recalculated automatically
	 * when the parent changes its size. 
	 * The rectangle
	 * bounds will be recalculated by
	 * changing the left and/or top attributes for the bounds, and the
	 * width and/or height, if the control is anchored to two opposing
	 * edges.
	 * Dont forget that the control has to be a children of the form
	 * (or of another control).
	 * @param alignFlags The flags to align this control.
	 */
	public void setAnchors(int alignFlags)
	{
		// Flags accumulate; use clearAnchors to drop ones set earlier.
		anchors |= alignFlags;
	}
	
	/**
	 * Clears the given alignFlags passed as parameter from the
	 * anchors opperations that has been previously set for this control.
	 * @param alignFlags The flags to align this control.
	 */
	public void clearAnchors(int alignFlags)
	{
		anchors &= ~alignFlags;
	}
	
	/**
	 * Resets the anchor alignment to 0 for this control.
	 */
	public void clearAnchors()
	{
		anchors = 0;
	}
	
	/**
	 * Updates the size and position of anchored children controls
	 * according (and depending) with the previous rectangle attributes
	 * of this parent control. For every children control of this:<br></br>
	 * - a child anchored to the center is moved by half of the size
	 * difference of this control.<br></br>
	 * - a child anchored only to the right (bottom) edge is moved by the
	 * whole size difference.<br></br>
	 * - a child anchored to both left and right (top and bottom) edges
	 * is resized by the size difference, and then its own anchored children
	 * are updated recursively.
	 * @param oldWidth The past (previous) width of this parent control.
	 * @param oldHeight The past (previous) height of this parent control.
	 */
	public void updateAnchoredChildren(int oldWidth, int oldHeight)
	{
		if (children == null || childrenCount == 0) return;
		boolean updateGrandChildren = false;
		int oldChildWidth=-1, oldChildHeight=-1;
		
		for (int i=0; i<childrenCount; i++)
		{
			Control child = children[i];
			// Bit 1 centres horizontally: a width change of 20 moves left by 10, and a change of
			// -5 moves it by -3, since >> rounds down. Bit 8 alone moves left by the full change,
			// while bits 8 and 4 together resize the width instead. Bits 2, 0x20 and 0x10 do the
			// same vertically.
			if (child == null || child.anchors == 0) continue;
			
			// horizontal resizing
			if ((child.anchors & 1) != 0)
				child.bounds.left += (bounds.width-oldWidth) >> 1;
			else if ((child.anchors & 8) != 0)
			{
				if ((child.anchors & 4) != 0)
				{
					oldChildWidth = child.bounds.width;
					updateGrandChildren = true;
					child.bounds.width += bounds.width - oldWidth;
				}
				else
					child.bounds.left += bounds.width - oldWidth;
			}
			
			// vertical resizing
			if ((child.anchors & 2) != 0)
				child.bounds.top += (bounds.height-oldHeight) >> 1;
			else if ((child.anchors & 0x20) != 0)
			{
				if ((child.anchors & 0x10) != 0)
				{
					oldChildHeight = child.bounds.height;
					updateGrandChildren = true;
					child.bounds.height += bounds.height - oldHeight;
				}
				else
					child.bounds.top += bounds.height - oldHeight;
			}
			
			// now update children's children (recursive)
			if (updateGrandChildren)
			{
				// Only one axis may have been resized; the other gets the child's current size, so
				// its difference is zero in the recursive call.
				if (oldChildWidth < 0) 
					oldChildWidth = child.bounds.width;
				else if (oldChildHeight < 0)
					oldChildHeight = child.bounds.height;
				
				child.updateAnchoredChildren(oldChildWidth,oldChildHeight);
				// Reset for each child, otherwise a later child would reuse this child's old
				// sizes.
				oldChildWidth = oldChildHeight = -1;
				updateGrandChildren = false;
			}
			
		}
	}
	
	/**
	 * Sets the state of this control. This provides an easy way of
	 * hide or show control.
	 * @param vis Set value to true to show control, or false to hide it.
	 */
	public void setVisible(boolean vis)
	{
		if (vis)
		{
			// if was hidden before, need to invalidate it
			if(!isVisible)
			{
				isVisible = vis;
				invalidate();
			}
		}
		else
		{
			// if was visible before, need to invalidate it
			if (isVisible)
			{
				isVisible = vis;
				invalidate();
			}
		}
	}
	
	/**
	 * Paints the contents of this control. It does nothing if this is
	 * only a plain default control. You must override this in your generated
	 * controls to show some contents.
	 */
	public void paint()
	{
	}
	
	/**
	 * Here we paint (and recursively, paint children of children) this control's children.
	 */
	public void paintChilds()
	{
		// dont do anything if no children
		if (childrenCount == 0) return;
    	
		// Each control keeps its own rectangle because a child's recursive paintChilds overwrites
		// only the child's, leaving this saved clip intact for restoring after every child.
		if (cacheOverlap == null)
			cacheOverlap = new Rectangle(0,0,0,0);
		
		// put the current clip bounds in the cacheOverlap rectangle
    	cacheOverlap.getClipRect(PaintHandler.g);
		for (int i=0; i<childrenCount; i++)
		{
			// Entries below childrenCount are expected to be non-null. Children paint in array
			// order, so later ones are drawn over earlier ones.
			Control child = children[i];
			if (child.isVisible)
			{
				// if the invalidated area(s) intersects the child's bounds, paint inside the child
				if (cacheOverlap.intersects(child.bounds))
				{
					// restrict the clip rectangle to the child bounds
					PaintHandler.g.clipRect(child.bounds.left, child.bounds.top, child.bounds.width, child.bounds.height);
					
					// translate the graphics paint origin to the child bounds origins
					PaintHandler.g.translate(child.bounds.left, child.bounds.top);
					
					// paint the children contents
					child.paint();
					// The graphics origin is now the child's corner, which matches the
					// parent-relative bounds its own children use.
					child.paintChilds();
					
					// translate to parent
					PaintHandler.g.translate(-child.bounds.left, -child.bounds.top);
				}
				// reset to the parent clip
				cacheOverlap.setClipRect(PaintHandler.g);
			}
		}
	}
	
	/**
	 * Invalidate a portion of the control, repainting (if allowed) from lowest
	 * child/grand-child to parents outwards. 
	 * @param clip The portion of this control to invalidate
	 */
	public void invalidate(Rectangle clip)
	{
		// invalidateClip moves and intersects the rectangle it receives, so it gets the result of
		// getClone rather than clip itself.
		invalidateClip(clip.getClone());
	}
	
	/**
	 * Invalidates all this control with its children on it, repainting
	 * (if allowed) from lowest child/grand-child to parents outwards. 
	 * The invalidated rectangle is passed up through the parents
	 * until the form is reached.
	 */
	public void invalidate()
	{
		// In the control's own coordinates: the whole control starting at 0,0.
		invalidateClip(new Rectangle(0,0,bounds.width,bounds.height));
	}
	
	/**
	 * Private method that invalidates inside this control, translating
	 * as it goes up to the parent the rectangle to invalidate, until
	 * the parent is the form (parent is null)
	 * @param clip
	 */
	private void invalidateClip(Rectangle clip)
	{
		// A detached control cannot reach the form, so nothing is marked dirty.
		if (parent == null && this != WindowManager.theForm) return;
	    
		// Converts from this control's coordinates to the parent's, then trims the result to this
		// control. For a control at 10,20 sized 30x40, invalidate() gives 10,20,30,40 in parent
		// coordinates.
		clip.move(this.bounds.left,this.bounds.top);
		clip.intersect(bounds);

		// Reaching here with no parent means this is theForm. A hidden parent stops the climb.
		if (parent == null)
			// Add to the theForm's dirty rectangle
	    {
	    	// An empty dirty rectangle, with zero or negative width or height, is replaced rather
	    	// than expanded, so its old position is not pulled into the area.
	    	if (WindowManager.dirtyRect.width > 0 && WindowManager.dirtyRect.height > 0)
				WindowManager.dirtyRect.expand(clip);
			else
				WindowManager.dirtyRect.copy(clip);
	    }
		else if (parent.isVisible)
			// Propagate up the tree
			parent.invalidateClip(clip);
	}
	
	/**
	 * Adds a new children to the end of the array of children of this control.
	 * It is a shortcut for calling insertChildControl with pos = childrenCount.
	 * @param newChild The new control to add.
	 */
	public void addChildControl(Control newChild)
	{
		insertChildControl(newChild, childrenCount);
	}
	
	/**
	 * Removes the child given by parameter, moving the children array
	 * to take the vacant space.
	 * @param child Control to remove.
	 */
    public void removeChildControl(Control child)
    {
    	// dont do anything if that control doesn't belong to this parent
    	if (child.parent != this) return;
    	
    	// re-paint if it was visible, before deleting it
    	if (child.isVisible)
    		child.invalidate();
    	
    	// count is the number of removed entries seen so far; every later entry is shifted left by
    	// that many, so the array stays packed with nulls at the end.
    	int count = 0;
    	for (int i = 0; i<childrenCount; i++)
    	{
    		if (children[i] == child)
    		{
    			count++;
    			childrenCount--;
    			children[i] = null;
    		}
    		if (count > 0 && i < childrenCount)
			{
				children[i] = children[i + count];
				children[i + count] = null;
			}
    	}
    	
    	// Cleared last, because the invalidate above still needs the parent chain to reach the
    	// form.
    	child.parent = null;
    }
    
    /**
     * Inserts a child control to a given position in the children array of this
     * parent control. If the destination control belongs to another control,
     * it gets removed from its previous parent, and it is automatically
     * added to this parent. If the children array of this control is null it
     * is created, and if it is full, its length is doubled.
     * @param newChild Control to insert.
     * @param pos Position before the new child will be added.
     */
	public void insertChildControl(Control newChild, int pos)
	{
		// if the new child to be added belongs to a previous parent, remove
		// the child from previous parent first.
		if (newChild.parent != null)
			newChild.parent.removeChildControl(newChild);
		
		// if the array of children is null, initialize it with a default
		// number of elements (MAX_CHILDREN_CONTROLS)
		if (children == null)
			children = new Control[MAX_CHILDREN_CONTROLS];
		// if the childrens array is full, get a bigger childrens array
		else if (childrenCount == children.length)
		{
			// Doubles the capacity, for example from 10 to 20; existing entries keep their
			// indices.
			Control bigfamily[] = new Control[children.length<<1];
			System.arraycopy(children, 0, bigfamily, 0, children.length);
			children = bigfamily;
			Debug.show("Warning: Max number of children reached. Increasing array to "+children.length);
		}
		
		// Shifts the entries from pos onward one slot right to free pos; pos is expected to be
		// between 0 and childrenCount.
		for (int i = childrenCount-1; i>=pos; i--)
			children[i+1] = children[i];
		
		// parent is set before the invalidate below, which needs it to reach the form.
		newChild.parent = this;
		children[pos] = newChild;
		childrenCount++;
		
		// check if child needs to be redrawn
		if (newChild.isVisible)
			newChild.invalidate();
	}
	
	/**
	 * Returns the number of parents from this control to the form object.
	 * @return the number of parents above this control
	 */
	public int getDepthLevel()
	{
		// 0 for a control without a parent, so a direct child of theForm returns 1.
		if (this.parent == null)
			return 0;
		else
			return this.parent.getDepthLevel() + 1;
	}

	/**
	 * Completely destroy this control, clearing recursively all its
	 * branches (children and children of children) and then removing
	 * itself from the parent. It is a shortcut to calling clear() and,
	 * if this has a parent, to removeChildControl().
	 */
	public void dispose()
	{
		// Children go first, while this control is still attached, so their invalidations can
		// still reach the form.
		clear();
		if (parent != null)
			parent.removeChildControl(this);
	}
	
	/**
	 * Clears children and children of children (recursively) from this
	 * control, keeping only this without childrens or group attachments. 
	 */
	public void clear()
	{
		// Each dispose removes children[0] from this control, which shifts the rest down and
		// decrements childrenCount; that is what ends the loop.
		while(childrenCount > 0)
			children[0].dispose(); // well, dispose only that of his own children
	}
}
