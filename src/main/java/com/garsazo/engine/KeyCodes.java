/*
 * Declares constant codes that any implementing class inherits: flags for groups of keys, and
 * codes for single keys.
 */
package com.garsazo.engine;

public interface KeyCodes{
    
    /**
     * Group flags are distinct powers of two, so several can be OR-ed into one mask and each
     * tested with a bitwise AND; for example KEYS_NAVIGATE | KEYS_NUMERIC gives 9.
     */
    public static final int KEYS_NAVIGATE = 1;
    public static final int KEYS_SELECT = 2;
    public static final int KEYS_EXTENDED_NAVIGATE = 4;
    public static final int KEYS_NUMERIC = 8;
    public static final int KEYS_STAR_POUND = 16;
    
    public static final int KEY_0 = 0x00300000;
    public static final int KEY_1 = 0x00570000;
    public static final int KEY_2 = 0x00450000;
    public static final int KEY_3 = 0x00520000;
    public static final int KEY_4 = 0x00530000;
    public static final int KEY_5 = 0x00440000;
    public static final int KEY_6 = 0x00460000;
    public static final int KEY_7 = 0x005A0000;
    public static final int KEY_8 = 0x00580000;
    public static final int KEY_9 = 0x00430000;
    /**
     * The direction and select codes are negative, while every other single-key code here is
     * positive, so the two ranges never overlap.
     */
    public static final int KEY_UP = -1; 
    public static final int KEY_DOWN = -2;
    public static final int KEY_LEFT = -3;
    public static final int KEY_RIGHT = -4;
    public static final int KEY_SELECT = -8;
    
    public static final int KEY_SOFT_LEFT = 0x10020000;
    public static final int KEY_SOFT_RIGHT = 0x001B0000;
    public static final int KEY_CANCEL = 0x00080000;
    public static final int KEY_SPACE = 0x00200000;
    public static final int KEY_ENTER = 0x000A0000;
    public static final int KEY_CLOSE = 0x00120000;
    
    public static final int KEY_LANG_CHANGE = 0x00008000;
    
    public static final int KEY_STAR = 0x00410000;
    public static final int KEY_POUND = 0x0023;//35
}
