package usercode.states;

public interface ISequence {
	int[][][] LEVEL_SPRITES_INFO = {};
	String[][][] LEVEL_TXT_INFO = {};
}
