/*
 * Declares seven consecutive int constants, 1787 through 1793, so other code can use names instead
 * of raw numbers.
 */
package resources;

//GENERATED CLASS. DO NOT MODIFY!
public class ISnd 
{
public static final int SKY_MATH = 1787;
public static final int SEQUENCE = 1788;
public static final int ROAD_BLOCKS = 1789;
public static final int PARKING_ESCAPE = 1790;
public static final int LINKS = 1791;
public static final int LABYRINTH = 1792;
public static final int IQ_THEME_SONG = 1793;
};
