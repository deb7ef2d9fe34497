/*
 * Menu row made of a background sprite that sets its size and a label that fills it, with setFocus
 * swapping the background between an unfocused and a focused sprite.
 */
package usercode.controls;

import com.garsazo.engine.Rectangle;
import com.garsazo.engine.ResourceManager;
import com.garsazo.lcdui.Font;
import com.garsazo.lcdui.PaintHandler;
import com.garsazo.lcdui.Sprite;
import com.garsazo.sapi.Control;
import com.garsazo.sapi.Label;
import com.garsazo.utils.AString;

class Option extends Control
{
    boolean focus;
    /**
     * Field initializers run right after super(bounds), so this sprite is loaded before the
     * constructor resizes the row from it.
     */
    Sprite back = (Sprite) ResourceManager.getResourceItem(570);
    Label label;

    public Option(Rectangle bounds, AString txt) 
    {
        super(bounds);
        this.bounds.resize(back.getWidth(), back.getHeight());
        label = new Label(new Rectangle(0, 0, this.bounds.width, this.bounds.height), txt, (Font)ResourceManager.getResourceItem(1073), 18);
        addChildControl(label);
    }

    public void setFocus(boolean focus)
    {
        this.focus = focus;
        back = (Sprite) ResourceManager.getResourceItem(focus ? 572 : 570);
        // Only the background changes, so a repaint is requested here.
        invalidate();
    }

    public void setLabel(AString txt)
    {
        label.setText(txt);
    }
    
    public void paint()
    {
        PaintHandler.drawSprite(back, 0, 0);
    }
}
