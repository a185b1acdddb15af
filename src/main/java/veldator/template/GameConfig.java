/*
 * Holds the game's numeric tuning as public static tables that other classes index by position.
 * Every array field is final, so the reference cannot change, but Java still lets any caller
 * overwrite individual entries.
 */
package veldator.template;

/** 游戏数值配置表 */
public final class GameConfig {
    /**
     * Unlike every other field here, these two are not final, so other code can reassign them at
     * run time.
     */
    public static int startLevel = 5, maxLevel = 14;

    /**
     * Six rows of fifteen shorts each; -1 appears only in the fourth column, and only in rows 0,
     * 2, 3 and 5.
     */
    public static final short[][] unitTable = {
            { 2, 2, 120, -1, 8, 120, 250, 380, 20, 5, 8, 10, 30, 10, 5 },
            { 2, 2, 40, 120, 8, 200, 200, 350, 10, 12, 12, 20, 30, 10, 10 },
            { 4, 4, 40, -1, 8, 80, 200, 320, 15, 10, 15, 20, 30, 10, 10 },
            { 3, 3, 40, -1, 8, 120, 260, 400, 15, 8, 12, 16, 30, 10, 10 },
            { 1, 1, 30, 120, 8, 200, 300, 350, 20, 8, 15, 20, 30, 10, 20 },
            { 3, 3, 30, -1, 8, 60, 180, 200, 10, 10, 45, 60, 30, 10, 20 }
    };

    /**
     * The A and B sets differ only in their last entry (10 against 30).
     */
    public static final int[] durationsA = { 120, 10, 10 };
    public static final int[] durationsB = { 120, 10, 30 };
    public static final int[] durationsC = { 240, 40, 10 };

    /**
     * The three score sets differ only in their first entry (400, 800, 500).
     */
    public static final int[] scoresA = { 400, 20, 10, 10, 5 };
    public static final int[] scoresB = { 800, 20, 10, 10, 5 };
    public static final int[] scoresC = { 500, 20, 10, 10, 5 };

    public static final int[] thresholds = { 200, 300, 600 };
    /**
     * Both tier tables hold four ascending values, stepping by 200 and by 100 respectively.
     */
    public static final int[] pointTiers = { 400, 600, 800, 1000 };
    public static final int[] speedTiers = { 300, 400, 500, 600 };

    public static final int[] spawnXs = { 100, 180, 260, 340 };
    public static final int[] spawnDelays = { 0, 5, 10, 15 };
    /**
     * In each row the second value is twice the first, and the third equals the row's own index.
     */
    public static final int[][] spawnPoints = { { 20, 40, 0 }, { 25, 50, 1 }, { 30, 60, 2 }, { 35, 70, 3 } };
    public static final int[] speeds = { 5, 7, 10, 12 };

    /**
     * Row i only holds values from 0 to i, in non-decreasing order.
     */
    public static final int[][] levelLayouts = {
            { 0, 0, 0, 0 },
            { 0, 0, 1, 1 },
            { 0, 1, 1, 2 },
            { 0, 1, 2, 3 }
    };

    /**
     * Fifteen rows, each ending in 10, whose first values repeat the cycle 0, 1, 0.
     */
    public static final int[][] pairs = {
            { 0, 10, }, { 1, 10, }, { 0, 10, }, { 0, 10, }, { 1, 10, }, { 0, 10, }, { 0, 10, }, { 1, 10, }, { 0, 10, },
            { 0, 10, }, { 1, 10, }, { 0, 10, }, { 0, 10, }, { 1, 10, }, { 0, 10, }
    };

    /**
     * Each of the three groups holds two identical pairs.
     */
    public static final int[][][] patterns = { { { 1, 5, }, { 1, 5, }, }, { { 1, 2, }, { 1, 2, }, }, { { 3, 4, }, { 3, 4, } } };

    // Model names for scenery
    public static final String[] modelNames = { "tree01.zif", "plant01.zif", "roadblock.zif", "flag.zif", "light01.zif" };
    // Destroyed variants of the scenery models
    public static final String[] deadModelNames = { "deadtree.zif", "deadgrass.zif", "blood4.zif", "fireflag.zif",
            "twistlight.zif" };

    public static final int[] offsets = { 1660, 240, 2870, 2477, 2490, 2132, 2096 };
}
