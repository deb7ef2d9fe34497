/*
 * Turns the per-level point tables kept in General into rounded percentages for six groups (RB,
 * PE, SM, SE, LN, LB) and folds them into one weighted figure. Each group has a score method that
 * reads even columns and a bonus method that reads odd columns. The three-round groups sum three
 * rounds, while LN and LB read a single pair. Each sum is scaled against a per-level maximum,
 * which with the constants as set comes to 114 for every group and level. getIQValue calls all
 * twelve methods for levels 0 to 3, so every table needs at least four level rows.
 */
package usercode;

public class Score {


    /**
     * Per-level arrays are indexed by level 0 to 3; RB_POINTS[level] feeds the maximum below, so a
     * level of 4 or more throws ArrayIndexOutOfBoundsException.
     */
    public static final int[] RB_POINTS = {15, 15, 15, 15};
    public static final int[] RB_TIME = {50, 60, 120, 140};
    public static final int RB_DIFF_TIME = 5;
    public static final int RB_TIME_BONUS = 8;
    public static final int RB_LIVES = 3;
    public static final int RB_LIVES_BONUS = 5;
    public static final byte RB_ROUNDS = 3;

    /**
     * Rows of General.rbPoints hold round score and bonus interleaved: round i's score is at
     * column 2i and its bonus at 2i+1, so columns 0, 2 and 4 are summed here.
     */
    public static int getRBLevelScore(int level)
    {
        int points = 0;
        for(int i = 0; i < RB_ROUNDS; i++)
            points += General.rbPoints[level][i << 1];
        // Maximum is (15 + 8 + 15) * 3 = 114; results are not clamped, so a sum above 114 gives
        // more than 100.
        int maxPoints = (RB_POINTS[level] + RB_TIME_BONUS + 15) * RB_ROUNDS;
        int temp = points * 100  * 10; // we gain 1 digit more precision
        // Rounds half up to the nearest percent: 57 points give 57000 / 114 = 500 and (500 + 5) /
        // 10 = 50; 1 point gives 1000 / 114 = 8 and (8 + 5) / 10 = 1.
        return (temp/maxPoints + 5) / 10;  // then do the rounding up.
    }

    /**
     * Same scaling as getRBLevelScore, but summing the bonus columns 1, 3 and 5.
     */
    public static int getRBLevelBonus(int level)
    {
        int points = 0;
        for(int i = 0; i < RB_ROUNDS; i++)
            points += General.rbPoints[level][(i << 1) + 1];
        int maxPoints = (RB_POINTS[level] + RB_TIME_BONUS + 15) * RB_ROUNDS;
        int temp = points * 100 * 10; // we gain 1 digit more precision
        return (temp / maxPoints + 5) / 10; // then do the rounding up.
    }


    public static final int[] PE_POINTS = {30, 30, 30, 30};
    public static final int[] PE_TIME = {90, 90, 90, 120};
    public static final int PE_TIME_BONUS = 5;
    public static final int PE_DIFF_TIME = 5;
    public static final int PE_MIN_MOVES_BONUS = 3;
    public static final byte PE_ROUNDS = 3;

    public static int getPELevelScore(int level)
    {
        int points = 0;
        for(int i = 0; i < PE_ROUNDS; i++)
            points += General.pePoints[level][i << 1];
        // (30 + 5 + 3) * 3 also comes to 114, the same scale as the RB methods.
        int maxPoints = (PE_POINTS[level] + PE_TIME_BONUS + PE_MIN_MOVES_BONUS) * PE_ROUNDS;
        int temp = points * 100 * 10; // we gain 1 digit more precision
        return (temp / maxPoints + 5) / 10; // then do the rounding up.
    }

    public static int getPELevelBonus(int level)
    {
        int points = 0;
        for(int i = 0; i < PE_ROUNDS; i++)
            points += General.pePoints[level][(i << 1) + 1];
        int maxPoints = (PE_POINTS[level] + PE_TIME_BONUS + PE_MIN_MOVES_BONUS) * PE_ROUNDS;
        int temp = points * 100 * 10; // we gain 1 digit more precision
        return (temp / maxPoints + 5) / 10; // then do the rounding up.
    }



    public static final int[] SM_TIME = {120, 120, 120, 120};
    public static final int SM_TIME_BONUS = 13;
    public static final int SM_DIFF_TIME = 5;
    public static final int SM_ONE_TRY_POINTS = 5;
    public static final int SM_TWO_TRIES_POINTS = 2;
    public static final int SM_MORE_TRIES_POINTS = 1;
    public static final byte SM_ROUNDS = 3;
    public static final byte SM_EQUATIONS_NB = 5;
    public static final byte SM_MIN_RESOLVED_BONUS = 7;

    public static final int SE_POINTS = 10;

    public static int getSMLevelScore(int level)
    {
        int points = 0;
        for(int i = 0; i < SM_ROUNDS; i++)
            points += General.smPoints[level][i << 1];
        // Fixed maximum of 114, equal to the maximum derived for the other groups.
        int maxPoints = 114;
        int temp = points * 100 * 10; // we gain 1 digit more precision
        return (temp / maxPoints + 5) / 10;
    }

    public static int getSMLevelBonus(int level)
    {
        int points = 0;
        for(int i = 0; i < SM_ROUNDS; i++)
            points += General.smPoints[level][(i << 1) + 1];
        int maxPoints = 114;
        int temp = points * 100 * 10; // we gain 1 digit more precision
        return (temp / maxPoints + 5) / 10;
    }


    public static final int[] SE_TIME = {120, 120, 120, 120};
    public static final int SE_TIME_BONUS = 8;
    public static final int SE_DIFF_TIME = 5;
    public static final byte SE_PROBLEMS = 3;
    public static final byte SE_ROUNDS = 3;

    public static int getSELevelScore(int level)
    {
        int points = 0;
        for(int i = 0; i < SE_ROUNDS; i++)
            points += General.sePoints[level][i << 1];
        int maxPoints = 114;
        int temp = points * 100 * 10; // we gain 1 digit more precision
        return (temp / maxPoints + 5) / 10;
    }

    public static int getSELevelBonus(int level)
    {
        int points = 0;
        // Bound is SM_ROUNDS, which like SE_ROUNDS is 3, so columns 1, 3 and 5 of sePoints are
        // read.
        for(int i = 0; i < SM_ROUNDS; i++)
            points += General.sePoints[level][(i << 1) + 1];
        int maxPoints = 114;
        int temp = points * 100 * 10; // we gain 1 digit more precision
        return (temp / maxPoints + 5) / 10;
    }


    public static final int[] LN_POINTS = {90, 90, 90, 90};
    public static final int[] LN_TIME = {120, 120, 120, 120};
    public static final int LN_TIME_BONUS = 24;
    public static final int LN_DIFF_TIME = 5;

    public static int getLNLevelScore(int level)
    {
        // LN and LB rows hold a single pair, with column 0 as the score and column 1 as the bonus;
        // the maximum here is 90 + 24 = 114.
        int points = General.lnPoints[level][0];
        int maxPoints = (LN_POINTS[level] + LN_TIME_BONUS);
        int temp = points * 100 * 10; // we gain 1 digit more precision
        return (temp / maxPoints + 5) / 10; // then do the rounding up.
    }

    public static int getLNLevelBonus(int level)
    {
        int points = General.lnPoints[level][1];
        int maxPoints = (LN_POINTS[level] + LN_TIME_BONUS);
        int temp = points * 100 * 10; // we gain 1 digit more precision
        return (temp / maxPoints + 5) / 10; // then do the rounding up.
    }



    public static final int[] LB_POINTS = {90, 90, 90, 90};
    public static final int[] LB_TIME = {60, 60, 90, 120};
    public static final int LB_SHORTEST_WAY_BONUS = 9;
    public static final int LB_TIME_BONUS = 15;
    public static final int LB_DIFF_TIME = 5;
    public static final int LB_PENALTY_TIME = 10;

    public static int getLBLevelScore(int level)
    {
        int points = General.lbPoints[level][0];
        // 90 + 15 + 9 = 114, so the same 114-point scale applies.
        int maxPoints = (LB_POINTS[level] + LB_TIME_BONUS + LB_SHORTEST_WAY_BONUS);
        int temp = points * 100 * 10; // we gain 1 digit more precision
        return (temp / maxPoints + 5) / 10; // then do the rounding up.
    }

    public static int getLBLevelBonus(int level)
    {
        int points = General.lbPoints[level][1];
        int maxPoints = (LB_POINTS[level] + LB_TIME_BONUS + LB_SHORTEST_WAY_BONUS);
        int temp = points * 100 * 10; // we gain 1 digit more precision
        return (temp / maxPoints + 5) / 10; // then do the rounding up.
    }


    /**
     * Weights for levels 0 to 3 sum to 7; level 2 counts three times as much as levels 0 and 3.
     */
    private static final int[] SCORE_WEIGHT = {1, 2, 3, 1};


    public static int getIQValue()
    {
        int iqScore = 0;
        int sum = 0;
        for(int i = 0; i < 4; i++)
        {
            int score = 0;
            score += getRBLevelScore(i);
            score += getRBLevelBonus(i);
            score += getPELevelScore(i);
            score += getPELevelBonus(i);
            score += getSMLevelScore(i);
            score += getSMLevelBonus(i);
            score += getSELevelScore(i);
            score += getSELevelBonus(i);
            score += getLNLevelScore(i);
            score += getLNLevelBonus(i);
            score += getLBLevelScore(i);
            score += getLBLevelBonus(i);

            // Integer division averages the twelve percentages of this level over
            // General.MINI_GAMES_NB and truncates any remainder before weighting.
            score /= General.MINI_GAMES_NB;
            iqScore += score * SCORE_WEIGHT[i];
            sum += SCORE_WEIGHT[i];
        }

        // Weighted mean over the four levels, divided by the weight total of 7; every level
        // averaging 100 gives 700 / 7 = 100.
        iqScore /= sum;

        // Scales the mean by 1.56 with truncation: a mean of 100 yields 156 and a mean of 50
        // yields 78.
        return (iqScore * 156) / 100;
    }

}
