package com.garsazo.engine;

import com.garsazo.sapi.Control;

/**
 * return arguments upon event raising
 */
public class EventArgs{
    public int keyCode;// key code when fired on key pressing
    public Timer timer;//timer glued to a time event
    public int stateHandler; //state whose entry/exit fired the event
    public boolean forceExit;
    public boolean forceEntry;//those both flags are used for TYPE_CHANGE_STATE_EVENT
    /**
     * Reset to false at the end of execute().
     */
    public boolean handled = false; //set by user to stop processing of the event
    public int pointerX;
    public int pointerY;
    public int pointerDragDifX;
    public int pointerDragDifY;
    public Rectangle oldRect;
    public Rectangle newRect;
    public Object info;
    public Event event;
    /**
     * Overwritten by Event.raise() with the state handler current at raise time.
     */
    public int parentDomain = -1; //-1:default value, all other domain excluded

    public EventArgs(Event e) {
        event = e;
    }

    public int getEventType() {
        return event.type;
    }

    /**
     * Processors run in list order; setting handled stops the remaining ones.
     */
    public void execute() {
        if (event.procsCount == 0)
            return;
        
        for (int i = 0; i < event.procsCount; i++) {
            if(event.restrictedToCurrentState){
                //skip the processor if it is associated to another state handler.
                if(event.procsStateHandlers[i] != parentDomain ){
                    continue;
                }
            }
            
            if(event.type == Event.TYPE_POINTER_PRESSED_EVENT 
                    || event.type == Event.TYPE_POINTER_RELEASED_EVENT
                    || event.type == Event.TYPE_POINTER_DRAGGED_EVENT){
                if(event.procs[i] instanceof com.garsazo.sapi.Control){
                    //only controls in the current touch tree get the event, with coordinates relative to them
                    int[] tree = WindowManager.touchProcessingTreeHash;
                    // Without a touch tree no Control receives pointer events; other processors
                    // still do.
                    if(tree == null) continue;
                    int hash = event.procs[i].hashCode();
                    
                    int j = 0;
                    while(j < tree.length && tree[j] != hash){
                        j++;
                    }
                    if(j != tree.length){
                        // Coordinates are relative to the control only during its call and
                        // restored right after, so the next processor sees the original values.
                        // E.g. pointer 50 with offset 20 reads 30 during the call.
                        pointerX -= WindowManager.touchProcessingRelDifX[j];
                        pointerY -= WindowManager.touchProcessingRelDifY[j];
                        event.procs[i].processEvent(this);
                        pointerX += WindowManager.touchProcessingRelDifX[j];
                        pointerY += WindowManager.touchProcessingRelDifY[j];
                        if(handled)
                            break;
                    }
                    continue;
                }
                
            }
                event.procs[i].processEvent(this);
                if(handled)
                    break;
        }
        // The touch tree lasts one gesture and is dropped once the release event has been
        // delivered.
        if(event == WindowManager.POINTER_RELEASED_EVENT){
            WindowManager.touchProcessingTreeHash = null;
        }
        handled = false;
    }

    /**
     * get a clone of this instance depending on the event Type. return only the
     * interesting fields.
     */
    public EventArgs getClone() {
        // Copies only fields relevant to the event type; timer, rects and info are shared
        // references. handled starts false.
        EventArgs clone = new EventArgs(event);
        clone.parentDomain = this.parentDomain;

        switch (event.type) {
            case Event.TYPE_USER_EVENT:{
                clone.info = info; 
                break; }
            case Event.TYPE_TIMER_EVENT:{
                clone.timer = timer;
                break;
            }case Event.TYPE_CHANGE_STATE_EVENT:{
                clone.stateHandler = stateHandler;
                clone.forceEntry = forceEntry;
                clone.forceExit = forceExit;
                break;
            }case Event.TYPE_RECT_CHANGED_EVENT:{
                clone.oldRect = oldRect;
                clone.newRect = newRect;
                break;
            }
            case Event.TYPE_KEY_PRESSED_EVENT:
            case Event.TYPE_KEY_REPEATED_EVENT:
            case Event.TYPE_KEY_RELEASED_EVENT:{
                clone.keyCode = keyCode;
                break;
            }
            case Event.TYPE_POINTER_PRESSED_EVENT:
            case Event.TYPE_POINTER_DRAGGED_EVENT:
            case Event.TYPE_POINTER_RELEASED_EVENT:{
                clone.pointerX = pointerX;
                clone.pointerY = pointerY;
                clone.pointerDragDifX = pointerDragDifX;
                clone.pointerDragDifY = pointerDragDifY; 
                break;
            }
        }
        return clone;
    }

    /**
     * Primitive fields are kept; afterwards getEventType() fails because event is null.
     */
    public void dispose() {
        timer = null;
        event = null; 
        info = null;

        oldRect = null;
        newRect = null;
    }
}
