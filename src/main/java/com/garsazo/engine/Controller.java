package com.garsazo.engine;

import com.garsazo.media.SoundManager;
import com.garsazo.states.State;
import com.garsazo.states.StateMachine;
import com.garsazo.utils.AString;
import com.garsazo.utils.Utils;

import javax.microedition.io.ConnectionNotFoundException;

import usercode.states.FlipScreen;

/**
 * @ingroup EngineGroup
 * The main engine of the App. It is responsible for running the software. For example: activating the Event mechanism, ensuring the proper updating of the WindowManager and of the IUpdateListeners, managing paused state when the App is minimized, handling interrupts ...
 * <br><br><p><i>All inner workings of the engine is accessible with the help of this class.</i></p> 
 */
public final class Controller implements Runnable {

	
	/**
	 * Set in the constructor to the WindowManager singleton.
	 */
	public static WindowManager winManager = null;
	
	/**
	 * Singleton pattern usage. Gets the unique instance of the class Controller, which handles all the flux of the App.
	 */
	public static Controller getInstance() {
		// Not synchronized. The first call, from the AMAMIDlet constructor, creates the instance
		// before any other thread uses it.
		if (instance == null) {
			instance = new Controller();
		}

		return instance;
	}

	// singleton instance
	public static Controller instance = null;
	/**
	 * The start time of the application. Useful to know the running time of the application, if it's restarted.
	 */
	public long appStartTime;
	
	/**
	 * The running time of the application.
	 */
	public long appCurrentTime; // (millis)
	/**
	 * Minimum frame length, which caps the loop at 1000 / 20 = 50 frames per second.
	 */
	private static final int FRAME_MIN_TIME = 20; // 50 fps // (millis)
	/**
	 * After 16 consecutive frames of 20 ms or more, one 20 ms sleep is forced anyway.
	 */
	private static final int FRAMES_TO_FORCE_SLEEP = 16; // (frames)
	private int noSleeps = 0; // nb of consecutive frames without sleep()
	// update listeners fields
	/**
	 * Max value for the number of times IUpdateListener are updated per second.
	 */
	public static final int MAX_UPDATES_PER_SECOND = 1000;
	/**
	 * updateTimeDif starts at 0, so listeners are updated every frame until setUpdatesPerSecondMax
	 * is called.
	 */
	private long lastUpdateTime;
	private int updateTimeDif;
	private IUpdateListener[] updateListeners;
	private int updateListenersCount;
	/**
	 * Parallel to updateListeners: index i of both describes the same listener. Only the first
	 * updateListenersCount slots are in use, and -1 marks a freed handler slot.
	 */
	private int[] updateListenerParentStateHandlers;

	// interrupts fields
	static final int INT_NONE = 0;
	/**
	 * Flags are distinct bits so several can be pending at once.
	 */
	static final int INT_PAUSE = 1;
	static final int INT_RESUME = 2;
	static final int INT_DESTROY = 4;
	/**
	 * Volatile because pause() and resume() set bits from another thread.
	 */
	private volatile int interruptsToHandle;
	private static IInterruptListener interruptListener;
	
	
	// Flip Screen State
	private static boolean logCanvasSizeChange = false;
	/**
	 * New Canvas's width after resolution change. 
	 */
	public static int newCanvasWidth;
	/**
	 * New Canvas's height after resolution change. 
	 */
	public static int newCanvasHeight;
	/**
	 * Tells if the Flip Screen State has been entered.
	 */
	public static boolean flipScreenReturnState = false;
	/**
	 * previous state of the App before Flip Screen State.
	 */
	public static State previousState = null;
	
	// misc
	/**
	 * Tells if the App is paused. The App is paused when minimized.
	 */
	public static volatile boolean paused = false;
	/**
	 * Tells if the appication is destroyed. The application is destroyed when it is closed.
	 */
	public static boolean terminate = false;

	/**
	 * Browser support.
	 */
	public static final int BROWSER_SUPPORT_DEFAULT = 0;
	/**
	 * Browser support.
	 */
	public static final int BROWSER_SUPPORT_FAULTY = 1;
	/**
	 * Browser support.
	 */
	public static final int BROWSER_SUPPORT_NONE = 2;


	private Controller() {
		// get instance of the Window Manager
		winManager = WindowManager.getInstance();
		winManager.controller = this;

		// initialize timer and random generator
		appStartTime = System.currentTimeMillis();
		appCurrentTime = 0;
		Utils.setRandomSeed(System.currentTimeMillis());

		// initialize IUpdateListeners
		updateListeners = new IUpdateListener[10];
		updateListenerParentStateHandlers = new int[10];
		updateListenersCount = 0;

		// initialize state machine and FSA
		StateMachine.initialize();

		// initialize the Resource Manager
		ResourceManager.Initialize();
	}

	private void nullStaticFields() {
		for (int i = 0; i < updateListenersCount; i++) {
			updateListeners[i] = null;
		}
		updateListeners = null;
		updateListenerParentStateHandlers = null;

	}

	/**
	 * Automatic method to activate the Controller. Do not call it directly. The thread running it is started from the AMAMIDlet constructor.
	 * @see com.garsazo.engine.AMAMIDlet
	 */
	public void run() {
		long loopDif = 0;

		try {
			while (!terminate) {

				// paused / resumed
				if (paused) {
					// While paused all work, including time accounting, is skipped. resume()
					// re-anchors appStartTime so the paused span is not counted.
					continue;
				}

				// check canvas size changed
				if (logCanvasSizeChange) {
					// The resize requested by logCanvasSizeChanged is applied here, on this
					// thread.
					logCanvasSizeChange = false;
					WindowManager.processCanvasSizeChanged(newCanvasWidth,
							newCanvasHeight);
					WindowManager.refreshCanvas();
				}

				// fire due timers
				checkTimers();

				// let the WindowManager manage user inputs
				if (WindowManager.nbKeysLogged > 0) {
					WindowManager.processKeyEvents();
				}

				if (WindowManager.nbPointerLogged > 0 || WindowManager.pointerDraggedLocation >= 0) {
					WindowManager.processPointerEvents();
				}

				// event queue backlog
				if (interruptsToHandle == INT_NONE) {
					// Raised events wait while an interrupt is pending.
					Event.processRaisedEvents();
				}

				// update objects
				if (updateListenersCount > 0 && appCurrentTime >= lastUpdateTime
						+ updateTimeDif) {
					lastUpdateTime = appCurrentTime;
					for (int i = 0; i < updateListenersCount; i++) {
						// loopDif still holds the previous frame's full length, sleep included,
						// and is 0 on the first frame.
						updateListeners[i].update((int) loopDif);
					}
				}

				// flush canvas
				WindowManager.flushCanvas();

				// on some devices, releases cputime
				Thread.yield();

				// set the loop time diff
				loopDif = System.currentTimeMillis() - appStartTime
						- appCurrentTime;

				// do we have enough time ?
				if (loopDif < FRAME_MIN_TIME) {
					// loopDif is this frame's work time so far. The sleep pads the frame to 20 ms,
					// e.g. 7 ms of work sleeps 13 ms. A negative value, meaning the clock is
					// behind appCurrentTime, is treated as 0.
					if (loopDif < 0)
						loopDif = 0;
					try {
						Thread.sleep(FRAME_MIN_TIME - loopDif);
						noSleeps = 0;
					} catch (InterruptedException e) {
					}
				} else {
					// don't sleep, but not too many times, to give resources
					// back to the system.
					if (++noSleeps >= FRAMES_TO_FORCE_SLEEP) {
						try {
							Thread.sleep(FRAME_MIN_TIME);
							noSleeps = 0;
						} catch (InterruptedException e) {
						}
					}
				}
				
				// process the sounds
				SoundManager.processSounds();
				
				// set the loop time diff AGAIN, after the sleep time
				loopDif = System.currentTimeMillis() - appStartTime
						- appCurrentTime;
				// resynchronize if the measured time went backwards
				if (loopDif < 0) {
					// The clock went backwards: re-anchor the start so appCurrentTime never
					// decreases, and count this frame as 20 ms.
					appStartTime = System.currentTimeMillis() - appCurrentTime;
					loopDif = FRAME_MIN_TIME;
				}

				// appCurrentTime is the sum of frame lengths, i.e. running time with paused spans
				// left out.
				appCurrentTime += loopDif;
				
				// pass the current time to the trackball handling
				WindowManager.setTrackballEvents(System.currentTimeMillis());

				// nothing more to do if no interrupt is pending
				if (interruptsToHandle == INT_NONE) {
					continue;
				}

				// handle interrupts
				checkInterrupt();
				if (terminate) {
					break;
				}
			}

			// Lets one more frame period pass before destroying the MIDlet.
			wait4them(FRAME_MIN_TIME);
			AMAMIDlet.theMidlet.destroyApp(false);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// time stuff
	/**
	 * Gets the current time of the application, in milliseconds. 
	 */
	public static long getAppCurentTime() {
		return instance.appCurrentTime;
	}

	/**
	 * Waits for the time specified.
	 * @param delta time to wait, in milliseconds.
	 */
	public static void wait4them(long delta) {
		// Busy-waits with yield until delta ms have passed since appCurrentTime was last advanced,
		// not since this call. E.g. with 5 ms already elapsed, wait4them(20) waits about 15 ms. It
		// also returns at once if the clock runs behind appCurrentTime.
		while (System.currentTimeMillis() - instance.appStartTime - instance.appCurrentTime >= 0
				&& System.currentTimeMillis() - instance.appStartTime - instance.appCurrentTime < delta) {
			Thread.yield();
		}
	}

	/**
	 * Helps the garbage collection.
	 */
	public static final void gc() {
		System.gc();
		try {
			// Gives the collector time to run after the request.
			Thread.sleep(30L);
		} catch (InterruptedException e) {

		}
	}

	// interrupt (not call in the Controller thread)
	/**
	 * Paused method is the application. Automatically triggered when minimizing the application. Never called directly.
	 */
	public synchronized void pause() {
		// A second pause is ignored. A pending destroy is not followed by a pause.
		if (paused) {
			return;
		}
		paused = true;

		SoundManager.stopSound();

		// set task pause if not already destroyed
		if ((interruptsToHandle & INT_DESTROY) == INT_NONE) {
			interruptsToHandle |= INT_PAUSE;
		}
	}

	/**
	 * Resumed method is the application. Automatically triggered when maximizing the application. Never called directly.
	 */
	public synchronized void resume() {

		if (!paused) {
			return;
		}

		WindowManager.flushCanvas();
		WindowManager.getInstance().repaint();
		WindowManager.getInstance().serviceRepaints();

		// Shifts the start so the paused time is not counted, e.g. appCurrentTime 5000 gives
		// appStartTime = now - 5000, and the next frame measures about 0 ms.
		appStartTime
				= System.currentTimeMillis() - appCurrentTime;

		// set task resume if not already destroyed
		if ((interruptsToHandle & INT_DESTROY) == INT_NONE){
			interruptsToHandle |= INT_RESUME;
		}
		
		// Cleared last, so the loop restarts only after the clock has been re-anchored.
		paused = false;
	}

	/**
	 * Sets the interrupt listener of the program. When a program is paused, resumed, or destroyd these methods are called automatically. 
	 * @param listener An implementation of the IInterruptListener that handles the events.
	 */
	public static void setInterruptListener(IInterruptListener listener) {
		interruptListener = listener;
	}

	/**
	 * Removes the current interrupt listener.
	 */
	public static void removeInterruptListener() {
		interruptListener = null;
	}

	private void checkInterrupt() {
		// check pause
		if ((interruptsToHandle & INT_PAUSE) != INT_NONE) {
			// Clearing is a read-modify-write that races with the |= in pause() and resume(), so
			// it takes the same lock. The listener is called outside it.
			synchronized (this) {
				interruptsToHandle &= (~INT_PAUSE);
			}
			if (interruptListener != null) {
				interruptListener.interruptPause();
			}
		}

		// check resume
		if ((interruptsToHandle & INT_RESUME) != INT_NONE) {
			synchronized (this) {
				interruptsToHandle &= (~INT_RESUME);
			}
			if (interruptListener != null) {
				interruptListener.interruptResume();
			}
		}

		// check destroy
		if ((interruptsToHandle & INT_DESTROY) != INT_NONE) {
			if (interruptListener != null) {
				interruptListener.interruptDestroy();
			}
			// The destroy bit is never cleared. After this the listener arrays are gone and the
			// loop exits.
			nullStaticFields();
			terminate = true;
		}
	}

	/**
	 * Flips screen upon source code flip request and recalculates all the UI objects.
	 */
	public static void logCanvasSizeChanged(int newWidth, int newHeight) {

		// Only records the request. The loop applies the new size on its next frame.
		logCanvasSizeChange = true;
		newCanvasWidth = newWidth;
		newCanvasHeight = newHeight;
		flipScreenReturnState = true;
		// The state to return to after the FlipScreen state.
		previousState = StateMachine.getCurrentState();

		if (flipScreenReturnState) {
			StateMachine.transitTo(
					FlipScreen.stateHandler, true);
		}
	}

	// find raised timers
	private void checkTimers() {
		// test if a timer ticked
		Timer[] queueTimers = Timer.queueTimers;
		Timer timer;
		long triggerTime;
		Event e;

		// Relies on queueTimers[0] being the timer due first. Stops at the first timer not yet
		// due.
		while (Timer.timersCount > 0) {
			// check for if the most recent timer has triggered
			timer = queueTimers[0];
			triggerTime = timer.getTriggerTime();

			if (triggerTime <= appCurrentTime) {
				// generates the tick event
				e = timer.tickEvent;
				// The timer's own tickEvent object is reused on every tick.
				e.type = Event.TYPE_TIMER_EVENT;
				e.args.timer = timer;
				e.raise();

				if (!timer.isRetriggerable()) {
					timer.stop();
				} else {
					timer.start(timer.getInterval(), true);
				}
			} else {
				break;
			}

		} // while
	}

	/**
	 * Sets how many times IUpdateListener objects should be updated in a second. In other words, it defines the rate at which objects should be called in the IUpdateListener.update(int) method.
	 * @param maxUPS new rate. Value should be a positive number and should be below Controller.MAX_UPDATES_PER_SECOND.
	 * @see com.garsazo.engine.IUpdateListener
	 */
	public static void setUpdatesPerSecondMax(int maxUPS) {
		// Clamps to 1..MAX_UPDATES_PER_SECOND. Integer division, e.g. 30 gives 1000 / 30 = 33 ms
		// between updates.
		if (maxUPS <= 0)
			maxUPS = 1;
		if (maxUPS > MAX_UPDATES_PER_SECOND)
			maxUPS = MAX_UPDATES_PER_SECOND;
		instance.updateTimeDif = 1000 / maxUPS;
	}

	/**
	 * Adds a new IUpdateListener object to the update list. Those objects will then be automatically updated at regular intervals, depending on the update rate set. In other words, the method IUpdateListener.update(int) will be called for every added object.
	 * @param listener the new IUpdateListener to add to the list.
	 * @see com.garsazo.engine.IUpdateListener
	 */
	public static void addUpdateListener(IUpdateListener listener) {
		// Binds the listener to the current state, so leaving that state removes it through
		// removeUpdateListenersFromState.
		instance.addUpdateListenerNonStatic(listener,
				StateMachine.currentStateHandler);
	}

	/**
	 * Adds a new IUpdateListener object to the update list, and link it to a specific state so it gets automatically removed if we change state.
	 * @param listener the new IUpdateListener to add to the list.
	 * @param parentStateHandler state where to bind this update listener. When we switch out from that state, this update listener will also be removed. 
	 * @see com.garsazo.engine.IUpdateListener
	 */
	public static void addUpdateListener(
			IUpdateListener listener,
			int parentStateHandler) {
		instance.addUpdateListenerNonStatic(listener, parentStateHandler);
	}

	// non-static addUpdateListener
	private void addUpdateListenerNonStatic(
			IUpdateListener listener,
			int parentStateHandler) {

		// if a listener is being reused, re-link it with the current state
		for (int i = 0; i < updateListenersCount; i++) {
			// A listener is never stored twice. Re-adding only rebinds its state.
			if (updateListeners[i] == listener) {
				updateListenerParentStateHandlers[i] = parentStateHandler;
				return;
			}
		}

		// make room
		if (updateListenersCount == updateListeners.length) {
			// create bigger arrays
			IUpdateListener[] newArr = new IUpdateListener[updateListeners.length * 2];
			// Both arrays grow together by doubling, 10, 20, 40, keeping indexes aligned.
			System.arraycopy(updateListeners, 0, newArr, 0,
					updateListenersCount);
			updateListeners = newArr;
			int[] newHandlerArr = new int[updateListenerParentStateHandlers.length * 2];
			System.arraycopy(updateListenerParentStateHandlers, 0, newHandlerArr,
					0, updateListenersCount);
			updateListenerParentStateHandlers = newHandlerArr;
		}

		updateListeners[updateListenersCount] = listener;
		updateListenerParentStateHandlers[updateListenersCount++] = parentStateHandler;
	}
	
	/**
	 * Removes an existing IUpdateListener objects from the update list. After this operation, the IUpdateListener.update(int) method will no longer be called for the object.
	 * @param listener the IUpdateListener to remove from the list.
	 * @see com.garsazo.engine.IUpdateListener
	 */
	public static void removeUpdateListener(IUpdateListener listener) {
		instance.removeUpdateListenerNonStatic(listener);
	}

	// non-static removeUpdateListener
	private void removeUpdateListenerNonStatic(IUpdateListener listener) {
		boolean found = false;
		for (int i = 0; i < updateListenersCount; i++) {
			if (updateListeners[i] == listener) {
				found = true;
			}
			// Every entry after the match is shifted one slot left, keeping order. If the listener
			// is absent, nothing changes.
			if (found && i + 1 < updateListenersCount) {
				updateListeners[i] = updateListeners[i + 1];
				updateListenerParentStateHandlers[i] = updateListenerParentStateHandlers[i + 1];
			}
		}

		// if found it, clear the freed last slot
		if (found) {
			updateListenersCount--;
			updateListeners[updateListenersCount] = null;
			updateListenerParentStateHandlers[updateListenersCount] = -1;
		}
	}

	/**
	 * Removes all listener that were binded with the given state. 
	 * @param stateHandler Given state.
	 * @see com.garsazo.engine.IUpdateListener
	 */
	public static void removeUpdateListenersFromState(int stateHandler) {
		instance.removeUpdateListenersFromStateNonStatic(stateHandler);
	}

	// non-static removeUpdateListenerFromState
	private void removeUpdateListenersFromStateNonStatic(int stateHandler) {
		int nb = 0;
		// move the kept listeners down over the removed ones
		for (int i = 0; i < updateListenersCount; i++) {
			// Order-preserving compaction, e.g. handlers [3,5,3,7] with state 3 leave [5,7] and a
			// count of 2.
			if (updateListenerParentStateHandlers[i] == stateHandler) {
				nb++;
			} else if (nb > 0) {
				updateListeners[i - nb] = updateListeners[i];
				updateListenerParentStateHandlers[i - nb] = updateListenerParentStateHandlers[i];
			}
		}

		// clear the freed slots at the end
		for (int i = updateListenersCount - nb; i < updateListenersCount; i++) {
			// Clears the tail so removed listeners are no longer referenced.
			updateListeners[i] = null;
			updateListenerParentStateHandlers[i] = -1;
		}
		updateListenersCount -= nb;
	}

	/**
	 * Goes the specified URL using the default browser.
	 * @param URL URL to go to
	 */
	public static void platformRequest(String URL) {
		// Failures are only printed, never passed to the caller.
		try {
			AMAMIDlet.theMidlet.platformRequest(URL);
		} catch (ConnectionNotFoundException c) {
			c.printStackTrace();
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}

	/**
	 * Looks for the property specified as parameter in the jad file. The property is a standard Java property.
	 * @param property property to look for.
	 * @return The value of the specified property, as a string. If not found, null is returned.
	 * 
	 */
	public static AString getAppProperty(AString property) {
		String sysStr;
		sysStr = com.garsazo.engine.AMAMIDlet.theMidlet.getAppProperty(property
				.getNativeString());
		// Returns null when the property is absent.
		return sysStr == null ? null : new AString(sysStr);
	}

	/**
	 * Gets the level of support of the browser.
	 * @return One of the following values:
	 * BROWSER_SUPPORT_DEFAULT
	 * BROWSER_SUPPORT_FAULTY
	 * BROWSER_SUPPORT_NONE
	 */
	public static int getBrowserSupportType() {

		// Always the default level.
		return BROWSER_SUPPORT_DEFAULT;
	}

}
