/*
 * Vertical menu that shows as many option rows as fit in its height, marks the highlighted row
 * with a cog sprite and shifts that row right by the cog's width. Keys, pointer presses and drags
 * change the selection through scrollUp and scrollDown. These either move the highlight within the
 * visible rows or keep it in place and relabel every row from the options array. A timer tick runs
 * updatePos, which slides rows that are no longer highlighted back to the left edge. selection
 * indexes the full options array and visibleSelection indexes the child rows, and updateOptions
 * relies on their difference being the option shown in the first row.
 */
package usercode.controls;

import com.garsazo.engine.Event;
import com.garsazo.engine.EventArgs;
import com.garsazo.engine.Rectangle;
import com.garsazo.engine.ResourceManager;
import com.garsazo.engine.Timer;
import com.garsazo.engine.WindowManager;
import com.garsazo.lcdui.PaintHandler;
import com.garsazo.lcdui.Sprite;
import com.garsazo.sapi.Control;

public class MenuControl extends Control
{
    private static final int UPDATE_TIME = 40;
    public Event optionSelected;

    private final byte DIRECTION_NONE = -1;
    private final byte DIRECTION_UP   = 0;
    private final byte DIRECTION_DOWN = 1;
    /**
     * Set by the first drag that lands outside every row, and reset to none on a press or when a
     * drag is over a row.
     */
    private byte scrollDirection = DIRECTION_NONE;

    private int[] options;
    private int selection;
    /**
     * Index of the highlighted row among the children; selection minus this value is the option
     * shown in the first row.
     */
    private int visibleSelection;
    private int visibleOptionsNb;
    
    private Sprite cogSprite;
    /**
     * xOffset is the cog width and becomes the highlighted row's left position; yOffset is set in
     * init.
     */
    int xOffset, yOffset;
    
    Timer updatePosTimer;
    
    public MenuControl(Rectangle bounds, int[] options) 
    {
        super(bounds);
        this.options = options;
        
        optionSelected = new Event();
        
        cogSprite = (Sprite)ResourceManager.getResourceItem(560);
        // Must be set before init, which places the highlighted row at xOffset and widens the
        // bounds by it.
        xOffset = cogSprite.getWidth();
        
        // selection is still zero here, so the first row starts focused.
        init();
        
        updatePosTimer = new Timer(UPDATE_TIME, true);
        updatePosTimer.tickEvent.addProcessor(this);
        updatePosTimer.start();
        
        WindowManager.KEY_PRESSED_EVENT.addProcessor(this);
        WindowManager.KEY_REPEATED_EVENT.addProcessor(this);
        WindowManager.registerToPointerEvents(this);
    }
    
    public void init()
    {
        // Rows are added until the next one would overflow the control height; options beyond that
        // are shown only by relabeling the visible rows.
        int optionsHeight = 0;
        visibleOptionsNb = 0;
        for(int i = 0; i < options.length; i++) 
        {
            Option option = new Option(bounds, ResourceManager.getString(options[i]));
            optionsHeight += option.bounds.height;
            if(optionsHeight > bounds.height) 
            {
                // the last one is not inserted
                optionsHeight -= option.bounds.height;
                break;
            }
            addChildControl(option);
            option.setFocus(selection == i);
            visibleOptionsNb ++;
        }
        
        // center the cog sprite vertically on an option
        yOffset = (children[0].bounds.height - cogSprite.getHeight()) >> 1;
        // Spare height is split evenly between rows with the remainder centered: for a height of
        // 200 with three 50-high rows, diff is 50, offset 16, realDiff 48 and top 9, so the rows
        // sit at 9, 75 and 141.
        int diff = bounds.height - optionsHeight;
        int offset = diff / visibleOptionsNb;
        int realDiff = offset * visibleOptionsNb;
        int top = (offset >> 1) + ((diff - realDiff) >> 1);
      
        // Width covers the cog plus one row, so the shifted highlighted row stays inside the
        // bounds.
        bounds.width = xOffset + children[0].bounds.width; 
        for(int i = 0; i < visibleOptionsNb; i++)
        {
            if (visibleOptionsNb == 2)
            {
                // With exactly two rows, the start moves down by a further half gap plus half
                // remainder, and the gap between rows shrinks to offset/30.
                children[i].bounds.moveTo(i == selection ? xOffset : 0, top + (offset >> 1) + ((diff - realDiff) >> 1));
                top += children[i].bounds.height + (offset/30);  
            }
            else
            {
                children[i].bounds.moveTo(i == selection ? xOffset : 0, top);
                top += children[i].bounds.height + offset;
            }
        }
    }
    
    public void paint()
    {
        PaintHandler.drawSprite(cogSprite, 0, children[visibleSelection].bounds.top + yOffset);
    }

    public void scrollUp(int step, boolean cricular)
    {
        // A step that stays inside the array moves the highlight when its target row is on screen,
        // otherwise it keeps the row and relabels to scroll the window; at the top, circular mode
        // wraps to the last option in the last row.
        if(selection >= step)
        {
            selection -= step;
            if(visibleSelection >= step) 
            {
                updateSelection(visibleSelection - step);
            }
            else
            {
                updateOptions();
            }
        }
        else if (cricular == true)
        {
            selection = options.length - 1;
            updateSelection(visibleOptionsNb - 1);
            // Relabels rows starting at options.length minus visibleOptionsNb, so the last option
            // lands in the last row.
            updateOptions();
        }
    }

    public void scrollDown(int step, boolean circular)
    {
        // With 8 options and 4 rows, at selection 3 on row 3 a step of 1 gives selection 4, the
        // highlight stays on row 3 and the rows show options 1 to 4.
        if(selection < options.length - step)
        {
            selection += step;
            if(visibleSelection < visibleOptionsNb - step) 
            { 
                updateSelection(visibleSelection + step);
            }
            else
            {
                updateOptions();
            }
        }
        else if (circular == true)
        {
            // Wraps to the first option in the first row.
            selection = 0;
            updateSelection(0);
            updateOptions();
        }
    }

    private void updateSelection(int selection)
    {
        ((Option)children[visibleSelection]).setFocus(false);
        visibleSelection = selection;
        // The new row jumps straight to xOffset, while updatePos slides the previous one back over
        // later ticks.
        children[visibleSelection].bounds.left = xOffset;
        ((Option)children[visibleSelection]).setFocus(true);
        invalidate();
    }
    
    private void updatePos()
    {
        for(int i = 0; i < visibleOptionsNb; i++)
        {
            if((children[i].bounds.left > 0) && (visibleSelection != i))
            {
                // Each tick moves a row that is out of place by a quarter of the cog width,
                // clamped at zero.
                children[i].bounds.left -= (xOffset >> 2);
                if(children[i].bounds.left < 0)
                    children[i].bounds.left = 0; 

            } 
        }
        invalidate();
    }

    public void focusSelection(int selection)
    {
        // Takes a visible row index, so the row difference is the step and the highlight moves
        // straight to that row; zero steps calls scrollUp(0), which only refocuses the current
        // row.
        int steps = selection - visibleSelection;
        if(steps > 0)
        {
            scrollDown(steps, true);
        }
        else
        {
            scrollUp(-steps, true);
        }
    }
    
    public void processEvent (EventArgs args)
    {
        if ((args.event == WindowManager.KEY_PRESSED_EVENT) || (args.event == WindowManager.KEY_REPEATED_EVENT))
        {
            switch (args.keyCode)
            {
                // The left soft key and the select key both confirm the current option.
                case WindowManager.KEY_SOFT_LEFT:
                case WindowManager.KEY_SELECT:
                    optionSelected.raise();
                    break;

                case WindowManager.KEY_DOWN:
                    scrollDown(1, true);
                    break;

                case WindowManager.KEY_UP:
                    scrollUp(1, true);
                    break;
            }
        }   
        else if(args.event == WindowManager.POINTER_PRESSED_EVENT)
        {
            for(int i = 0; i < visibleOptionsNb; i++)
            {
                // A press on the highlighted row confirms it; a press on another row only moves
                // the highlight.
                if(children[i].bounds.contains(args.pointerX, args.pointerY))
                {
                    if(i == visibleSelection)
                    {
                        optionSelected.raise();
                    }
                    else
                    {
                        focusSelection(i);
                    }
                    break;
                }
            }
            this.scrollDirection = DIRECTION_NONE;
        }
        else if(args.event == WindowManager.POINTER_DRAGGED_EVENT)
        {
            for(int i = 0; i < visibleOptionsNb; i ++)
            {
                if(children[i].bounds.contains(args.pointerX, args.pointerY))
                {
                    if(i != visibleSelection)
                    {
                        focusSelection(i);
                    }
                    this.scrollDirection = DIRECTION_NONE;
                    return;
                }
            }
            
            // Only drags outside all rows scroll, and they never wrap; drags against the direction
            // set by the first such drag are ignored until it resets.
            if(scrollDirection == DIRECTION_NONE)
            {
                scrollDirection = ((args.pointerDragDifY > 0) ? DIRECTION_DOWN : DIRECTION_UP);
            }
            
            if((args.pointerDragDifY > 0) && (scrollDirection == DIRECTION_DOWN))
            {
                scrollDown(1,false);
            }
            else if((args.pointerDragDifY < 0) && (scrollDirection == DIRECTION_UP))
            {
                scrollUp(1,false);
            }
        }
        else if (updatePosTimer != null && args.event == updatePosTimer.tickEvent)
        {
            updatePos();
        }
    }
    
    public int getSelected()
    {
        return selection;
    }
    
    private void updateOptions()
    {
        // For selection 5 on row 3, this relabels the rows with options 2 onward.
        int optionIdx = selection - visibleSelection;
        for(int i = 0; i < visibleOptionsNb; i++)
        {
            ((Option)children[i]).setLabel(ResourceManager.getString(options[optionIdx ++]));
        }
    }
    
    public void dispose()
    {
        super.dispose();
        // Undoes the timer and the key and pointer registrations made in the constructor.
        updatePosTimer.kill();
        updatePosTimer = null;
        WindowManager.KEY_PRESSED_EVENT.removeProcessor(this);
        WindowManager.KEY_REPEATED_EVENT.removeProcessor(this);
        WindowManager.unregisterFromPointerEvents(this);
    }
}
