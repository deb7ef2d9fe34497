package usercode.states;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.garsazo.engine.Rectangle;
import com.garsazo.engine.ResourceManager;
import com.garsazo.engine.WindowManager;
import com.garsazo.sapi.Control;

import usercode.Game;
import usercode.General;
import usercode.Score;
import usercode.controls.LabyrinthControl;

/**
 * Labyrinth on the easy maze (ILabyrinth.LABYRINTH_INFO[0]; the ball starts in column 5 of row 0), played
 * with held arrow keys. Cells are given as column, row.
 */
public class LabyrinthTest {

	/** The quiz robot's animations, from happy to angry. */
	private static final int[] ROBOT = {1834, 1832, 1833};

	@Test
	public void theBallRollsThroughTwoQuizzesToTheExitAndTheResults() {
		Labyrinth game = start();
		roll(game, Game.DOWN, 5, 2);
		roll(game, Game.LEFT, 4, 2);
		roll(game, Game.UP, 4, 1);
		roll(game, Game.LEFT, 0, 1); // over a white arrow the way it points
		roll(game, Game.DOWN, 0, 2);
		roll(game, Game.RIGHT, 2, 2); // pushing the movable brick
		roll(game, Game.DOWN, 2, 3);
		roll(game, Game.LEFT, 0, 3);
		roll(game, Game.DOWN, 0, 4);
		roll(game, Game.RIGHT, 1, 4); // the white "?" box
		// The mood is read before answering, so the next quiz's robot can be compared with it.
		int mood = mood(Game.waitForState(LabyrinthQuiz.class));
		answer(true);
		roll(game, Game.DOWN, 0, 6); // through the white "!" box's place
		roll(game, Game.RIGHT, 1, 6);
		roll(game, Game.UP, 1, 5); // the yellow "?" box
		// After a right answer, the next quiz's robot must be one step further along ROBOT, at
		// most the last.
		assertEquals("the robot after a right answer", Math.min(mood + 1, 2), mood(Game.waitForState(LabyrinthQuiz.class)));
		answer(true);
		roll(game, Game.LEFT, 0, 6);
		roll(game, Game.DOWN, 0, 9); // through the yellow "!" box's place
		// Held instead of rolled to a cell: the ball leaves the maze, so the key is released only
		// once the results are current.
		WindowManager.getInstance().keyDown(Game.RIGHT, 0);
		Game.waitForState(ResultsPopup.class);
		WindowManager.getInstance().keyUp(Game.RIGHT, 0);

		assertEquals(Score.LB_POINTS[0], General.lbPoints[0][0]);
		// The route taken is the shortest one within the time, so both bonuses are earned.
		assertEquals(Score.LB_TIME_BONUS + Score.LB_SHORTEST_WAY_BONUS, General.lbPoints[0][1]);
		assertTrue("seconds used: " + General.lbTime[0], General.lbTime[0] > 0);
		assertTrue(General.getMGCompleted(General.MG_LABYRINTH));
		Game.resultsToMap();
	}

	@Test
	public void aWrongAnswerCostsTenSecondsAtABoxAndInvertsTheControlsAtAWhiteArrow() {
		Labyrinth game = start();
		roll(game, Game.RIGHT, 7, 0);
		roll(game, Game.DOWN, 7, 1);
		roll(game, Game.RIGHT, 8, 1);
		roll(game, Game.UP, 8, 0); // the green "?" box
		Game.waitForState(LabyrinthQuiz.class); // the clock stands still under the quiz
		// Read while the quiz holds the clock, so the only change afterwards is the penalty.
		int time = General.lbTimeElapsed;
		answer(false);
		int lost = time - General.lbTimeElapsed;
		// Ten seconds, or eleven when a second of play ticks by before the clock is read again.
		assertTrue("seconds lost: " + lost, lost == 10 || lost == 11);

		roll(game, Game.LEFT, 6, 1);
		roll(game, Game.DOWN, 6, 2);
		roll(game, Game.LEFT, 4, 2);
		roll(game, Game.UP, 4, 1);
		roll(game, Game.LEFT, 0, 1);
		roll(game, Game.RIGHT, 2, 1); // against the white arrow
		// A wrong answer here must invert the controls, so the held right key below moves the ball
		// left.
		answer(false);
		int left = ball(game).left;
		WindowManager.getInstance().keyDown(Game.RIGHT, 0);
		// Twenty-five frames, about 500 ms of game time, give the ball room to move.
		Game.frames(25);
		WindowManager.getInstance().keyUp(Game.RIGHT, 0);
		assertTrue("right rolls the ball left", ball(game).left < left);
	}

	@Test
	public void continueFromTheMenuPutsTheBallBackWhereItWas() {
		Labyrinth game = start();
		roll(game, Game.DOWN, 5, 2);
		roll(game, Game.LEFT, 4, 2);
		// A copy: the ball's bounds object changes as the ball moves.
		Rectangle where = new Rectangle(ball(game));
		Game.press(Game.SOFT_RIGHT);
		Game.waitForState(Menu.class);
		Game.press(Game.SELECT); // Continue
		Labyrinth again = Game.waitForState(Labyrinth.class);
		// The maze is built after the state is current; the joystick exists only once it is.
		Game.waitFor("the maze", () -> again.joystick != null, 10000);
		// Continue builds a new state, so the ball's place must be restored from what the game
		// kept.
		assertNotSame(game, again);
		assertEquals(where.toString(), ball(again).toString());
	}

	/** A new player's Labyrinth on the easy level, from the game map, once the maze is drawn. */
	private static Labyrinth start() {
		Game.toMainMenu();
		General.init();
		Labyrinth game = Game.startMinigame(General.MG_LABYRINTH, Labyrinth.class);
		Game.waitFor("the maze", () -> game.joystick != null, 10000);
		return game;
	}

	/**
	 * Holds the key until the ball's centre reaches the centre of that cell, the ball stops, or a quiz or the
	 * results open; then releases it. When the game is still on, the ball must be in that cell.
	 */
	private static void roll(Labyrinth game, int key, int column, int row) {
		// The cell size comes from two sprites' dimensions, so the targets follow the art.
		int cellWidth = ResourceManager.getSprite(498).getWidth();
		int cellHeight = ResourceManager.getSprite(497).getHeight();
		boolean horizontal = key == Game.LEFT || key == Game.RIGHT;
		int sign = key == Game.RIGHT || key == Game.DOWN ? 1 : -1;
		// a cell's corridor starts after the wall's half, 3 pixels
		int target = horizontal ? column * cellWidth + 3 + (cellWidth >> 1) : row * cellHeight + 3 + (cellHeight >> 1);
		// With 30-pixel cells, column 2 aims at 2 * 30 + 3 + 15 = 78.
		WindowManager.getInstance().keyDown(key, 0);
		// Ten frames without movement count as stopped; a change of state also ends the hold.
		for (int last = -1, still = 0; still < 10 && Game.state() == game;) {
			Game.frames(1);
			Rectangle ball = ball(game);
			int centre = horizontal ? ball.left + (ball.width >> 1) : ball.top + (ball.height >> 1);
			// Multiplying by the sign makes "reached or passed" one test for both directions.
			if ((centre - target) * sign >= 0) {
				break;
			}
			still = centre == last ? still + 1 : 0;
			last = centre;
		}
		WindowManager.getInstance().keyUp(key, 0);
		// A few frames after release let the ball settle before its cell is checked.
		Game.frames(3);
		if (Game.state() == game) {
			Rectangle ball = ball(game);
			// The cell comes from the ball's centre divided by the cell size, without the 3-pixel
			// offset.
			assertEquals("the ball's cell", column + "," + row,
					(ball.left + (ball.width >> 1)) / cellWidth + "," + (ball.top + (ball.height >> 1)) / cellHeight);
		}
	}

	/** Answers the open quiz right or wrong, with the arrows and select. */
	private static void answer(boolean right) {
		LabyrinthQuiz quiz = Game.waitForState(LabyrinthQuiz.class);
		// Steps right through the answers until the selection is right or wrong as asked.
		while ((quiz.selection == quiz.rightAnswerIdx) != right) {
			Game.press(Game.RIGHT);
		}
		Game.press(Game.SELECT);
		Game.waitForState(Labyrinth.class);
	}

	/** The robot's mood in the quiz: 0 happy, 1 indifferent, 2 angry. */
	private static int mood(LabyrinthQuiz quiz) {
		int mood = 0;
		// The mood is the index in ROBOT of the animation the quiz shows.
		while (quiz.madRoboAni.data != ResourceManager.getResourceItem(ROBOT[mood])) {
			mood++;
		}
		return mood;
	}

	private static Rectangle ball(Labyrinth game) {
		try {
			// The ball is private to LabyrinthControl, so it is read by reflection; the bounds
			// returned are the ball's own.
			java.lang.reflect.Field field = LabyrinthControl.class.getDeclaredField("ball");
			field.setAccessible(true);
			return ((Control) field.get(game.labyrinthControl)).bounds;
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
