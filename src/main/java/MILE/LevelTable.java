package MILE;

final class LevelTable
{
        /**
         * The seven values at positions 0 to 6 repeat at positions 7 to 13.
         */
        static final int[] blankRow
                                             = {0,0,0,0,-553634727,-553107095,-552183417, 0,0,0,0,-553634727,-553107095,-552183417};
        /**
         * Each row holds six ints; a -1 in the fifth column appears in several rows, and the first
         * two columns ascend together through the table.
         */
        static int[][] levelRows   = { {1,1,1,50,1316,1},
                                              {2,1,1,0,-1,1},
                                              {2,2,1,0,-1,1},
                                              {2,3,1,0,882,1},
                                              {2,4,1,0,784,1},
                                              {2,6,1,0,1218,1},
                                              {3,1,1,0,532,1},
                                              {3,2,1,0,126,0},
                                              {3,4,1,0,1302,0},
                                              {4,1,1,0,938,1},
                                              {4,2,1,0,840,1},
                                              {4,3,1,0,1316,1},
                                              {4,4,1,0,1694,1},
                                              {4,5,1,0,2044,1},
                                              {4,6,1,0,924,0},
                                              {4,7,1,0,2058,1},
                                              {4,8,1,0,-1,1},
                                              {4,9,1,0,252,1},
                                              {4,10,1,0,182,1},
                                              {5,1,1,0,2464,1},
                                              {5,2,1,0,196,1},
                                              {5,3,1,0,-1,1}
                                             };
        static int currentLevel       = 0;
        static int score              = 0;
        /**
         * tileSize and cellSize both start at 16, and gridRows and cellCount both start at 12, but
         * each is a separate static that can be changed independently.
         */
        static int tileSize           = 16;
        static int tileCount          = 0;
        static int gridColumns        = 16;
        static int gridRows           = 12;
        static int cellSize           = 16;
        static int cellCount          = 12;
}
