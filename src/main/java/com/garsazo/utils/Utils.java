/*
 * Static helpers shared by the engine: byte-order conversions, bit-level reads and writes, a
 * 48-bit linear congruential random generator, shuffling, decimal parsing, min, max, abs,
 * alignment flags and string splitting. It also holds public static screen and wait-screen
 * settings that other classes read and write. The random methods share one seed, so setRandomSeed
 * fixes every later value, and until it runs the seed is 0.
 */
package com.garsazo.utils;

import com.garsazo.engine.Rectangle;
import com.garsazo.lcdui.Font;

public class Utils {
    
    public static int SCREEN_WIDTH;
    public static int SCREEN_HEIGHT;
    public static Rectangle screenBounds;
    public static int GFX_WIDTH;
    public static int GFX_HEIGHT;
    public static Rectangle activeBounds;
    
    public static boolean PLEASE_WAIT_ON;
    public static AString PLEASE_WAIT_TEXT;
    public static Font PLEASE_WAIT_FONT;
    public static Rectangle PLEASE_WAIT_BOUNDS;
    public static int PLEASE_WAIT_BG_COLOR;
    
	public static boolean KEYS_ACTIVE = true;
	
	private static long randomSeed;

	/**
	 * Big-endian: 0x01020304 gives {1, 2, 3, 4}, which matches bytesToInt with nbo true.
	 */
	public static byte[] intToBytes (int read_int) {
		byte[] result = new byte[4];
		for (int i = 3; i >=0; i--) {
			result[i] = (byte)(read_int & 0xff);
			read_int >>= 8;
		}
		return result;
	}
	
//	parameterul NBO daca TRUE indica faptul ca numarul e Network Byte Order. 
//	adica bitii cel mai putin semnificativi sunt la sfarsit
	public static int bytesToInt (byte[] read_int, int start_idx, boolean nbo) {
		// Byte k of the four gets a shift of (3 - k)*8 when nbo is true and k*8 otherwise, so {1,
		// 2, 3, 4} reads 0x01020304 or 0x04030201.
		int rez = 0;
		int offset = nbo ? 3 : 0;
		int semn = nbo ? -1 : 1;

		for (int i = start_idx; i < start_idx+4; i++) {
			rez |= ((int)read_int[i] & 0xff) << (offset + semn*(i-start_idx))*8;
		}

		return rez;
	}

	/**
	 * Little-endian over the whole array, with signed bytes lifted to 0..255 first; {0x34, 0x12}
	 * gives 0x1234.
	 */
	public static int byteArrayToInt(byte[] b) {
		int tempInt = 0;
		int len = b.length;
		int tempvar = 0;
		int tempvar2 = 0;

		for (int i = 0; i < len; i++) {
			tempvar = 8;
			tempvar2 = b[i];
			if (tempvar2 < 0) {
				tempvar2 += 256;
			}
			tempInt |= tempvar2 << tempvar * i;
		}

		return tempInt;
	}
	
	/**
	 * Both arguments may be signed bytes; adding 256 to negatives means -1 and 0 give 0x00FF.
	 */
	public static char bytesToChar(int lowByte, int hightByte) {
		
		if (lowByte < 0) {lowByte += 256;}
		if (hightByte < 0) {hightByte += 256;}
		
		return (char)(lowByte + (hightByte << 8));
	}



    /**
     * Little-endian: the low byte is masked but the high byte keeps its sign, so 0xFF, 0xFF reads
     * -1.
     */
    public static short readShort(byte[] v, int offset) {
        short rez = 0;
        rez = (short)(0xff & v[offset]);
        rez |= ((short)(v[offset+1]) << 8);
        return rez;
    }
	
    /** citeste un numar de "bits" biti de la o "offset" data. 
	 * @param bits numarul de biti
	 * @param v bufferul de biti
	 * @param offset pozitia primului bit
	 * @return numarul citit
	 */
	public static int readBits(int bits, byte[] v, int offset) {

		int rez = 0;
		
		for (int i = offset; i < offset+bits; ++i) {
			// Same most-significant-first order as PNG.readBits: i >> 3 picks the byte and 7 - (i
			// & 7) the bit.
			if ((v[i >> 3] & (1 << (7 - (i & 7)))) != 0) {
				rez |= (1 << (bits - 1 - (i - offset)));
			}
		}
		
		return rez;
	}
	
	/**
	 * Writes the low bits bits of value, most significant first, from bit offset. Each bit is set
	 * or cleared, so earlier contents there are overwritten; this is the inverse of readBits.
	 */
	public static void writeBits(int value, int bits, byte[] v, int offset) {
		for (int i = 0; i < bits; ++i) {
			if ((value & (1 << (bits - 1 - i))) != 0) {
				v[(offset + i) >> 3] |= (1 << (7 - ((offset + i) & 7)));
			} else {
				v[(offset + i) >> 3] &= ~(1 << (7 - ((offset + i) & 7)));
			}
		}
	}
	
	/**
	 * Branch-free: for negative x the mask is all ones, so (x ^ -1) + 1 = -x, and -5 gives 4 + 1 =
	 * 5; non-negative x passes through, and the most negative value comes back unchanged.
	 */
	public static long abs(long x) {
		return (x ^ ((~((x>>63)&1)) + 1)) + ((x >> 63)&1);
	}
	
	/**
	 * Same trick, with the sign at bit 31.
	 */
	public static int abs(int x) {
		return (x ^ ((~((x>>31)&1)) + 1)) + ((x >> 31)&1);
	}

//-----------------------------
	public static void setRandomSeed(long seed) {
//		randomSeed = (seed ^ multiplier) & mask;
		randomSeed = (seed ^ 0x5DEECE66DL) & ((1L << 48) - 1);
	}

	/**
	 * Advances the seed with the java.util.Random multiplier and addend modulo 2^48 and returns
	 * its top 32 bits, which can be negative.
	 */
	public static final int getNextRandomInt() {
//		randomSeed = (multiplier * randomSeed + addend) & mask;
		randomSeed = (0x5DEECE66DL * randomSeed + 11L) & 0xFFFFFFFFFFFFL;
		return (int)(randomSeed >>> 16);
	}
    
    /**
     * Uses bits 17 to 47 of the new seed, a non-negative 31-bit value, reduced modulo n.
     */
    public static final int getNextRandomInt(int n) {
	    if (n <= 0) {
			throw new IllegalArgumentException("n must be positive");
		}
	    
	    randomSeed = (0x5DEECE66DL * randomSeed + 11L) & 0xFFFFFFFFFFFFL;
	    return  (int)((randomSeed >>> 17) & 0x7FFFFFFF) % n;
    }
	
	/**
	 * Returns howMany distinct values from 0 to upperLimit - 1 in random order; howMany above
	 * upperLimit makes System.arraycopy throw.
	 */
	public static int[] generateUnique(int upperLimit, int howMany) {
		int[] fullSet = new int[upperLimit];
		
		for (int i=0; i<fullSet.length; i++) {
			fullSet[i] = i;	
		}
		
		return getShuffledArray(fullSet, howMany);
	}
	
    
	/**
	 * Swaps each position in place with one picked by the shared generator, then copies the first
	 * howMany.
	 */
	private static int[] getShuffledArray (int[] fullSet, int howMany) {
		int aux;
		int n;
		
		for (int i=0; i<fullSet.length; i++) {
			n = abs(getNextRandomInt() % fullSet.length);
			aux = fullSet[i];
			fullSet[i] = fullSet[n];
			fullSet[n] = aux;
		}
				
		int[] mySet = new int[howMany];
		System.arraycopy(fullSet, 0, mySet, 0, mySet.length);
		
		return mySet;
	}
//-----------------------------

	
	public static int toInt(String st){
		return toInt(st.getBytes ());
	}
	
	/**
	 * Treats every byte as a decimal digit with no sign, so "42" gives 4*10 + 2 = 42.
	 */
	public static int toInt(byte[] sb){
		int val=0;
		for (int i=0;i<sb.length;i++){
			val*=10; val+=sb[i]-'0';
		}
		return val;
	}
    
	public static int min(int a, int b) {
		return a < b ? a : b;
	}
	
	public static int max(int a, int b) {
		return a > b ? a : b;
	}

    /**
     * Bit flags combined with |; a FILL value sets both opposite edges.
     */
    public static final int ALIGN_HCENTER   = 0x1;
    public static final int ALIGN_VCENTER   = 0x2;
    public static final int ALIGN_LEFT      = 0x4;
    public static final int ALIGN_RIGHT     = 0x8;
    public static final int ALIGN_TOP       = 0x10;
    public static final int ALIGN_BOTTOM    = 0x20;
    public static final int ALIGN_TOP_LEFT  = ALIGN_TOP | ALIGN_LEFT;
    public static final int ALIGN_CENTER    = ALIGN_HCENTER | ALIGN_VCENTER;
    
    public static final int ALIGN_HFILL     = ALIGN_LEFT | ALIGN_RIGHT;
    public static final int ALIGN_VFILL     = ALIGN_TOP | ALIGN_BOTTOM;
    public static final int ALIGN_FILL      = ALIGN_HFILL | ALIGN_VFILL;
    
	/**
	 * breaks holds -1, every separator position and then src.length(); for "a,b" with "," it is
	 * {-1, 1, 3}. Piece i is taken with the start breaks[i] + 1 and the value breaks[i+1] -
	 * breaks[i] - 1, and adjacent separators give empty pieces.
	 */
	public static AString[] splitStrings(AString src, AString separator) {
		int sCount = 1;
		int iPrev = -1;
		int[] breaks = new int[src.length() + 2];
		AString[] strs;
		
		breaks[0] = -1;
		iPrev = src.indexOf(separator, 0);
		while(iPrev >= 0) {
			breaks[sCount++] = iPrev;
			iPrev = src.indexOf(separator, iPrev+1);			
		}
		
		breaks[sCount] = src.length();
		strs = new AString[sCount];
		
		for (int i=0; i<sCount; i++) {
			strs[i] = src.substring(breaks[i]+1, breaks[i+1]-(breaks[i]+1));
		}
		
		return strs;
	}
	
}
