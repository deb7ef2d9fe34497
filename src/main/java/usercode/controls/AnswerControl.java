/*
 * Builds a row holding a text label with a checkbox animation to its right, sized to enclose both
 * and placed at the requested top-left corner; setFocus shows or hides the check mark in that
 * animation and requests a repaint.
 */
package usercode.controls;

import com.garsazo.engine.Rectangle;
import com.garsazo.engine.ResourceManager;
import com.garsazo.lcdui.Font;
import com.garsazo.lcdui.RawAnimation;
import com.garsazo.sapi.Animation;
import com.garsazo.sapi.Control;
import com.garsazo.sapi.Label;
import com.garsazo.utils.AString;

import resources.IAni;

public class AnswerControl extends Control{
    
    private final int CHECK_MARK_IDX = 1;

    AString txt;
    Font font;
    Animation checkbox;
    Label label;
    
    public AnswerControl(Rectangle bounds, AString txt, Font font) 
    {
        super(bounds);
        
        this.font = font;
        this.txt = txt;
        
        RawAnimation raw = RawAnimation.createCopy((RawAnimation)ResourceManager.getResourceItem(IAni.LABYRINTH_ANSW_CHECKBOX));
        
        int txtLength = font.getStringWidth(txt);
        int txtHeight = font.getHeight();
        
        int right = 0, bottom = 0;
        // Scans every control of frame 0 for the largest right and bottom edges, giving the
        // checkbox's extent measured from the origin.
        for(int i = 0; i < raw.getControlsCount(0); i++)
        {
            Rectangle bnds = raw.getControl(0, i).getBounds();
            if(right < bnds.getRight())
                right = bnds.getRight();
            if(bottom < bnds.getBottom())
                bottom = bnds.getBottom();
        }
        
        // Bottom-aligns the text with the checkbox: top is bottom - txtHeight, so bottom 20 and
        // font height 12 put the label at y = 8.
        label = new Label(new Rectangle(0,  bottom - txtHeight, txtLength, txtHeight), txt, font, 18);

        // The checkbox starts at the label's right edge, with the extent found above as its width
        // and height.
        checkbox = new Animation(raw, new Rectangle(label.bounds.getRight(), 0,  right, bottom) );
        
        // Own size is the union of label and checkbox; moveTo then reads the constructor's bounds
        // argument, not this.bounds, so only the caller's left and top are kept.
        this.bounds = new Rectangle(label.bounds);
        this.bounds.expand(checkbox.bounds);
        this.bounds.moveTo(bounds.left, bounds.top);
        
                
        addChildControl(checkbox);
        addChildControl(label);
        
    }
    
    public void setFocus(boolean focus)
    {
        // Control 1 of frame 0 serves as the check mark: true shows it and false hides it.
        checkbox.data.getControl(0, CHECK_MARK_IDX).setVisible(focus);
        invalidate();
    }
    
}
