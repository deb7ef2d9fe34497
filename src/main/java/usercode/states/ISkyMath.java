package usercode.states;

public interface ISkyMath {
	// per round (level*3 + round): pairs of an equation and its balloons, the right balloon last
	String[][][] LEVEL_INFO = {};
}
