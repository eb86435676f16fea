/*
 * Constant lookup tables kept in an interface, so any class that implements it, as Sprite does,
 * reads them by bare name. Sprite.applyFrame combines animFrames and dirOffsets to choose facing
 * frames, and ChargedSprite.handleTap reads slotIndex. The others are plain arrays whose shapes
 * are noted beside them.
 */
package unnamed;

public interface GameData {
    /**
     * Seven lists of two-int entries; only the first list has 1 in the first slot, and every
     * second value is a multiple of 0x10000.
     */
    public static final int[][][] preloadLists = {{{0, 0x30000}, {0, 0x40000}, {1, 0x0}, {0, 0x10000}, {1, 0x20000}, {0, 0x50000}, {1, 0x60000}, {0, 0x70000}, {1, 0x80000}}, {{0, 0x80000}, {0, 0x60000}, {0, 0x90000}, {0, 0x50000}, {0, 0x0}, {0, 0x20000}, {0, 0x40000}, {0, 0xa0000}, {0, 0x10000}, {0, 0x30000}}, {{0, 0x0}, {0, 0x10000}, {0, 0x20000}, {0, 0xa0000}, {0, 0xc0000}, {0, 0xf0000}, {0, 0x70000}, {0, 0x80000}, {0, 0xe0000}, {0, 0x50000}, {0, 0x60000}, {0, 0x30000}, {0, 0x40000}}, {{0, 0x30000}, {0, 0x40000}, {0, 0x50000}, {0, 0x60000}, {0, 0x80000}}, {{0, 0x260000}, {0, 0x190000}, {0, 0x240000}, {0, 0x2b0000}, {0, 0x90000}, {0, 0xb0000}, {0, 0xd0000}, {0, 0xf0000}, {0, 0x320000}, {0, 0x110000}, {0, 0x0}, {0, 0x190000}, {0, 0x90000}, {0, 0xb0000}, {0, 0xd0000}, {0, 0xf0000}, {0, 0x2d0000}, {0, 0x280000}, {0, 0x290000}, {0, 0x230000}, {0, 0x300000}, {0, 0x180000}, {0, 0x1f0000}, {0, 0x200000}, {0, 0x210000}, {0, 0x170000}, {0, 0x70000}, {0, 0x220000}, {0, 0x1d0000}, {0, 0x20000}, {0, 0x1e0000}, {0, 0x310000}, {0, 0x150000}, {0, 0x2e0000}, {0, 0x1b0000}, {0, 0x130000}, {0, 0x2b0000}}, {{0, 0x0}}, {{0, 0x70000}, {0, 0xd0000}, {0, 0x90000}, {0, 0x20000}, {0, 0x80000}, {0, 0xc0000}, {0, 0x50000}, {0, 0xe0000}, {0, 0xa0000}}};

    /**
     * In each row the second value is the first plus 0x10000, and each first value also appears in
     * preloadLists[4]. The last row has no third value.
     */
    public static final int[][] hitZones = {{0x150000, 0x160000, 100}, {0x2e0000, 0x2f0000, 1000}, {0x1b0000, 0x1c0000, 2600}, {0x130000, 0x140000, 2500}, {0x2b0000, 0x2c0000}};

    /**
     * Eleven pairs; the first six have -1 as the second value.
     */
    public static final int[][] tileIds = new int[][] {{173, - 1}, {174, - 1}, {175, - 1}, {176, - 1}, {177, - 1}, {178, - 1}, {171, 169}, {172, 170}, {185, 166}, {167, 168}, {162, 163}};

    /**
     * Fifteen ids, all even.
     */
    public static final int[] awardTextIds = {126, 128, 154, 132, 134, 136, 138, 140, 156, 142, 144, 146, 160, 124, 158};

    /**
     * Pairs that differ by 0x10000, and each first value is also found in preloadLists[4].
     */
    public static final int[][] stageRanges = {{0x90000, 0xa0000}, {0xb0000, 0xc0000}, {0xd0000, 0xe0000}, {0xf0000, 0x100000}};

    /**
     * Ten names, with "game" at both index 3 and index 4.
     */
    public static final String[] sceneNames = {"splash", "menu", "controls", "game", "game", "houses", "map", "levels", "locale", "sound"};

    public static final int[][] panelLayout = {{0, 0, 1, 2}, {1, 3, 4, 5}, {0, 6, 7, 8}};

    public static final byte[] orientations = {0, 1, 1, 0};

    public static final byte[] sizes = {0, 1, 1, 2};

    /**
     * Identity map over 0 to 4.
     */
    public static final byte[] spriteIndex = {0, 1, 2, 3, 4};

    public static final byte[] flipFlags = {0, 0, 0, 1};

    public static final int[] titleMenuOrder = {0, 5, 1, 2, 3, 4};

    /**
     * The digit, '#' and '*' entries are character codes equal to the MIDP Canvas KEY_NUM0 to
     * KEY_NUM9, KEY_POUND and KEY_STAR values, and all fit in a byte.
     */
    public static final byte[] keyCodes = {-6, -7, -3, -4, -1, -2, -5, 8, '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '#', '*'};

    /**
     * Ten two-letter codes.
     */
    public static final String[] localeCodes = {"en", "fr", "it", "de", "es", "ru", "se", "cz", "fi", "pl"};

    /**
     * Six entries, the same count as titleMenuOrder and menuRects.
     */
    public static final int[] menuLabelIds = {26, 43, 27, 28, 31, 277};

    /**
     * Eleven rows of five; the fourth column is -1 except in rows 8 and 9, and the last row ends
     * in -1.
     */
    public static final int[][] waveConfig = {{10, 1, 5, - 1, 1}, {40, 2, 10, - 1, 2}, {80, 3, 15, - 1, 3}, {120, 5, 3, - 1, 4}, {200, 8, 5, - 1, 5}, {250, 10, 5, - 1, 6}, {350, 10, 5, - 1, 7}, {500, 10, 5, - 1, 8}, {10, 2, 1, 5, 25}, {20, 5, 10, 10, 26}, {60, 25, 1, - 1, - 1}};

    /**
     * Thirty slots: 17 hold -1, and the other 13 hold each value from 0 to 12 once.
     */
    public static final int[] buttonMap = {- 1, 0, 1, 2, 3, 4, 5, 6, 7, - 1, - 1, - 1, - 1, - 1, - 1, - 1, - 1, 11, 12, - 1, - 1, 10, - 1, - 1, - 1, 8, 9, - 1, - 1, - 1};

    public static final int[][] menuRects = {{0, 59}, {0, 101}, {0, 157}, {113, 59}, {111, 101}, {125, 151}};

    public static final int[] gaugeSizes = {35, 25};

    /**
     * Indexed by kind in ChargedSprite.handleTap; kinds 2 and 3 give -1.
     */
    public final static int[] slotIndex = {0, 4, -1, -1, 10};

    /**
     * One group per kind 0 to 4. applyFrame sets row dirOffsets[direction] as frameData, and
     * Sprite.update then steps through that row. quadrant returns 0 to 3, so that path reaches
     * only the first four rows; for example, kind 3 facing 2 uses {6, 7}.
     */
    public static final byte animFrames[][][] = new byte[][][]{{{4, 5}, {8, 9}, {10, 11}, {6, 7}, {12, 13}, {14, 15}, {0, 1}, {2, 3}}, {{4, 5}, {8, 9}, {10, 11}, {6, 7}, {12, 13}, {14, 15}, {0, 1}, {2, 3}}, {{0, 1}, {4, 5}, {6, 7}, {2, 3}, {8, 9}, {10, 11}}, {{0, 1}, {2, 3}, {6, 7}, {4, 5}}, {{0, 1}, {2, 3}, {6, 7}, {4, 5}}};

    /**
     * Identity map from the quadrant result to an animFrames row.
     */
    public static final int[] dirOffsets = {0, 1, 2, 3};

    /**
     * Three rows, the last holding only 4 and 5.
     */
    public final static int[][] rowSpans = new int[][]{{4, 5, 6, 7}, {4, 5, 6, 7}, {4, 5}};

    /**
     * Ten rows of integer pairs: rows 0 to 5 hold five pairs, row 8 four, and rows 6, 7 and 9 two.
     */
    public static final int[][] hitBoxes = {{-3, 85, 25, 36, 46, 43, -1, 65, 51, 85}, {-2, 133, 25, 89, 46, 95, -1, 117, 51, 129}, {-3, 184, 25, 140, 46, 144, -1, 164, 51, 164}, {125, 83, 135, 34, 117, 41, 156, 65, 105, 77},
    {126, 131, 135, 87, 117, 93, 156, 111, 105, 121}, {126, 184, 135, 140, 118, 146, 156, 163, 105, 156}, {36, 204, 23, 186}, {68, 204, 60, 173}, {67, 76, 66, 55, 110, 32, 70, 49}, {103, 203, 124, 186}};

    /**
     * Each pair is a value and its negative, shrinking by 5 from 20.
     */
    public static final int[][] offsetTable = {{20, - 20}, {15, - 15}, {10, - 10}, {5, - 5}};

    /**
     * Rises from 0 to 3 and back in seven steps.
     */
    public static final int[] bounceCycle = {0, 1, 2, 3, 2, 1, 0};

    /**
     * Four groups of five triples; the first two groups are identical, and the last two triples of
     * each group start with 0.
     */
    public static final int[][][] spawnRules = {{{300, 2, 20}, {800, 3, 15}, {1500, 5, 10}, {0, 7, 5}, {0, 9, 5}}, {{300, 2, 20}, {800, 3, 15}, {1500, 5, 10}, {0, 7, 5}, {0, 9, 5}}, {{300, 20, 19}, {600, 15, 17}, {1200, 10, 15}, {0, 7, 7}, {0, 1, 7}}, {{150, 60, 0}, {500, 100, 0}, {1000, 200, 0}, {0, 800, 0}, {0, 1000, 0}}};

    public static final int[] delayTable = {0, 15, 14, 13, 11, 10};

    /**
     * Six rows of seven, written as tens, with 0 at both ends of each row.
     */
    public static final int[][] workshopPrices = {{0, 15 * 10, 25 * 10, 35 * 10, 45 * 10, 55 * 10, 0}, {0, 20 * 10, 30 * 10, 40 * 10, 50 * 10, 60 * 10, 0}, {0, 40 * 10, 50 * 10, 60 * 10, 70 * 10, 80 * 10, 0}, {0, 150 * 10, 250 * 10, 350 * 10, 450 * 10, 550 * 10, 0}, {0, 200 * 10, 300 * 10, 400 * 10, 500 * 10, 600 * 10, 0}, {0, 400 * 10, 500 * 10, 600 * 10, 700 * 10, 800 * 10, 0}};

    /**
     * The same values as the third column of the first four hitZones rows.
     */
    public static final int[] scoreSteps = {100, 1000, 2600, 2500};

    /**
     * 28 rows; the first six hold four entries and the rest five.
     */
    public static final int[][] spawnTable = {{92, 6, -1, -1}, {118, -1, -1, -1}, {115, -1, -1, -1}, {-1, -1, -1, -1}, {119, -1, -1, -1},
            {116, -1, -1, -1}, {93, 7, 78, 114, 0}, {94, 8, 16, 16, 0}, {96, -1, 45, 24, 0}, {95, -1, -1, -1, 0},
            {99, -1, 92, 54, 0}, {98, 12, 47, 188, 0}, {102, 13, 84, 187, 0}, {275, -1, 115, 190, 0},
            {103, 15, 112, 44, 0}, {104, -1, 144, 44, 0}, {100, 17, -1, -1, 0}, {101, -1, -1, -1, 1},
            {123, -1, -1, -1, 0}, {108, -1, -1, -1, 0}, {109, 21, -1, -1, 0}, {110, -1, -1, -1, 1},
            {111, -1, 84, 187, 0}, {122, -1, 95, 18, 0}, {97, -1, -1, -1, 0}, {105, -1, -1, -1, 0},
            {106, -1, 80, 80, 0}, {107, -1, -1, -1, 0}};

    /**
     * Eight groups of x, y pairs, one to four points each.
     */
    public static final int[][][] pointSets = {{{66, 40}, {6, 91}}, {{24, 34}, {97, 15}, {6, 69}, {6, 120}}, {{41, 45}, {6, 113}},
            {{76, 20}, {6, 57}}, {{47, 28}, {6, 90}}, {{45, 39}, {6, 104}}, {{68, 30}, {6, 60}, {6, 90}}, {{29, 34}}};

    /**
     * Fifteen pairs, most written as an x minus 12 and a y plus 13.
     */
    public static final int[][] tileOffsets = {{99 - 12, 51 + 13}, {38 - 12, 63 + 13}, {67 - 12, 17 - 12}, {159 - 12, 69 + 13}, {108 - 12, 114 + 13}, {86 - 12, 120 + 13}, {15 - 12, 113 + 13}, {50 - 12, 131 + 13}, {77 - 12, 53}, {128 - 12, 5}, {105 - 12, 7}, {149 - 12, 139 + 1}, {17 - 12, 13}, {150 - 12, 23}, {17 - 12, 40}};

    /**
     * Six rows where the third value is the first plus one; the middle is -1 except for 8 and 9.
     */
    public static final int[][] pathTable = {{0, - 1, 1}, {1, - 1, 2}, {2, 8, 3}, {4, - 1, 5}, {5, - 1, 6}, {6, 9, 7}};

    /**
     * Fifty ascending ids that skip 213, 214 and 259.
     */
    public static final int[] levelNameIds = {186, 187, 188, 189, 190, 191, 192, 193, 194, 195, 196, 197, 198, 199, 200, 201, 202, 203, 204, 205, 206, 207, 208, 209, 210, 211, 212, 215, 216, 217, 246, 247, 248, 249, 250, 251, 252, 253, 254, 255, 256, 257, 258, 260, 261, 262, 263, 264, 265, 266};

    /**
     * Eleven rows of seven with 0 in the first and last columns; rows 6 to 10 also have 0 at
     * indexes 1 and 5.
     */
    public static final int[][] shopPrices = new int[][] {
        {0, 100, 120, 130, 140, 150, 0},
        {0, 120, 130, 140, 150, 160, 0},
        {0, 120, 130, 140, 150, 160, 0},
        {0, 1000, 1200, 1300, 1400, 1500, 0},
        {0, 1200, 1300, 1400, 1500, 1600, 0},
        {0, 1200, 1300, 1400, 1500, 1600, 0},
        {0, 0, 100, 500, 2000, 0, 0},
        {0, 0, 100, 500, 2000, 0, 0},
        {0, 0, 100, 400, 8000, 0, 0},
        {0, 0, 150, 300, 2000, 0, 0},
        {0, 0, 100, 500, 5000, 0, 0}
    };

}
