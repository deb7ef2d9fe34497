/*
 * Paints two hill sprites, loaded when each instance's fields initialise, against the control's
 * bottom edge: the right hill flush with the right edge, and the left hill at x 0, drawn second.
 */
package usercode.controls;

import com.garsazo.engine.Rectangle;
import com.garsazo.engine.ResourceManager;
import com.garsazo.lcdui.PaintHandler;
import com.garsazo.lcdui.Sprite;
import com.garsazo.sapi.Control;

class Hills extends Control
{
    Sprite leftHill = (Sprite)ResourceManager.getResourceItem(1047);
    Sprite rightHill = (Sprite)ResourceManager.getResourceItem(1048);

    public Hills(Rectangle bounds)
    {
        super(bounds);
    }

    public void paint()
    {
        PaintHandler.drawSprite(rightHill, bounds.width - rightHill.getWidth(), bounds.height - rightHill.getHeight());
        PaintHandler.drawSprite(leftHill, 0, bounds.height - leftHill.getHeight());
    }
}
