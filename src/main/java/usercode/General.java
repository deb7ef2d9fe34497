/*
 * Holds the game's shared state as static fields: the difficulty level, per-minigame progress, and
 * the scores and resume data for six minigames. init() gives every field its starting value and
 * allocates every array. saveToRMS() packs the fields in a fixed order into a 1464-byte record
 * stored under RMS_NAME, and loadFromRMS() reads them back in the same order into arrays that must
 * already exist. Completion is kept as one bitmask byte per difficulty level, which
 * getMGCompleted, setMGCompleted and resumeGame read and write through the current level.
 */
package usercode;

import com.garsazo.io.RMSControl;
import com.garsazo.utils.AString;
import com.garsazo.utils.Utils;

public class General {
	public static final int		COLOR_WHITE				= 0xffffffff;
	public static final int		COLOR_RED				= 0xffff0000;
	public static final int		COLOR_BLUE				= 0xff0000ff;
	public static final int		COLOR_LIGHT_GREEN		= 0x00ffdc61;
	public static final int		COLOR_LIGHT_BLUE		= 0xff91a5ff;
	public static final int		COLOR_DARK_BLUE			= 0xff001264;
	public static final int		COLOR_GREEN_POPUP		= 0xffc6ffb2;

	/**
	 * Record store name shared by saveToRMS and loadFromRMS, so both always address the same
	 * stored record.
	 */
	public static final String	RMS_NAME				= "IQBLE";

	public static final AString	ANSWER_FIELD			= new AString("?");
	public static final AString	POW_ANSWER_FIELD		= new AString("~");

	public static final AString	RIGHT					= new AString("r");
	public static final AString	WRONG					= new AString("w");

	/**
	 * Bounds the completion bitmask to bits 0 to 5 and sizes wasPopupShown, one entry per MG_ id
	 * below.
	 */
	public static final byte	MINI_GAMES_NB			= 6;
	public static final int		ONE_SECOND_TIME			= 1000;

	/**
	 * These values double as row indices into minigamesCompleted and the per-level points and time
	 * tables, which init sizes to LEVEL_VERY_HARD + 1 = 4 rows.
	 */
	public static final byte	LEVEL_EASY				= 0;
	public static final byte	LEVEL_MEDIUM			= 1;
	public static final byte	LEVEL_HARD				= 2;
	public static final byte	LEVEL_VERY_HARD			= 3;

	public static final byte	MG_ROADBLOCKS			= 0;
	public static final byte	MG_PARKING				= 1;
	public static final byte	MG_SKYMATH				= 2;
	public static final byte	MG_SEQUENCE				= 3;
	public static final byte	MG_LINKS				= 4;
	public static final byte	MG_LABYRINTH			= 5;

	public static final byte	FLICKER_TIME			= 10;

	/**
	 * Byte flags for byte arrays such as wasPopupShown, where a boolean array would not fit the
	 * byte-wise save layout.
	 */
	public static final byte	FALSE					= 0;
	public static final byte	TRUE					= 1;

	/**
	 * The fields written by saveToRMS take 1430 bytes: 12 shared, 190 roadblocks, 350 parking, 236
	 * sky math, 162 sequence, 56 links and 424 labyrinth. The last 34 bytes stay zero.
	 */
	public static final int		RMS_SIZE				= 1464;	// in bytes

	/**
	 * Selects which row of minigamesCompleted and which Score time entry apply, so it must stay in
	 * 0..3.
	 */
	public static byte			level;
	public static byte[]		wasPopupShown;
	/**
	 * One byte per level; bit n is set once minigame n is completed at that level.
	 */
	public static byte[]		minigamesCompleted;
	/**
	 * Minigame last in progress; init sets -1, which matches no MG_ id, so resumeGame is false for
	 * each of them.
	 */
	public static byte			currentMinigame;

	// Roadblocks
	public static byte			rbLives;
	public static byte			rbRound;
	public static int			rbTimeElapsed;
	/**
	 * Indexed [level][slot]: 6 point values and 3 time values per level, saved as 9 ints per level
	 * row.
	 */
	public static int[][]		rbPoints;
	public static int[][]		rbTime;
	/**
	 * Saved by its actual length (10 ints after init), so changing its size shifts every later
	 * offset in the record.
	 */
	public static int[]			rbResumeStatus;

	// Parking
	public static byte			peSeletion;
	/**
	 * Not saved; loadFromRMS forces it back to false.
	 */
	public static boolean		peStartMotion;
	public static byte			peRound;
	public static int			peMoves;
	public static int			peTimeElapsed;
	public static int[][]		pePoints;
	public static int[][]		peTime;
	/**
	 * Paired with peLevelInfo entry by entry; both hold 40 entries set to -1 by init and are saved
	 * interleaved as 4 + 1 bytes.
	 */
	public static int[]			peResIds;
	public static byte[]		peLevelInfo;

	// Sky math
	public static int[]			smEquationsOrder;
	public static byte[]		smAnswers;
	public static byte			smEquationId;
	public static byte			smRound;
	public static int			smTimeElapsed;
	public static int[][]		smPoints;
	public static int[][]		smTime;
	public static int[]			smSpritesIds;
	/**
	 * Paired with smSpritesIds; both hold 7 entries, -1 after init, and are saved interleaved as
	 * two ints per index.
	 */
	public static int[]			smIdx;

	// Sequence
	public static byte			seCorrectAnswers;
	public static byte			seRound;
	public static byte			seProblem;
	public static int			seTimeElapsed;
	public static int[][]		sePoints;
	public static int[][]		seTime;
	/**
	 * Seven entries saved one byte each, so each value must fit in a byte.
	 */
	public static byte[]		seAnswersOrder;
	public static int			seSelection;

	// Links
	public static int			lnTimeElapsed;
	public static int[][]		lnPoints;
	public static int[]			lnTime;
	/**
	 * Saved as exactly 4 raw bytes, which matches the 4 entries init allocates.
	 */
	public static byte[]		lnSelectedObjects;

	// Labyrinth
	public static int			lbTimeElapsed;
	public static int			lbMoves;
	public static int[][]		lbPoints;
	public static int[]			lbTime;
	/**
	 * 90 ints after init, saved by length as 360 bytes.
	 */
	public static int[]			lbLevelInfo;

	/**
	 * Together with lbBallY, set to -1 by init and saved as the last two ints of the record.
	 */
	public static int			lbBallX;
	public static int			lbBallY;

	/**
	 * Not part of the saved record, so its value is lost across save and load.
	 */
	public static boolean		fromResume				= false;

	/**
	 * Writes every persistent field into a zeroed buffer of RMS_SIZE bytes, advancing the cursor
	 * ip by 1 per byte and 4 per int, then stores the buffer in one call. Needs init() first,
	 * since every array is dereferenced. If a change makes the layout exceed RMS_SIZE, the writes
	 * throw before anything is saved.
	 */
	public static void saveToRMS() {

		RMSControl rmsControl = new RMSControl(General.RMS_NAME);
		byte[] data = new byte[RMS_SIZE];
		int ip = 0;
		byte[] intData = new byte[4];

		// Field order here is the record format; loadFromRMS must read in exactly this order and
		// width.
		data[ip++] = General.level;
		System.arraycopy(General.wasPopupShown, 0, data, ip, General.wasPopupShown.length);
		ip += General.wasPopupShown.length;
		System.arraycopy(General.minigamesCompleted, 0, data, ip, General.minigamesCompleted.length);
		ip += General.minigamesCompleted.length;
		data[ip++] = General.currentMinigame;

		data[ip++] = General.rbLives;
		data[ip++] = General.rbRound;
		// Each int goes through Utils.intToBytes into 4 bytes; loadFromRMS decodes with the
		// matching Utils.bytesToInt call.
		intData = Utils.intToBytes(General.rbTimeElapsed);
		System.arraycopy(intData, 0, data, ip, 4);
		ip += 4;
		// Per level row: 6 point ints then 3 time ints, so 4 × 9 × 4 = 144 bytes per minigame. The
		// same shape repeats for parking, sky math and sequence.
		for (int i = 0; i < 4; ++i) {
			for (int j = 0; j < 6; ++j) {
				intData = Utils.intToBytes(General.rbPoints[i][j]);
				System.arraycopy(intData, 0, data, ip, 4);
				ip += 4;
			}
			for (int j = 0; j < 3; ++j) {
				intData = Utils.intToBytes(General.rbTime[i][j]);
				System.arraycopy(intData, 0, data, ip, 4);
				ip += 4;
			}
		}
		for (int i = 0; i < General.rbResumeStatus.length; ++i) {
			intData = Utils.intToBytes(General.rbResumeStatus[i]);
			System.arraycopy(intData, 0, data, ip, 4);
			ip += 4;
		}

		data[ip++] = General.peSeletion;
		data[ip++] = General.peRound;
		intData = Utils.intToBytes(General.peMoves);
		System.arraycopy(intData, 0, data, ip, 4);
		ip += 4;
		intData = Utils.intToBytes(General.peTimeElapsed);
		System.arraycopy(intData, 0, data, ip, 4);
		ip += 4;
		for (int i = 0; i < 4; ++i) {
			for (int j = 0; j < 6; ++j) {
				intData = Utils.intToBytes(General.pePoints[i][j]);
				System.arraycopy(intData, 0, data, ip, 4);
				ip += 4;
			}
			for (int j = 0; j < 3; ++j) {
				intData = Utils.intToBytes(General.peTime[i][j]);
				System.arraycopy(intData, 0, data, ip, 4);
				ip += 4;
			}
		}
		// Fixed count of 40 rather than the array length, so peResIds and peLevelInfo must both
		// hold at least 40 entries.
		for (int i = 0; i < 40; ++i) {
			intData = Utils.intToBytes(General.peResIds[i]);
			System.arraycopy(intData, 0, data, ip, 4);
			ip += 4;
			data[ip++] = General.peLevelInfo[i];
		}

		// Only the first 5 entries are written; init allocates exactly 5.
		for (int i = 0; i < 5; ++i) {
			intData = Utils.intToBytes(General.smEquationsOrder[i]);
			System.arraycopy(intData, 0, data, ip, 4);
			ip += 4;
		}
		System.arraycopy(General.smAnswers, 0, data, ip, General.smAnswers.length);
		ip += General.smAnswers.length;
		data[ip++] = General.smEquationId;
		data[ip++] = General.smRound;
		intData = Utils.intToBytes(General.smTimeElapsed);
		System.arraycopy(intData, 0, data, ip, 4);
		ip += 4;
		for (int i = 0; i < 4; ++i) {
			for (int j = 0; j < 6; ++j) {
				intData = Utils.intToBytes(General.smPoints[i][j]);
				System.arraycopy(intData, 0, data, ip, 4);
				ip += 4;
			}
			for (int j = 0; j < 3; ++j) {
				intData = Utils.intToBytes(General.smTime[i][j]);
				System.arraycopy(intData, 0, data, ip, 4);
				ip += 4;
			}
		}
		// Interleaves the two 7-entry arrays, 8 bytes per index, 56 bytes in total.
		for (int i = 0; i < 7; ++i) {
			intData = Utils.intToBytes(General.smSpritesIds[i]);
			System.arraycopy(intData, 0, data, ip, 4);
			ip += 4;
			intData = Utils.intToBytes(General.smIdx[i]);
			System.arraycopy(intData, 0, data, ip, 4);
			ip += 4;
		}

		data[ip++] = General.seCorrectAnswers;
		data[ip++] = General.seRound;
		data[ip++] = General.seProblem;
		intData = Utils.intToBytes(General.seTimeElapsed);
		System.arraycopy(intData, 0, data, ip, 4);
		ip += 4;
		for (int i = 0; i < 4; ++i) {
			for (int j = 0; j < 6; ++j) {
				intData = Utils.intToBytes(General.sePoints[i][j]);
				System.arraycopy(intData, 0, data, ip, 4);
				ip += 4;
			}
			for (int j = 0; j < 3; ++j) {
				intData = Utils.intToBytes(General.seTime[i][j]);
				System.arraycopy(intData, 0, data, ip, 4);
				ip += 4;
			}
		}
		// Fixed count of 7; init allocates exactly 7 entries.
		for (int i = 0; i < 7; ++i) {
			data[ip++] = General.seAnswersOrder[i];
		}
		intData = Utils.intToBytes(General.seSelection);
		System.arraycopy(intData, 0, data, ip, 4);
		ip += 4;

		intData = Utils.intToBytes(General.lnTimeElapsed);
		System.arraycopy(intData, 0, data, ip, 4);
		ip += 4;
		// Links and labyrinth store only 2 point ints per level plus one time int, 12 bytes per
		// level row.
		for (int i = 0; i < 4; ++i) {
			intData = Utils.intToBytes(General.lnPoints[i][0]);
			System.arraycopy(intData, 0, data, ip, 4);
			ip += 4;
			intData = Utils.intToBytes(General.lnPoints[i][1]);
			System.arraycopy(intData, 0, data, ip, 4);
			ip += 4;
			intData = Utils.intToBytes(General.lnTime[i]);
			System.arraycopy(intData, 0, data, ip, 4);
			ip += 4;
		}
		// Copies the raw bytes as they are, without int conversion.
		System.arraycopy(General.lnSelectedObjects, 0, data, ip, 4);
		ip += 4;

		intData = Utils.intToBytes(General.lbTimeElapsed);
		System.arraycopy(intData, 0, data, ip, 4);
		ip += 4;
		intData = Utils.intToBytes(General.lbMoves);
		System.arraycopy(intData, 0, data, ip, 4);
		ip += 4;
		for (int i = 0; i < 4; ++i) {
			intData = Utils.intToBytes(General.lbPoints[i][0]);
			System.arraycopy(intData, 0, data, ip, 4);
			ip += 4;
			intData = Utils.intToBytes(General.lbPoints[i][1]);
			System.arraycopy(intData, 0, data, ip, 4);
			ip += 4;
			intData = Utils.intToBytes(General.lbTime[i]);
			System.arraycopy(intData, 0, data, ip, 4);
			ip += 4;
		}
		// Written by array length; loadFromRMS also reads by length, so the array must have the
		// same size on both sides.
		for (int i = 0; i < General.lbLevelInfo.length; ++i) {
			intData = Utils.intToBytes(General.lbLevelInfo[i]);
			System.arraycopy(intData, 0, data, ip, 4);
			ip += 4;
		}
		intData = Utils.intToBytes(General.lbBallX);
		System.arraycopy(intData, 0, data, ip, 4);
		ip += 4;
		intData = Utils.intToBytes(General.lbBallY);
		System.arraycopy(intData, 0, data, ip, 4);
		ip += 4;

		// RMSControl receives the whole padded buffer.
		rmsControl.saveData(data);
	}

	/**
	 * Returns false when RMSControl yields no record, leaving the current field values untouched.
	 * Otherwise it overwrites the fields from the record and returns true. Arrays are filled in
	 * place rather than replaced, so init() must run first to allocate them at the sizes the save
	 * used.
	 */
	public static boolean loadFromRMS() {
		RMSControl rmsControl = new RMSControl(General.RMS_NAME);
		byte[] data = rmsControl.loadData();

		// With no stored record, callers keep the defaults set by init.
		if (data == null) {
			return false;
		}

		byte[] intData = new byte[4];
		int ip = 0;

		// A record shorter than this layout makes the byte reads or System.arraycopy calls throw
		// when they pass its end.
		General.level = data[ip++];
		System.arraycopy(data, ip, General.wasPopupShown, 0, General.wasPopupShown.length);
		ip += General.wasPopupShown.length;
		System.arraycopy(data, ip, General.minigamesCompleted, 0, General.minigamesCompleted.length);
		ip += General.minigamesCompleted.length;
		General.currentMinigame = data[ip++];

		General.rbLives = data[ip++];
		General.rbRound = data[ip++];
		System.arraycopy(data, ip, intData, 0, 4);
		General.rbTimeElapsed = Utils.bytesToInt(intData, 0, true);
		ip += 4;
		for (int i = 0; i < 4; ++i) {
			for (int j = 0; j < 6; ++j) {
				System.arraycopy(data, ip, intData, 0, 4);
				General.rbPoints[i][j] = Utils.bytesToInt(intData, 0, true);
				ip += 4;
			}
			for (int j = 0; j < 3; ++j) {
				System.arraycopy(data, ip, intData, 0, 4);
				General.rbTime[i][j] = Utils.bytesToInt(intData, 0, true);
				ip += 4;
			}
		}
		for (int i = 0; i < General.rbResumeStatus.length; ++i) {
			System.arraycopy(data, ip, intData, 0, 4);
			General.rbResumeStatus[i] = Utils.bytesToInt(intData, 0, true);
			ip += 4;
		}

		// Motion state is not persisted, so parking always resumes with motion stopped.
		General.peStartMotion = false;
		General.peSeletion = data[ip++];
		General.peRound = data[ip++];
		System.arraycopy(data, ip, intData, 0, 4);
		General.peMoves = Utils.bytesToInt(intData, 0, true);
		ip += 4;
		System.arraycopy(data, ip, intData, 0, 4);
		General.peTimeElapsed = Utils.bytesToInt(intData, 0, true);
		ip += 4;
		for (int i = 0; i < 4; ++i) {
			for (int j = 0; j < 6; ++j) {
				System.arraycopy(data, ip, intData, 0, 4);
				General.pePoints[i][j] = Utils.bytesToInt(intData, 0, true);
				ip += 4;
			}
			for (int j = 0; j < 3; ++j) {
				System.arraycopy(data, ip, intData, 0, 4);
				General.peTime[i][j] = Utils.bytesToInt(intData, 0, true);
				ip += 4;
			}
		}
		// Mirrors the interleaved 4 + 1 byte layout of the save loop.
		for (int i = 0; i < 40; ++i) {
			System.arraycopy(data, ip, intData, 0, 4);
			General.peResIds[i] = Utils.bytesToInt(intData, 0, true);
			ip += 4;
			General.peLevelInfo[i] = data[ip++];
		}

		for (int i = 0; i < 5; ++i) {
			System.arraycopy(data, ip, intData, 0, 4);
			General.smEquationsOrder[i] = Utils.bytesToInt(intData, 0, true);
			ip += 4;
		}
		System.arraycopy(data, ip, General.smAnswers, 0, General.smAnswers.length);
		ip += General.smAnswers.length;
		General.smEquationId = data[ip++];
		General.smRound = data[ip++];
		System.arraycopy(data, ip, intData, 0, 4);
		General.smTimeElapsed = Utils.bytesToInt(intData, 0, true);
		ip += 4;
		for (int i = 0; i < 4; ++i) {
			for (int j = 0; j < 6; ++j) {
				System.arraycopy(data, ip, intData, 0, 4);
				General.smPoints[i][j] = Utils.bytesToInt(intData, 0, true);
				ip += 4;
			}
			for (int j = 0; j < 3; ++j) {
				System.arraycopy(data, ip, intData, 0, 4);
				General.smTime[i][j] = Utils.bytesToInt(intData, 0, true);
				ip += 4;
			}
		}
		for (int i = 0; i < 7; ++i) {
			System.arraycopy(data, ip, intData, 0, 4);
			General.smSpritesIds[i] = Utils.bytesToInt(intData, 0, true);
			ip += 4;
			System.arraycopy(data, ip, intData, 0, 4);
			General.smIdx[i] = Utils.bytesToInt(intData, 0, true);
			ip += 4;
		}

		General.seCorrectAnswers = data[ip++];
		General.seRound = data[ip++];
		General.seProblem = data[ip++];
		System.arraycopy(data, ip, intData, 0, 4);
		General.seTimeElapsed = Utils.bytesToInt(intData, 0, true);
		ip += 4;
		for (int i = 0; i < 4; ++i) {
			for (int j = 0; j < 6; ++j) {
				System.arraycopy(data, ip, intData, 0, 4);
				General.sePoints[i][j] = Utils.bytesToInt(intData, 0, true);
				ip += 4;
			}
			for (int j = 0; j < 3; ++j) {
				System.arraycopy(data, ip, intData, 0, 4);
				General.seTime[i][j] = Utils.bytesToInt(intData, 0, true);
				ip += 4;
			}
		}
		for (int i = 0; i < 7; ++i) {
			General.seAnswersOrder[i] = data[ip++];
		}
		System.arraycopy(data, ip, intData, 0, 4);
		General.seSelection = Utils.bytesToInt(intData, 0, true);
		ip += 4;

		System.arraycopy(data, ip, intData, 0, 4);
		General.lnTimeElapsed = Utils.bytesToInt(intData, 0, true);
		ip += 4;
		for (int i = 0; i < 4; ++i) {
			System.arraycopy(data, ip, intData, 0, 4);
			General.lnPoints[i][0] = Utils.bytesToInt(intData, 0, true);
			ip += 4;
			System.arraycopy(data, ip, intData, 0, 4);
			General.lnPoints[i][1] = Utils.bytesToInt(intData, 0, true);
			ip += 4;
			System.arraycopy(data, ip, intData, 0, 4);
			General.lnTime[i] = Utils.bytesToInt(intData, 0, true);
			ip += 4;
		}
		// Raw 4-byte copy, the mirror of the save side.
		System.arraycopy(data, ip, General.lnSelectedObjects, 0, 4);
		ip += 4;

		System.arraycopy(data, ip, intData, 0, 4);
		General.lbTimeElapsed = Utils.bytesToInt(intData, 0, true);
		ip += 4;
		System.arraycopy(data, ip, intData, 0, 4);
		General.lbMoves = Utils.bytesToInt(intData, 0, true);
		ip += 4;
		for (int i = 0; i < 4; ++i) {
			System.arraycopy(data, ip, intData, 0, 4);
			General.lbPoints[i][0] = Utils.bytesToInt(intData, 0, true);
			ip += 4;
			System.arraycopy(data, ip, intData, 0, 4);
			General.lbPoints[i][1] = Utils.bytesToInt(intData, 0, true);
			ip += 4;
			System.arraycopy(data, ip, intData, 0, 4);
			General.lbTime[i] = Utils.bytesToInt(intData, 0, true);
			ip += 4;
		}
		for (int i = 0; i < General.lbLevelInfo.length; ++i) {
			System.arraycopy(data, ip, intData, 0, 4);
			General.lbLevelInfo[i] = Utils.bytesToInt(intData, 0, true);
			ip += 4;
		}
		System.arraycopy(data, ip, intData, 0, 4);
		General.lbBallX = Utils.bytesToInt(intData, 0, true);
		ip += 4;
		System.arraycopy(data, ip, intData, 0, 4);
		General.lbBallY = Utils.bytesToInt(intData, 0, true);
		ip += 4;

		// Any bytes after lbBallY, the zero padding, are ignored.
		return true;
	}

	/**
	 * Puts all state in its starting condition and allocates every array at the sizes the save
	 * layout expects. Each *TimeElapsed starts from the Score table entry for level, which was
	 * just set to LEVEL_EASY.
	 */
	public static void init() {
		General.level = General.LEVEL_EASY;
		General.wasPopupShown = new byte[General.MINI_GAMES_NB];
		// One bitmask byte per difficulty level, 4 bytes, all bits clear.
		General.minigamesCompleted = new byte[General.LEVEL_VERY_HARD + 1];
		General.currentMinigame = -1;

		General.rbLives = Score.RB_LIVES;
		General.rbRound = 0;
		// Score.RB_TIME[0] here, because level was reset two lines above.
		General.rbTimeElapsed = Score.RB_TIME[General.level];
		General.rbPoints = new int[General.LEVEL_VERY_HARD + 1][6];
		General.rbTime = new int[General.LEVEL_VERY_HARD + 1][3];
		General.rbResumeStatus = new int[10];

		General.peStartMotion = false;
		General.peSeletion = 0;
		General.peRound = 0;
		General.peMoves = 0;
		General.peTimeElapsed = Score.PE_TIME[General.level];
		General.pePoints = new int[General.LEVEL_VERY_HARD + 1][6];
		General.peTime = new int[General.LEVEL_VERY_HARD + 1][3];
		General.peResIds = new int[40];
		General.peLevelInfo = new byte[40];
		// -1 fills both parallel arrays so unused slots differ from 0.
		for (int i = 0; i < General.peResIds.length; ++i) {
			General.peResIds[i] = -1;
			General.peLevelInfo[i] = -1;
		}

		General.smEquationsOrder = new int[5];
		General.smAnswers = new byte[10];
		General.smEquationId = 0;
		General.smRound = 0;
		General.smTimeElapsed = Score.SM_TIME[General.level];
		General.smPoints = new int[General.LEVEL_VERY_HARD + 1][6];
		General.smTime = new int[General.LEVEL_VERY_HARD + 1][3];
		General.smSpritesIds = new int[7];
		General.smIdx = new int[7];
		// Same -1 fill for the paired sky math arrays.
		for (int i = 0; i < General.smSpritesIds.length; ++i) {
			General.smSpritesIds[i] = -1;
			General.smIdx[i] = -1;
		}

		General.seCorrectAnswers = 0;
		General.seRound = 0;
		General.seProblem = 0;
		General.seTimeElapsed = Score.SE_TIME[General.level];
		General.sePoints = new int[General.LEVEL_VERY_HARD + 1][6];
		General.seTime = new int[General.LEVEL_VERY_HARD + 1][3];
		General.seAnswersOrder = new byte[7];
		General.seSelection = 0;

		General.lnTimeElapsed = Score.LN_TIME[General.level];
		General.lnPoints = new int[General.LEVEL_VERY_HARD + 1][2];
		General.lnTime = new int[General.LEVEL_VERY_HARD + 1];
		General.lnSelectedObjects = new byte[General.LEVEL_VERY_HARD + 1];

		General.lbTimeElapsed = Score.LB_TIME[level];
		General.lbMoves = 0;
		General.lbPoints = new int[General.LEVEL_VERY_HARD + 1][2];
		General.lbTime = new int[General.LEVEL_VERY_HARD + 1];
		// Its length sets 360 of the saved bytes; changing it moves nothing after it except
		// lbBallX and lbBallY, but it changes the record size.
		General.lbLevelInfo = new int[90];
		// -1 for both coordinates, the values init leaves until play sets them.
		General.lbBallX = -1;
		General.lbBallY = -1;
	}

	/**
	 * Restores the defaults; with save true it also overwrites the stored record, so a later
	 * loadFromRMS returns the defaults too.
	 */
	public static void reset(boolean save) {
		General.init();
		if (save) {
			General.saveToRMS();
		}
	}

	/**
	 * Tests the bit for minigameIndex in the current level's mask. Indices of 6 or more return
	 * false; negative values are not checked.
	 */
	public static boolean getMGCompleted(byte minigameIndex) {
		if (minigameIndex >= General.MINI_GAMES_NB) {
			return false;
		}
		// Example: MG_LINKS = 4 gives 1 << 4 = 16; with mask 0b010110 (22), 22 & 16 = 16, so the
		// result is true.
		return (General.minigamesCompleted[General.level] & (1 << minigameIndex)) != 0;
	}

	/**
	 * Sets the minigame's bit for the current level only; other levels are unaffected, and indices
	 * of 6 or more are ignored.
	 */
	public static void setMGCompleted(byte minigameIndex) {
		if (minigameIndex >= General.MINI_GAMES_NB) {
			return;
		}
		// Example: mask 3 and index 5 give 3 | 32 = 35. Setting an already set bit changes
		// nothing.
		General.minigamesCompleted[level] |= (1 << minigameIndex);
	}

	/**
	 * True only when minigameIndex is the one last in progress and is not yet completed at the
	 * current level. After init, currentMinigame is -1, so every MG_ id gives false.
	 */
	public static boolean resumeGame(byte minigameIndex) {
		return !getMGCompleted(minigameIndex) && General.currentMinigame == minigameIndex;
	}
}
