package com.garsazo.states;

import com.garsazo.engine.Controller;
import com.garsazo.engine.Event;
import com.garsazo.engine.EventArgs;
import com.garsazo.engine.IEventProcessor;
import com.garsazo.engine.Timer;
import com.garsazo.engine.WindowManager;
import com.garsazo.sapi.Control;
import com.garsazo.utils.Debug;

import usercode.states.LoadingScreen;
import usercode.states.SoundsScreen;

/**
 * Only one instance exists. It listens for its own change-state event and for canvas resizes, so
 * state switches run when the event is processed rather than inside the caller.
 */
public class StateMachine implements IEventProcessor {

    /**
     * This is a static array of all the currently instantiated states in the
     * machine, indexed by state handler.
     */
    public static State[] registeredStates;
    /**
     * Indexed by the same handler as registeredStates.
     */
    public static IStateBuilder[] stateBuilders;

    /**
     * This is an event which can only be raised by the state machine in order
     * to request a toggle of the current state
     */
    private static Event EVENT_CHANGE_STATE = new Event();
	
    private static StateMachine instance;

    public static final int STATE_HANDLER_NULL = -1;

    /**
     * This variable stores the current state handler. It refers to the index
     * in the "registeredStates" array
     */
    public static int currentStateHandler = STATE_HANDLER_NULL;

    /**
     * This variable stores the state handler of the last registered state.
     * Every time a new state is registered, the value is incremented by 1.
     */
    public static int lastRegisteredState = STATE_HANDLER_NULL;
    public static int lastRegisteredStateForFlip = STATE_HANDLER_NULL;

    /**
     * If states were registered before initialize, the array is sized exactly to them. Otherwise
     * it starts at 20 and registerState grows it.
     */
    private StateMachine() {
        EVENT_CHANGE_STATE.addProcessor(this);
        if (lastRegisteredState >= 0) {
            registeredStates = new State[lastRegisteredState+1];
        } else {
            // the number of states is not known ahead of time
            registeredStates = new State[20];
        }
        WindowManager.CANVAS_SIZE_CHANGED.addProcessor(this);
    }

    /**
     * Fails fast when the entry state was never registered (handler still -1).
     */
    public static void initialize() {
        instance = new StateMachine();
        int entryPoint = SoundsScreen.stateHandler;
        entryPoint = LoadingScreen.stateHandler;        
        if(entryPoint<0){
            throw new RuntimeException("Entry point not set! Set the property PROJECT_ENTRY_POINT to set the first state of the game.");
        }
        transitTo(entryPoint,true);
    }

    /**
     * Handlers are handed out sequentially from 0. Both arrays double when the last slot is taken.
     * Before initialize, registeredStates is still null and only the builder array grows.
     */
    public static int registerState(IStateBuilder stateBuilder) {
        if (registeredStates != null && lastRegisteredState == registeredStates.length-1) {
            // array is full, double its size
            State[] newArray = new State[registeredStates.length*2];
            System.arraycopy(registeredStates, 0, newArray, 0, registeredStates.length);
            registeredStates = newArray;
        }

        if (stateBuilders == null) {
            stateBuilders = new IStateBuilder[20];
        } else if (lastRegisteredState == stateBuilders.length-1) {
            IStateBuilder[] newBuilderArray = new IStateBuilder[stateBuilders.length*2];
            System.arraycopy(stateBuilders, 0, newBuilderArray, 0, stateBuilders.length);
            stateBuilders = newBuilderArray;
        }

        // A null builder is accepted here, but initState throws when that handler is entered.
        if (stateBuilder == null) {
            Debug.show("WARNING: State with no builder was registered. " +
                       "Game will crash if this state is instantiated!");
        }
        stateBuilders[++lastRegisteredState] = stateBuilder;
        return lastRegisteredState;
    }

    /**
     * Users should call this method when they want to switch to a certain 
     * state. 
     */
    public static void transitTo(int stateHandler, boolean clearBackState) {
        transitTo(stateHandler,clearBackState,false);
    }
    /**
     * This only fills in and raises the shared change-state event. The switch itself happens in
     * changeState. clearBackState disposes the current state instead of pausing it. resetEntity
     * rebuilds the target even if it is alive.
     */
    public static void transitTo(int stateHandler, boolean clearBackState, boolean resetEntity) {
        // postpone state change until the current action has been finished
        Event e = EVENT_CHANGE_STATE;
        e.type = Event.TYPE_CHANGE_STATE_EVENT;
        e.args.stateHandler = stateHandler;
        e.args.forceExit = clearBackState;        
        e.args.forceEntry = resetEntity;
        e.raise();
    }

    public void processEvent(EventArgs args) {
		if (args.event == EVENT_CHANGE_STATE) {
    		changeState(args.stateHandler, args.forceExit, args.forceEntry);
		} else if(args.event == WindowManager.CANVAS_SIZE_CHANGED) {
    		if (currentStateHandler == STATE_HANDLER_NULL) {
    			return; // no active state
    		}
			// WILL GO THROUGH ALL THE LINKED BACKGROUND STATES TOO
			for (State s=getCurrentState(); s!=null; ) {
	
	            s.screenSizeChanged(args.oldRect, args.newRect);
	            
	            // next bkg state
	            if (s.bkgState == STATE_HANDLER_NULL) {
	                s = null;
	            } else {
	                s = registeredStates[s.bkgState];
	            }
			}
		}
    }	

    /**
     * Without clearBackState, the current state is paused and becomes the new state's background.
     * With it, the current chain is disposed down to, but not including, the target. Re-entering
     * the current state instead disposes it and keeps its old background. A target that still
     * exists is resumed with its own bkgState, not rebuilt.
     */
    static void changeState(int stateHandler, boolean clearBackState, boolean resetEntity) {
        int bkgState = STATE_HANDLER_NULL;
        //REmove current state first:
        if (clearBackState) {
            if (stateHandler == currentStateHandler) {
                bkgState = registeredStates[stateHandler].bkgState;
                disposeState(stateHandler);
            } else if (currentStateHandler != STATE_HANDLER_NULL) {
                disposeStateRecursively(currentStateHandler,stateHandler);
            }
        } else {
            bkgState = currentStateHandler;
            pauseState(currentStateHandler);
        }

        // Set new state here
        currentStateHandler = stateHandler;

        // Passing STATE_HANDLER_NULL leaves no active state.
        if (currentStateHandler == STATE_HANDLER_NULL) {
            return;
        }

        State nextState = registeredStates[currentStateHandler];

        // if user forces entity reset, need to dispose of it first
        if (resetEntity && nextState != null) {
            // Without this, a state rebuilt on top of itself would have itself as background.
            if (bkgState == currentStateHandler) {
                bkgState = nextState.bkgState; // rebuilt over itself: it keeps its own background
            }
            disposeState(currentStateHandler);
            nextState = null;
        }

        // Add next state
        if (nextState == null) {
            initState(currentStateHandler,bkgState);            
        } else {
            resumeState(currentStateHandler);
        }
    }
	
    /**
     * The new state is stored and given its background before engineInternalInit, so entryState
     * already sees bkgState.
     */
    static void initState(int stateHandler, int backgroundState){
    	if (stateBuilders[stateHandler] == null) {
    		throw new RuntimeException("State " + stateHandler + " has no IStateBuilder! It cannot be instantiated");
    	}
        State nextState = stateBuilders[stateHandler].getState();
        registeredStates[stateHandler] = nextState;
        nextState.bkgState = backgroundState;
        nextState.engineInternalInit();
    }

    /**
     * Events, input processors and update listeners tied to this handler are removed before
     * teardown, so none reach the destroyed state. The slot is then nulled so the next entry
     * rebuilds it.
     */
    static void disposeState(int stateHandler){
        State theState = registeredStates[stateHandler];
        Event.discardDomainEvents(stateHandler);
        WindowManager.KEY_PRESSED_EVENT.removeProcessorsWithStateHandler(stateHandler);
        WindowManager.KEY_REPEATED_EVENT.removeProcessorsWithStateHandler(stateHandler);
        WindowManager.KEY_RELEASED_EVENT.removeProcessorsWithStateHandler(stateHandler);
        WindowManager.POINTER_PRESSED_EVENT.removeProcessorsWithStateHandler(stateHandler);
        WindowManager.POINTER_DRAGGED_EVENT.removeProcessorsWithStateHandler(stateHandler);
        WindowManager.POINTER_RELEASED_EVENT.removeProcessorsWithStateHandler(stateHandler);
        Controller.removeUpdateListenersFromState(stateHandler);

        theState.engineInternalDestroy();

        registeredStates[stateHandler] = null;
        theState = null;
        
        Controller.gc();        
    }

    /**
     * Disposes the deepest background first. The walk stops at nextStateHandler, which survives
     * and is resumed afterwards. Each link is cut before recursing.
     */
    static void disposeStateRecursively(int stateHandler, int nextStateHandler) {
        int bkgState = registeredStates[stateHandler].bkgState;
        if (bkgState != STATE_HANDLER_NULL && bkgState != nextStateHandler) {
            registeredStates[stateHandler].bkgState = STATE_HANDLER_NULL;
            disposeStateRecursively(bkgState,nextStateHandler);
        }
        disposeState(stateHandler);
    }

    /**
     * The timers paused here are kept on the state so resumeState can restart exactly these. The
     * state's hook runs after its timers are stopped.
     */
    static void pauseState(int stateHandler) {
    	State state = registeredStates[stateHandler];
        state.isPaused = true;
        Timer timers[] = Timer.getDomainTimers(stateHandler);
        state.pausedTimers = timers;
        if (timers != null) {
	        for (int i=0; i<timers.length; ++i) {
	        	timers[i].pause();
	        }
        }
        state.pauseState();
    }

    static void resumeState(int stateHandler) {
    	State state = registeredStates[stateHandler]; 
        state.isPaused = false;
        if (state.pausedTimers != null) {
	        for (int i=0; i<state.pausedTimers.length; ++i) {
	        	state.pausedTimers[i].resume();
	        }
	        state.pausedTimers = null;
        }
        
        state.resumeState();
        // Forces a repaint, since the state was behind another one.
        state.parentControl.invalidate();
    }

	/**
	 * Requires an active state: with currentStateHandler at -1 the array access throws.
	 */
	public static Control getCurrentParent() {
	    return registeredStates[currentStateHandler].parentControl;
	}

	public static State getCurrentState() {
		return registeredStates[currentStateHandler];
	}
}
