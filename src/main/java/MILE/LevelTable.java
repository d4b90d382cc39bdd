/*
 * Holds fixed lookup data as package-visible statics with no methods: a colour table, a table of
 * level rows, and starting positions and sizes for a left and a right icon. Every value is mutable
 * static state, so a change made by any code is seen by every reader.
 */
package MILE;

final class LevelTable
{
        /**
         * Fourteen ints in which entries 7 to 13 repeat entries 0 to 6, so index i and index i + 7
         * give the same value.
         */
        static final int[] highlightColors
                                             = {0,0,0,0,-553634727,-553107095,-552183417, 0,0,0,0,-553634727,-553107095,-552183417};
        /**
         * Twenty-two rows of six ints each; the first column never decreases, running from 1 to 5,
         * and the second increases within each run of the first. Only the first row has a nonzero
         * fourth column, and four rows hold -1 in the fifth.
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
        static int rightIconX         = 0;
        static int rightIconY         = 0;
        /**
         * leftIconX and leftIconWidth both start at 16, and rightIconHeight and leftIconHeight both
         * start at 12, but each is a separate static that can be changed independently.
         */
        static int leftIconX          = 16;
        static int leftIconY          = 0;
        static int rightIconWidth     = 16;
        static int rightIconHeight    = 12;
        static int leftIconWidth      = 16;
        static int leftIconHeight     = 12;
}
