package usercode.states;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static usercode.states.GameMapTest.field;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.garsazo.engine.ResourceManager;
import com.garsazo.lcdui.RawAnimation;
import com.garsazo.sapi.AnimationControl;
import com.garsazo.sapi.Control;
import com.garsazo.sapi.Label;
import com.garsazo.sapi.SpriteControl;
import com.garsazo.utils.AString;

import usercode.Game;
import usercode.General;
import usercode.controls.GameIcon;

/** The level's progress on the game map, the results after a game and the IQ score. */
public class ProgressTest {

	/**
	 * Every test starts in English from the main menu with the progress reset, because the scores
	 * and levels live in General's statics and would otherwise carry over from the previous test.
	 */
	@Before
	public void freshProgress() {
		GameMap.selLanguage = 0;
		Game.toMainMenu();
		General.init();
	}

	/** Completed games show their percentage; the brain fill and the header follow the level's score. */
	@Test
	public void mapShowsTheLevelsProgress() throws Exception {
		points(General.pePoints[0], 30, 5); // 79% + 13%
		// Only Parking is marked completed, so Sky Math shows no percentage even though the header
		// counts six games.
		General.minigamesCompleted[0] = 1 << General.MG_PARKING;
		GameMap map = Game.openGameMap();
		assertEquals("92%", percent(map, General.MG_PARKING));
		// A game that is not completed hides its percentage, and percent() gives null for it.
		assertEquals(null, percent(map, General.MG_SKYMATH));
		// With one game of six completed, the header holds only the level name and no level
		// percentage.
		assertEquals(Arrays.asList("EASY"), labels(map.parentControl));

		Game.press(Game.SOFT_RIGHT);
		Game.waitForState(Menu.class);
		points(General.smPoints[0], 25, 0); // 66%
		points(General.lbPoints[0], 40, 15); // 35% + 13%
		// 0x3f sets bits 0-5, so all six games are completed. Links has no points and shows 0%.
		General.minigamesCompleted[0] = 0x3f;
		map = toMapFromGameMenu();
		assertEquals("66%", percent(map, General.MG_SKYMATH));
		assertEquals("0%", percent(map, General.MG_LINKS));
		assertEquals(Arrays.asList("EASY", "34%"), labels(map.parentControl)); // (92 + 66 + 48) / 6
		// The identity check means brainLevel must hold the very sprite that ResourceManager
		// returns for this id.
		assertSame(ResourceManager.getSprite(483), ((SpriteControl) field(map, "brainLevel")).sprite);
	}

	/**
	 * With at least 30% (before the bonus) in every game, the left soft key goes to the next difficulty; the right
	 * soft key opens the game menu; a tap on the focused game after Very hard goes back to the main menu.
	 */
	@Test
	public void unlocksTheNextDifficultyUpToVeryHard() throws Exception {
		scoreEveryGame(0);
		General.smPoints[0][0] = 33; // 28.9%, rounded to 29%
		// One game under 30% keeps the next difficulty locked, whatever the other games score.
		assertFalse(GameMap.unlockNextLevel());
		General.smPoints[0][0] = 34; // 29.8%, rounded to 30%
		assertTrue(GameMap.unlockNextLevel());

		GameMap easy = Game.openGameMap();
		Game.press(Game.SOFT_LEFT);
		// Right after the key press the Easy map is still the state, so waitForState(GameMap)
		// alone would return it. The test waits for a different map instead.
		Game.waitFor("the next difficulty", () -> Game.state() instanceof GameMap && Game.state() != easy, 5000);
		GameMap map = Game.waitForState(GameMap.class);
		assertEquals(1, General.level);
		assertEquals(Arrays.asList("MEDIUM"), labels(map.parentControl));

		Game.press(Game.SOFT_RIGHT);
		Game.waitForState(Menu.class);
		assertEquals(Menu.TYPE_FEATURES_MENU, Menu.type);
		// The test jumps straight to Very hard with every game at 30%, so an unlock would be due
		// if a level existed beyond it.
		General.level = 3;
		scoreEveryGame(3);
		map = toMapFromGameMenu();
		GameMapTest.tap(((GameIcon[]) field(map, "icons"))[0]);
		Game.waitForState(Menu.class);
		assertTrue(Menu.type <= Menu.TYPE_MAIN_MENU_MG);
		// The level stays 3 after the tap, so no level beyond Very hard is entered.
		assertEquals(3, General.level);
	}

	/**
	 * After the last round of a game: its score and bonus, then the time of each round, then the game map
	 * (in Portuguese, whose texts have letters beyond ASCII).
	 */
	@Test
	public void finishedGameShowsResultsThenTimesThenTheMap() throws Exception {
		// labels() keeps only each character's low byte, so the expected Portuguese texts are
		// written as Latin-1 escapes.
		GameMap.selLanguage = 1;
		// Rounds are stored as pairs of base points and bonus. Rounds 1 and 2 are already scored;
		// updateLevel fills round 3 from the time and moves below.
		General.pePoints[0] = new int[] {30, 8, 30, 5, 0, 0};
		General.peTime[0] = new int[] {25, 40, 0};
		General.peRound = 2;
		General.peTimeElapsed = 60; // the last round solved in 30 s: time bonus 5, no bonus for the moves
		General.peMoves = 50;
		// updateLevel is not accessible from the test, hence the reflection.
		Method lastRound = ParkingEscape.class.getDeclaredMethod("updateLevel", boolean.class);
		lastRound.setAccessible(true);
		lastRound.invoke(new ParkingEscape(), true);

		ResultsPopup results = Game.waitForState(ResultsPopup.class);
		// The base is 30 * 3 = 90 of 114, which is 78.9% and shows as 79%. The bonus is 8 + 5 + 5
		// = 18 of 114, which is 15.8% and shows as 16%.
		assertEquals(Arrays.asList("F\u00e1cil", "Pontua\u00e7\u00e3o: 79%", "B\u00f3nus: 16%"), labels(results.parentControl)); // 90 and 18 of 114
		Game.press(Game.SELECT);
		TimeResults times = Game.waitForState(TimeResults.class);
		assertEquals(Arrays.asList("F\u00e1cil", "Round 1 time: 25 sec", "Round 2 time: 40 sec", "Round 3 time: 30 sec"),
				labels(times.parentControl));
		Game.press(Game.SELECT);
		// The map adds score and bonus: 79 + 16 = 95.
		assertEquals("95%", percent(Game.waitForState(GameMap.class), General.MG_PARKING));
	}

	/** The IQ score of the game menu weighs the levels 1, 2, 3, 1; the right soft key goes back to the menu. */
	@Test
	public void showsTheIqScore() {
		points(General.pePoints[0], 30, 5); // 92% on Easy: 92 / 6 = 15
		// 90 + 24 = 114 of 114 points, which is 100%.
		General.lnPoints[2] = new int[] {90, 24}; // 100% on Hard: 100 / 6 = 16
		Game.openGameMap();
		Game.press(Game.SOFT_RIGHT);
		Game.waitForState(Menu.class);
		// The third entry of the game menu opens the IQ score.
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		Game.press(Game.SELECT);
		IQResult iq = Game.waitForState(IQResult.class);
		// Integer arithmetic: (15 + 48) / 7 = 9, then 9 * 156 / 100 = 14.
		assertEquals(Arrays.asList("IQ Score: 14"), labels(iq.parentControl)); // (15 + 3 * 16) / 7 * 156 / 100
		Game.press(Game.SOFT_RIGHT);
		Game.waitForState(Menu.class);
		assertEquals(Menu.TYPE_FEATURES_MENU, Menu.type);
	}

	/** The times with no game's rounds: only the level, then the game map. */
	@Test
	public void timesOfNoGameShowTheLevelOnly() {
		// @Before left no rounds recorded, so only the level label is expected.
		TimeResults.showTimeResults(GameMap.stateHandler, TimeResults.TYPE_ROUND);
		assertEquals(Arrays.asList("Easy"), labels(Game.waitForState(TimeResults.class).parentControl));
		Game.press(Game.SELECT);
		Game.waitForState(GameMap.class);
	}

	/** Each round: base points and bonus. */
	private static void points(int[] rounds, int base, int bonus) {
		// Rounds are stored as (base, bonus) pairs, so the array length must be even.
		for (int i = 0; i < rounds.length; i += 2) {
			rounds[i] = base;
			rounds[i + 1] = bonus;
		}
	}

	/** Every game of the level completed with 30%: 34 points of 114. */
	private static void scoreEveryGame(int level) {
		// 0x3f marks all six games completed. Only round 0 gets points: 34 of 114 is 29.8%, which
		// rounds to 30%.
		General.minigamesCompleted[level] = 0x3f;
		General.rbPoints[level][0] = 34;
		General.pePoints[level][0] = 34;
		General.smPoints[level][0] = 34;
		General.sePoints[level][0] = 34;
		General.lnPoints[level][0] = 34;
		General.lbPoints[level][0] = 34;
	}

	private static GameMap toMapFromGameMenu() {
		Game.press(Game.DOWN);
		Game.press(Game.SELECT);
		return Game.waitForState(GameMap.class);
	}

	/** The percentage a game's icon shows, or null when hidden. */
	private static String percent(GameMap map, int game) throws Exception {
		GameIcon icon = ((GameIcon[]) field(map, "icons"))[game];
		// Control (0, 2) of the icon's animation is the percentage text.
		AnimationControl text = ((RawAnimation) field(icon, "raw")).getControl(0, 2);
		return text.getVisible() ? text.getText().toString() : null;
	}

	/** The texts of the labels on the screen, in their order. */
	private static List<String> labels(Control c) {
		List<String> texts = new ArrayList<>();
		if (c instanceof Label) {
			AString text = ((Label) c).getText();
			StringBuilder latin1 = new StringBuilder();
			for (int i = 0; i < text.length(); i++) {
				// Masking to the low byte reads each AString character as Latin-1.
				latin1.append((char) (text.charAt(i) & 0xff));
			}
			texts.add(latin1.toString());
		}
		// Depth-first, so the list follows the order of the control tree.
		for (int i = 0; i < c.childrenCount; i++) {
			texts.addAll(labels(c.children[i]));
		}
		return texts;
	}
}
