/*
 * A soft-key bar that, in graphic mode, draws sprite buttons at the left, centre and right and
 * turns pointer presses over the left or right sprite into soft-key presses. In text mode,
 * setLabels, processEvent and paint defer to SoftBar. Sprites are chosen by mapping label text
 * ids, offset by the selected language, to sprite ids. The bar listens for pointer-pressed events
 * from construction until dispose. The mode is checked at each call, so set it before setLabels
 * for the labels to take the intended form.
 */
package usercode.controls;

import com.garsazo.engine.Event;
import com.garsazo.engine.EventArgs;
import com.garsazo.engine.ResourceManager;
import com.garsazo.engine.WindowManager;
import com.garsazo.lcdui.PaintHandler;
import com.garsazo.lcdui.Sprite;
import com.garsazo.sapi.SoftBar;

import usercode.states.GameMap;

public class GraphicSoftBar extends SoftBar{

    /**
     * Fill colour of the graphic-mode background, shared by all instances.
     */
    protected static int backgroundColor = 0;
    private final byte LEFT_BUTTON = 0, MIDDLE_BUTTON = 1, RIGHT_BUTTON = 2;
    private boolean graphicMode = true;
    private Sprite leftButton, middleButton, rightButton;

    public GraphicSoftBar()
    {
        WindowManager.POINTER_PRESSED_EVENT.addProcessor(this);
    }

    public void setGraphicMode(boolean graphicMode)
    {
        this.graphicMode = graphicMode;
    }

    public void setLabels(int leftLabelID, int rightLabelID)
    {

        // super.setLabels is not called in graphic mode, so the base bar's text labels stay as
        // they were.
        if(graphicMode)
        {
            createButton(LEFT_BUTTON, getSpriteId(leftLabelID));
            createButton(RIGHT_BUTTON, getSpriteId(rightLabelID));
        }
        else
            super.setLabels(leftLabelID, rightLabelID);
    }

    public void setMiddleButton(int middleLabelId)
    {
        // Text mode has no middle button, so the id is ignored there.
        if(graphicMode)
            createButton(MIDDLE_BUTTON, getSpriteId(middleLabelId));
    }

    // Maps a soft key label text id (for the selected language) to a button sprite id, -1 if none.
    private int getSpriteId(int txtId)
    {

        int spriteId;

        // Each known id is compared with its base plus GameMap.selLanguage, and the first match
        // wins: with selLanguage 1, txtId 1099 misses the first group and matches 1098 + 1, giving
        // sprite 1064.
        if (txtId == 1096 + GameMap.selLanguage
                || txtId == 1108 + GameMap.selLanguage
                || txtId == 1116 + GameMap.selLanguage
                || txtId == 1102 + GameMap.selLanguage
                || txtId == 1106 + GameMap.selLanguage
                || txtId == 1120 + GameMap.selLanguage
                || txtId == 1114 + GameMap.selLanguage)
        {
            spriteId = 1063;
        }
        else if (txtId == 1098 + GameMap.selLanguage)
        {
            spriteId = 1064;
        }
        else if (txtId == 1118 + GameMap.selLanguage)
        {
            spriteId = 1066;
        }
        else if (txtId == 1122 + GameMap.selLanguage)
        {
            spriteId = 1067;
        }
        else if (txtId == 1104 + GameMap.selLanguage
                || txtId == 1112 + GameMap.selLanguage)
        {
            spriteId = 1062;
        }
        else if (txtId == 1124 + GameMap.selLanguage)
        {
            spriteId = 1065;
        }
        else
        {
            // -1 makes createButton store null, so that button is neither painted nor pressable.
            spriteId = -1;
        }

        return spriteId;
    }

    private void createButton(byte buttonType, int spriteId)
    {
        switch (buttonType)
        {
            case LEFT_BUTTON:
                leftButton = spriteId != -1 ? ResourceManager.getSprite(spriteId) : null;
                break;

            case MIDDLE_BUTTON:
                middleButton = spriteId != -1 ? ResourceManager.getSprite(spriteId) : null;
                break;

            case RIGHT_BUTTON:
                rightButton = spriteId != -1 ? ResourceManager.getSprite(spriteId) : null;
                break;
        }
    }

    public void processEvent(EventArgs args)
    {
        if(graphicMode)
        {
            // In graphic mode, every other event type is dropped rather than passed to SoftBar.
            if(args.event.type == Event.TYPE_POINTER_PRESSED_EVENT)
            {
                // The left zone runs from x 0 to hLabelOffset + sprite width and is checked first,
                // so it wins where the zones overlap; an offset of 4 and a width of 30 accept x
                // below 34.
                if(leftButton != null && args.pointerX < hLabelOffset + leftButton.width)
                {
                    // Reuses the shared key-pressed event's args, setting the key code before
                    // raising it, so listeners see a normal soft-key press.
                    WindowManager.KEY_PRESSED_EVENT.args.keyCode = WindowManager.KEY_SOFT_LEFT;
                    WindowManager.KEY_PRESSED_EVENT.raise();
                }
                else if(rightButton != null && args.pointerX >= bounds.width - hLabelOffset - rightButton.width)
                {
                    WindowManager.KEY_PRESSED_EVENT.args.keyCode = WindowManager.KEY_SOFT_RIGHT;
                    WindowManager.KEY_PRESSED_EVENT.raise();
                }
            }
        }
        else
            super.processEvent(args);
    }

    public void paint()
    {
        if(graphicMode)
        {
            PaintHandler.setColor(backgroundColor);
            PaintHandler.fillRect(0, 0, bounds.width, bounds.height);
            
            if (leftButton != null)
                PaintHandler.drawSprite(leftButton, hLabelOffset, bounds.height - leftButton.height >> 1);
            if (middleButton != null)
            {
                PaintHandler.drawSprite(middleButton, (bounds.width - middleButton.width) >> 1,
                        (bounds.height - middleButton.height) >> 1);
            }
            if (rightButton != null)
                PaintHandler.drawSprite(rightButton, bounds.width - hLabelOffset - rightButton.width, bounds.height - rightButton.height >> 1);
        }
        else
            super.paint();
    }

    public void dispose()
    {
        super.dispose();
        // Unregisters the pointer listener added in the constructor.
        WindowManager.POINTER_PRESSED_EVENT.removeProcessor(this);
    }
}
