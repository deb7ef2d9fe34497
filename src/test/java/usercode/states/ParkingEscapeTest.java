package usercode.states;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;

import usercode.Game;
import usercode.General;
import usercode.Score;
import usercode.controls.ParkingControl;

/**
 * Parking Escape on the easy level, played with keys. The puzzles are turned at random, so the moves
 * are written for the puzzles as IParkingEscape lists them and turned the same way before they are sent
 * (U D L R arrows, S select).
 */
public class ParkingEscapeTest {

	/**
	 * One move string per easy round, for the puzzle before it is turned; spaces only group the
	 * keys.
	 */
	static final String[] EASY = {
			"S RRR S D S RRR S D S RRR S D L S UUUU",
			"D S LLL S D S U S D S LLL S R S DDD S R S DD S L U S RRR S L S UUU",
			"R D D S R S U S LLL S R S DDD S U S RRR S U S RRR S U S RRR S L S L S D S UUUU"};

	@Test
	public void solvesTheThreeEasyRoundsAndShowsTheResults() {
		startParking(0);
		for (int round = 0; round < 3; round++) {
			play(EASY[round]);
			if (round < 2) {
				Game.waitForState(Popup.class);
				assertEquals(round + 1, General.peRound);
				Game.press(Game.SELECT);
				board();
			}
		}
		Game.waitForState(ResultsPopup.class);
		// every round solved in its fewest moves with time to spare: 30 points and 5 + 3 bonus each
		assertArrayEquals(new int[] {30, 8, 30, 8, 30, 8}, General.pePoints[0]);
		assertEquals(79, Score.getPELevelScore(0));
		assertEquals("with the bonus, all of it", 21, Score.getPELevelBonus(0));
		assertTrue(General.getMGCompleted(General.MG_PARKING));
		Game.resultsToMap();
	}

	@Test
	public void carsSlideOnlyAlongTheirLaneAndOnlyThePlayersCarLeaves() {
		startParking(0);
		// the player's car: not sideways, and up only to the car in front
		play("R L S L R");
		assertEquals(0, General.peMoves);
		// Moves count the cells a car slides: the three ups stop after one cell, at the car in
		// front.
		play("UUU S");
		assertEquals(1, General.peMoves);
		// the top car: not sideways, not through the wall, and it passes the exit without leaving
		play("U U U S U D L");
		assertEquals(1, General.peMoves);
		play("RRRRR");
		// Five presses but three cells before the wall: the count goes from 1 to 4.
		assertEquals(4, General.peMoves);
		play("LLL");
		// Three cells back left, to 7; the top car passes the exit and stays.
		assertEquals(7, General.peMoves);
		// Fifty frames for a round end that must not come.
		Game.frames(50);
		assertTrue(Game.state() instanceof ParkingEscape);
		assertEquals(0, General.peRound);
	}

	@Test
	public void starRestoresThePuzzle() throws Exception {
		startParking(0);
		// Copies, since the game's arrays change with each move.
		byte[] start = board().clone();
		int[] cars = General.peResIds.clone();
		play("S RRR S");
		assertNotEquals(Arrays.toString(start), Arrays.toString(board()));
		Game.press(Game.STAR);
		assertArrayEquals(start, board());
		assertArrayEquals(cars, General.peResIds);
		// Star restores the board and cars but keeps the move count.
		assertEquals(3, General.peMoves);
	}

	@Test
	public void continueFromTheMenuComesBackToTheSameBoardAndRound() throws Exception {
		startParking(1);
		play("D S L S");
		assertEquals(1, General.peMoves);
		byte[] before = board().clone();
		int[] cars = General.peResIds.clone();
		Game.press(Game.SOFT_RIGHT);
		Game.waitForState(Menu.class);
		Game.press(Game.SELECT); // Continue
		// Continue shows the round's popup again before the board.
		Game.waitForState(Popup.class);
		Game.press(Game.SELECT);
		Game.waitForState(ParkingEscape.class);
		assertArrayEquals(before, board());
		assertArrayEquals(cars, General.peResIds);
		assertEquals(1, General.peRound);
		assertEquals(1, General.peMoves);
	}

	/** From the main menu to the given round of the easy level, with nothing of it played yet. */
	static void startParking(int round) {
		Game.toMainMenu();
		// Level 0 is the easy level; its points, round, moves and clock are reset.
		General.level = 0;
		General.minigamesCompleted[0] = 0;
		Arrays.fill(General.pePoints[0], 0);
		General.peRound = (byte) round;
		General.peMoves = 0;
		// The elapsed time counts down, so it starts at the easy level's full time.
		General.peTimeElapsed = Score.PE_TIME[0];
		Game.startMinigame(General.MG_PARKING, ParkingEscape.class);
		board();
	}

	/** The board as the game holds it (exit, then each car's cell and type), once it is on screen. */
	static byte[] board() {
		Game.waitFor("the board", () -> Game.state() instanceof ParkingEscape && ((ParkingEscape) Game.state()).parkingControl != null,
				10000);
		Game.frames(2);
		return (byte[]) field("levelInfo", ((ParkingEscape) Game.state()).parkingControl);
	}

	/** Presses the moves, the arrows turned as the puzzle on screen is turned. */
	static void play(String moves) {
		int[] arrows = {Game.UP, Game.RIGHT, Game.DOWN, Game.LEFT};
		// A static field, read with a null owner, giving the puzzle's turn in quarter turns: with
		// 1, U is sent as RIGHT and L as UP.
		int turn = (Byte) field("trans", null);
		for (char c : moves.replace(" ", "").toCharArray()) {
			Game.press(c == 'S' ? Game.SELECT : arrows[("URDL".indexOf(c) + turn) % 4]);
		}
	}

	static Object field(String name, Object control) {
		try {
			// Only fields declared in ParkingControl itself; a null control reads a static one.
			Field f = ParkingControl.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(control);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
