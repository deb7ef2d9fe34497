/*
 * Draws a rounded hint box from four corner sprites, filled rectangles and border lines, with a
 * wrapped text label inside it. The constructor lays the label out in the given bounds. It then
 * shrinks the box and recenters it vertically around the text when enough height is left over.
 * Scroll arrows are added only when the label reports a nonzero scroll range. From then on, key
 * presses and pointer drags become up or down scroll steps on the label, followed by a repaint.
 */
package usercode.controls;

import com.garsazo.engine.EventArgs;
import com.garsazo.engine.Rectangle;
import com.garsazo.engine.ResourceManager;
import com.garsazo.engine.WindowManager;
import com.garsazo.lcdui.Font;
import com.garsazo.lcdui.PaintHandler;
import com.garsazo.lcdui.Sprite;
import com.garsazo.sapi.Control;
import com.garsazo.sapi.Label;
import com.garsazo.sapi.SpriteControl;
import com.garsazo.utils.AString;

public class HintControl extends Control {

    private Sprite lowerLeftCorner;
    private Sprite lowerRightCorner;
    
    private Sprite upperLeftCorner;
    private Sprite upperRightCorner;
    
    private Label hintLabel;
    
    private final int LINE_WIDTH = 1;
    private final int PADDING = 5;
    
    /**
     * Created only in addArrows, so both stay null when the text fits and no key or drag
     * processors are registered.
     */
    private SpriteControl upArrow;
    private SpriteControl downArrow;
    
    public HintControl(Rectangle bounds, AString text) {
        
        super(bounds);
        lowerLeftCorner = (Sprite) ResourceManager.getResourceItem(539);
        lowerRightCorner = (Sprite) ResourceManager.getResourceItem(540);
        upperLeftCorner = (Sprite) ResourceManager.getResourceItem(541);
        upperRightCorner = (Sprite) ResourceManager.getResourceItem(542);
        
        Font font = (Font) ResourceManager.getResourceItem(1073);
        // The label starts one corner width in from the left and half a corner height down, and
        // runs to the bottom of the control. Its width leaves a further 17 pixels on the right
        // beyond the corner width.
        hintLabel = new Label(new Rectangle(lowerLeftCorner.getWidth(),
                                            lowerLeftCorner.getHeight() / 2,
                                            this.bounds.width - 2 - 15 - lowerLeftCorner.getWidth(),
                                            this.bounds.height - lowerLeftCorner.getHeight() / 2),
                                            text,
                                            font,
                                            17);
        addChildControl(hintLabel);
        
        // Optimize Height. 
        int textHeight = hintLabel.getNumberOfLines() * font.getHeight();
        
        // Resizes only when the height left after the text and one corner height exceeds a full
        // font line. Example: height 100, font height 10, three lines and corner height 8 give 100
        // - 30 - 8 = 62 > 10.
        if(this.bounds.height - textHeight - lowerLeftCorner.getHeight() > font.getHeight()){
            
            // Continuing the example, the top moves down by (100 - 30) >> 1 = 35 and the height
            // becomes 30 + 8 = 38.
            updateChildsBounds(this.bounds.top + ((this.bounds.height - textHeight) >> 1), textHeight + lowerLeftCorner.getHeight());
            
        }
        
        if(hintLabel.getScrollRange() != 0) addArrows();
        
    }
    
    /**
     * Corners are inset by half their width, so the middle fill and the side borders sit half a
     * corner width in from each side. The upper and lower fills span between the corners.
     */
    public void paint() {

        // Corners
        PaintHandler.drawSprite(lowerLeftCorner, lowerLeftCorner.getWidth() / 2, bounds.height - lowerLeftCorner.getHeight());
        PaintHandler.drawSprite(lowerRightCorner, bounds.width - 3 * lowerRightCorner.getWidth() / 2,
                bounds.height - lowerRightCorner.getHeight());
        PaintHandler.drawSprite(upperLeftCorner, upperLeftCorner.getWidth() / 2, 0);
        PaintHandler.drawSprite(upperRightCorner, bounds.width - 3 * upperRightCorner.getWidth() / 2, 0);
        
        //Background
        PaintHandler.setColor(0xFF91A5FF);
        PaintHandler.fillRect(upperLeftCorner.getWidth(), 0,
                bounds.width - 2 * upperLeftCorner.getWidth(), upperLeftCorner.getHeight());// Upper part
        PaintHandler.fillRect(upperLeftCorner.getWidth()/2, upperLeftCorner.getHeight(), bounds.width - 2 * upperLeftCorner.getWidth() / 2,
                bounds.height - 2 * lowerLeftCorner.getHeight());// Middle part
        PaintHandler.fillRect(lowerLeftCorner.getWidth(),
                bounds.height - lowerLeftCorner.getHeight(), bounds.width - 2 * lowerRightCorner.getWidth(),
                lowerLeftCorner.getHeight());// Bottom part
        
        //Borders
        PaintHandler.setColor(0xFF001264);
        PaintHandler.drawLine(upperLeftCorner.getWidth(), 0, bounds.width - upperLeftCorner.getWidth(), 0);
        PaintHandler.drawLine(lowerLeftCorner.getWidth(), bounds.height - 1, bounds.width - lowerLeftCorner.getWidth(), bounds.height - 1);
        PaintHandler.drawLine(bounds.width - upperLeftCorner.getWidth() / 2 - 1, upperLeftCorner.getHeight(), bounds.width
               - upperLeftCorner.getWidth() / 2 - 1, bounds.height - upperLeftCorner.getHeight());
        PaintHandler.drawLine(upperLeftCorner.getWidth()/2, upperLeftCorner.getHeight(), upperLeftCorner.getWidth()/2, bounds.height - lowerLeftCorner.getHeight());
       
    }
    
    /**
     * Both arrows take their size from the up-arrow sprite and their position from alignToParent.
     * Registering here means scroll input is handled only for hints whose text overflows.
     */
    private void addArrows(){

        Sprite upArr = ResourceManager.getSprite(565);
        Sprite downArr = ResourceManager.getSprite(567);
        
        upArrow = new SpriteControl(new Rectangle(0, 0, upArr.getWidth(), upArr.getHeight()), upArr);
        addChildControl(upArrow);
        upArrow.alignToParent(17, true);

        downArrow = new SpriteControl(new Rectangle(0, 0, upArr.getWidth(), upArr.getHeight()), downArr);
        addChildControl(downArrow);
        downArrow.alignToParent(33, true);
        
        WindowManager.KEY_PRESSED_EVENT.addProcessor(this);
        WindowManager.POINTER_DRAGGED_EVENT.addProcessor(this);

    }
    
    public void processEvent(EventArgs args){
        
       // A key press passes its key code through. A drag maps by the sign of its vertical
       // difference, and zero maps to 0, which matches neither case, so nothing scrolls or
       // repaints.
       if(args.event == WindowManager.KEY_PRESSED_EVENT || args.event == WindowManager.POINTER_DRAGGED_EVENT)
       {
          // dragging the text up shows what is below it, as the down key does
          int key = args.event == WindowManager.KEY_PRESSED_EVENT ? args.keyCode
                  : args.pointerDragDifY < 0 ? WindowManager.KEY_DOWN : args.pointerDragDifY > 0 ? WindowManager.KEY_UP : 0;
          switch(key)
          {
          case WindowManager.KEY_DOWN:{          
              
              // The arrow's visibility follows the label's scroll result, and the control is
              // invalidated after every step, whether or not the label moved.
              if(hintLabel.scrollDown()){
                  downArrow.setVisible(false);
              }else{
                  downArrow.setVisible(true);
              }                            
              
              invalidate();
              
          }break;
          case WindowManager.KEY_UP:{                   
              
              if(hintLabel.scrollUp()){
                  upArrow.setVisible(false);
              }else{
                  upArrow.setVisible(true);
              }
              invalidate();
          }break;
          }                    
        
       }       
    }
    
    /**
     * Rebuilds the label rectangle with the constructor's formula so it follows the new top and
     * height. The label's current text is then set again so it is processed against those bounds.
     */
    public void updateChildsBounds(int top, int height){
        
        bounds.top = top;
        bounds.height = height;
        hintLabel.updateBounds(new Rectangle(lowerLeftCorner.getWidth(),
                                             lowerLeftCorner.getHeight() / 2,
                                             this.bounds.width - 2 - 15 - lowerLeftCorner.getWidth(),
                                             this.bounds.height - lowerLeftCorner.getHeight() / 2)); 
        hintLabel.setText(hintLabel.getText());
        
        invalidate();
    }
}
