/*
 * Holds constant data for the labyrinth game: single-bit flags, pre-ORed wall combinations, grid
 * dimensions, and four labyrinths' cell data, minimum move counts and quiz text ids. Every flag is
 * a distinct power of two from 1 up to 2^23, so any set of them ORs into one int without overlap.
 * Each of the three arrays has four rows, one per labyrinth, in the same order. As interface
 * fields they are all public static final. The array fields are not compile-time constants, so the
 * GameMap.selLanguage added in QUIZ_INFO is read only once, when the interface is initialised.
 */
package usercode.states;

/**
 * The LABYRINTHS 
 * --------------------------
 * Each wall is represented by one bit and each associated direction is
 * shown below  
   N 00 NONE
   L 01 LEFT
   T 02 TOP
   R 04 RIGHT
   B 08 BOTTOM
 * --------------------------
 * BOXQUESTIONMARK    10 ??
 * BULLEXCLAMATION    20 !!
 * WALLQUESTIONMARK   40 ??	 
 * WALLEXCLAMATION    80 !!
 * GOALQUESTIONMARK  100 ??
 * GOALEXCLAMATION   200 !! 
 * --------------------------
 */
public interface ILabyrinth {
	int NW = 0;         // No wall (00)
	/**
	 * Single-bit values, so a cell can be tested with (cell & flag) != 0.
	 */
	int LW = 1;
	int TW = 2;
	int RW = 4;
	int BW = 8;
	/**
	 * The flags keep doubling above the four low bits, each a separate bit, up to BALL at 2^23.
	 */
	int BQM = 16; 
	int BEM = 32;
	int WQM = 64;
	int WEM = 128;
	int GQM = 256;
	int GEM = 512;
	int YQM = 1024;
	int YEM = 2048;
	int LWA = 4096; 
	int TWA = 8192; 
	int RWA = 16384;
	int BWA = 32768;
	int LRA = 65536; 
	int TRA = 131072; 
	int RRA = 262144;
	int BRA = 524288;
	int SB = 1048576;   // Sticky tile block
	int MB = 2097152;   // Moving tile block
	int EM = 4194304;   // Ending tile block 
	int BALL = 8388608;	 // Moving Ball
	/**
	 * ORed from the four low bits; each trailing number is the sum of the bits used.
	 */
	int LTRB = ( LW | TW | RW | BW);                                                  // (15)
	int LTB = ( LW | TW | BW );                                                       // (11)
	int LTR = ( LW | TW | RW );                                                       // (7)
	int TRB = ( TW | RW | BW );                                                       // (14)
	int LRB = ( LW | RW | BW );                                                       // (13)
	int RB = ( RW | BW );                                                             // (12)
	int TR = ( TW | RW );                                                             // (6)
	int LR = ( LW | RW );                                                             // (5)
	int TB = ( TW | BW );                                                             // (10)
	int LT = ( LW | TW );                                                             // (3)
	int LB = ( LW | BW );                                                             // (9)
	/**
	 * 9 × 10 gives 90 cells, the length of each LABYRINTH_INFO row.
	 */
	int COLUMNS_NB  = 9;
	int ROWS_NB = 10;                                                                   
	/**
	 * One count per labyrinth, in the same order as the LABYRINTH_INFO rows.
	 */
	int[] MINIMUM_AMOUNT_OF_MOVES = { 34, 42, 22, 55 };
	/**
	 * Four labyrinths, each stored as a flat run of 90 int cell values.
	 */
	int[][] LABYRINTH_INFO = new int[][]
	{
		{
			7, 7, 11, 2, 10, 8388610, 10, 6, 263, 1, 8, 4106, 0, 6, 5, 3, 0, 12, 9, 10, 2097154, 12, 9, 8, 12, 513, 14, 8195, 10, 12, 19, 10, 10, 16394, 8, 6, 1, 78, 3, 4, 11, 2, 1048586, 2, 12, 5, 1031, 9, 2097152, 14, 1, 10, 8, 8198, 129, 8, 10, 4, 7, 5, 7, 3, 4, 1, 10, 32774, 524293, 5, 33, 8, 12, 1048581, 5, 7, 9, 8, 8, 8, 10, 2, 4, 2057, 8, 10, 10, 6291466, 10, 16394, 12, 13
		},
		{
			8388611, 2, 14, 3, 2, 2, 10, 6, 263, 9, 8, 2, 8, 76, 5, 3, 8, 12, 3, 10, 520, 10, 10, 2097152, 8, 10, 14, 5, 3, 2, 10, 10, 8, 10, 2, 14, 8197, 5, 5, 3, 10, 16394, 10, 8192, 14, 5, 13, 5, 1048577, 10, 10, 6, 9, 6, 1, 130, 24, 8, 2, 32774, 1, 2, 4, 1, 0, 10, 14, 524293, 9, 12, 37, 5, 13, 9, 10, 14, 13, 3, 2, 4, 5, 11, 10, 10, 10, 10, 12, 13, 4194317, 13
		},
		{
			11, 6, 75, 2, 2, 10, 2, 10, 8388622, 11, 4, 11, 4, 5, 11, 4, 16387, 6, 3, 16392, 10, 8, 8, 2097154, 12, 5, 5, 9, 10, 10, 10, 2, 12, 7, 5, 1048581, 3, 14, 3, 10, 136, 10, 8, 4, 5, 1, 4106, 12, 7, 11, 10, 6, 5, 5, 5, 11, 6, 5, 3, 6, 9, 32, 4, 1, 2, 8, 12, 5, 131077, 15, 5, 5, 13, 9, 10, 30, 5, 9, 2, 12, 5, 4194307, 10, 10, 10, 12, 15, 9, 10, 12
		},
		{
			71, 7, 11, 8388618, 6, 11, 10, 6, 263, 9, 0, 10, 4106, 8, 6, 3, 4, 5, 11, 2097152, 10, 10, 10, 136, 12, 1, 12, 3, 8, 16390, 3, 10, 10, 4106, 8, 6, 13, 7, 1, 4, 11, 2, 6, 3, 10, 3, 1048584, 12, 16393, 6, 5, 2097153, 8, 6, 1, 10, 10, 6, 5, 5, 5, 3, 4, 9, 4106, 6, 8197, 29, 33, 8, 12, 524293, 7, 3, 520, 8, 10, 8, 1048586, 2, 4, 4194313, 2056, 10, 14, 1035, 10, 10, 12, 13
		}
	};
	/**
	 * Ten pairs per labyrinth: a text id offset by selLanguage, then a count of 2 or 4. The next
	 * id is 8 higher after a 2 and 12 higher after a 4, for example 1270, 4 followed by 1282.
	 * Later changes to selLanguage do not reach this table.
	 */
	int[][] QUIZ_INFO = new int[][]{		
			{ 1270 + GameMap.selLanguage, 4, 1282 + GameMap.selLanguage, 2, 1290 + GameMap.selLanguage, 2, 1298 + GameMap.selLanguage, 2, 1306 + GameMap.selLanguage, 2, 1314 + GameMap.selLanguage, 2, 1322 + GameMap.selLanguage, 2, 1330 + GameMap.selLanguage, 2, 1338 + GameMap.selLanguage, 4, 1350 + GameMap.selLanguage, 4 },
			{ 1362 + GameMap.selLanguage, 2, 1370 + GameMap.selLanguage, 2, 1378 + GameMap.selLanguage, 2, 1386 + GameMap.selLanguage, 2, 1394 + GameMap.selLanguage, 2, 1402 + GameMap.selLanguage, 2, 1410 + GameMap.selLanguage, 2, 1418 + GameMap.selLanguage, 2, 1426 + GameMap.selLanguage, 4, 1438 + GameMap.selLanguage, 4 },
			{ 1450 + GameMap.selLanguage, 2, 1458 + GameMap.selLanguage, 2, 1466 + GameMap.selLanguage, 2, 1474 + GameMap.selLanguage, 2, 1482 + GameMap.selLanguage, 2, 1490 + GameMap.selLanguage, 2, 1498 + GameMap.selLanguage, 2, 1506 + GameMap.selLanguage, 2, 1514 + GameMap.selLanguage, 2, 1522 + GameMap.selLanguage, 2 },
			{ 1530 + GameMap.selLanguage, 2, 1538 + GameMap.selLanguage, 2, 1546 + GameMap.selLanguage, 2, 1554 + GameMap.selLanguage, 2, 1562 + GameMap.selLanguage, 2, 1570 + GameMap.selLanguage, 2, 1578 + GameMap.selLanguage, 2, 1586 + GameMap.selLanguage, 2, 1594 + GameMap.selLanguage, 2, 1602 + GameMap.selLanguage, 2 },
	};						
}
