package com.garsazo.states;

import com.garsazo.engine.EventArgs;
import com.garsazo.engine.IEventProcessor;
import com.garsazo.engine.Rectangle;
import com.garsazo.engine.ResourceManager;
import com.garsazo.engine.Timer;
import com.garsazo.engine.WindowManager;
import com.garsazo.sapi.Control;
import com.garsazo.sapi.SoftBar;

import usercode.controls.GraphicSoftBar;

public class State implements IEventProcessor {
    /**
     * Handler of the state that lies behind this one. If this state has no
     * background state, it remains -1 (a null state).
     */
    public int bkgState = StateMachine.STATE_HANDLER_NULL;

    /**
     * This is the parent control for all the controls in this state. It gets
     * the bounds of the form and is created when the state is initialized.
     */
    public Control parentControl;

    /**
     * This is a software button bar in a state. It may be visible or invisible
     * (depending on what the state wants or not).
     */
    protected SoftBar softBarControl;

    /**
     * This variable holds an array of timers which were paused because of a
     * state switching to background. They will be reinstated back to their
     * activity state when the background state becomes the action state again
     */
    public Timer[] pausedTimers;

    /**
     * This variable holds the resource handler for this state, which is loaded
     * when the state is initialized and unloaded when it is destroyed.
     * Defaults to 0.
     */
    public int resourceHandler = 0;

    /**
     * This variable hold whether this state is paused, because of being the
     * background for another state or not.
     */
    public boolean isPaused = false;

    public int inputMode = WindowManager.KEYBOARD_DEFAULT_MODE; 

    public State() {
    }

    /**
     * Steps run in a fixed order: the resource handler must be set before the IDs are marked and
     * the resources loaded. The controls must exist before entryState runs, so the hook can use
     * both.
     */
    protected void engineInternalInit() {
    	// First, load the resources
    	setResourceHandler();
        // Marking has to happen before LoadResource, because loading is what acts on the marked
        // IDs.
        markResourceIDsForAlphaParsing();
		ResourceManager.LoadResource(resourceHandler);

        // Now, set the form for this state its parent control
		parentControl = new Control(WindowManager.theForm.bounds);
        WindowManager.theForm.addChildControl(parentControl);
        
        initSoftBar();
        if (softBarControl != null) {
        	WindowManager.theForm.addChildControl(softBarControl);
        	// The parent control is shrunk by the bar's height so that state content ends where
        	// the soft bar begins.
        	parentControl.bounds.height -= softBarControl.bounds.height;
        }
        
        // Called last, once resources and controls are in place.
        entryState();
    }

    /**
     * Subclasses can override this and leave softBarControl null for a state without a bar. Every
     * setSoftBar helper then does nothing.
     */
    protected void initSoftBar() {
    	softBarControl = new GraphicSoftBar();
    }

    /**
     * Teardown runs in the reverse order of init: controls first, then resources, and the
     * disposeState hook last.
     */
    protected void engineInternalDestroy() {
        //de-register parent control from the form
        parentControl.dispose();
        if (softBarControl != null) {
        	softBarControl.dispose();
        }
        ResourceManager.UnloadResource(resourceHandler);
        disposeState();
    }

    /**
     * This is a method which is called when the state is initialized and
     * becomes the front state.
     */
    public void entryState() {
    }

    /**
     * This method is called by the state machine when this state switches to
     * background mode and there is a new state scheduled as front.
     */
    public void pauseState() {
    }

    /**
     * This method is called by the state machine when the state becomes visible
     * again.
     */
    public void resumeState() {
    }

    /**
     * This method is called when this state is destroyed, after its controls
     * and resources have been released.
     */
    public void disposeState() {
    }

    /**
     * This method is called when the state is initialized, and should be
     * overriden by the extending state in order to assign it the proper
     * resource handler.
     */
    protected void setResourceHandler() {
    }
    
    /**
     * This method is called when the state is initialized, and should be
     * overriden by the extending state in order to mark certain resource IDs
     * before the resources are loaded.
     */
    protected void markResourceIDsForAlphaParsing() {
    }    	
    
    public void processEvent(EventArgs info) {
    }
    
    /**
     * Both controls are grown by the size difference rather than set to newSize. For example,
     * going from 240x320 to 320x240 widens the parent by 80 and shortens it by 80. This keeps the
     * parent's earlier reduction for the soft bar.
     */
    public void screenSizeChanged(Rectangle oldSize, Rectangle newSize) {
    	if (parentControl != null) {
    		// Old size is captured before inflating so anchored children can be repositioned
    		// relative to it.
    		int oldW = parentControl.bounds.width;
    		int oldH = parentControl.bounds.height;

    		parentControl.bounds.inflate(newSize.width-oldSize.width, 
    								     newSize.height-oldSize.height);

    		parentControl.updateAnchoredChildren(oldW, oldH);
    		parentControl.invalidate();
    	}
    	
    	if (softBarControl != null) {
    		int oldW = softBarControl.bounds.width;
    		int oldH = softBarControl.bounds.height;
    		// The bar takes the full new width and is moved by the height change, so it stays at
    		// the bottom of the form.
    		softBarControl.bounds.resize(newSize.width, -1);
    		softBarControl.bounds.move(0, newSize.height-oldSize.height);
    		softBarControl.updateAnchoredChildren(oldW, oldH);
    		softBarControl.invalidate();
    	}
    }


    /**
     * Silently ignored when the state has no soft bar.
     */
    protected void setSoftButtons(int leftCommandID, int rightCommandID) {
    	if (softBarControl != null) {
    		softBarControl.setLabels(leftCommandID, rightCommandID);
    	}
    }

    protected void setSoftBarVisible(boolean isVisible) {
    	if (softBarControl != null) {
    		softBarControl.isVisible = isVisible;
    	}
    }

    protected void setSoftBarBackgroundColor(int color) {
    	if (softBarControl != null) {
    		softBarControl.setBackgroundColor(color);
    	}
    }

    protected void setSoftBarFont(int fontResID) {
    	if (softBarControl != null) {
    		softBarControl.setFont(fontResID);
    	}
    }
}
