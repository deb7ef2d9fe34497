/*
 * Draws one sprite, fetched from ResourceManager by resource index, at the control's top-left
 * corner; updateBall swaps in another sprite without requesting a repaint, so the change shows on
 * the next paint.
 */
package usercode.controls;

import com.garsazo.engine.Rectangle;
import com.garsazo.engine.ResourceManager;
import com.garsazo.lcdui.PaintHandler;
import com.garsazo.lcdui.Sprite;
import com.garsazo.sapi.Control;

class Ball extends Control
{
    Sprite ballSprite;
    public Ball(Rectangle bounds, int ballSpriteIdx)
    {
        super(bounds);

        ballSprite = (Sprite)ResourceManager.getResourceItem(ballSpriteIdx);
    }

    public void updateBall(int ballSpriteIdx){
        ballSprite = (Sprite)ResourceManager.getResourceItem(ballSpriteIdx);
    }

    public void paint()
    {
        PaintHandler.drawSprite(ballSprite, 0, 0);
    }
}
