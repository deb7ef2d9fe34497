package usercode.states;

import com.garsazo.states.IStateBuilder;
import com.garsazo.states.State;
import com.garsazo.states.StateMachine;

import resources.IGroup;

/**
 * Entered when the canvas size changes: brings back the screen the player was on, built for the new size.
 */
public class FlipScreen extends State {
	public static int stateHandler = StateMachine.registerState(getStateCreator());

	/**
	 * Set when a game is rebuilt after a size change: the game then restarts its round clock.
	 */
	public static boolean resetTimer;

	public static IStateBuilder getStateCreator() {
		return new IStateBuilder() {
			public State getState() {
				return new FlipScreen();
			}
		};
	}

	protected void setResourceHandler() {
		resourceHandler = IGroup.FLIP_SCREEN; // flip screen resources handler
	}

	/**
	 * Returns to the last screen that registered itself for a size change; none yet means the game
	 * is still starting, so loading begins again.
	 */
	public void entryState() {
		int returnState = StateMachine.lastRegisteredStateForFlip;
		if (returnState == StateMachine.STATE_HANDLER_NULL) {
			returnState = LoadingScreen.stateHandler;
		}
		// Read and cleared by the game's entryState, which then gives the round its full time
		// again.
		resetTimer = true;
		StateMachine.transitTo(returnState, true);
	}
}
