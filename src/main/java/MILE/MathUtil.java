package MILE;

// Integer trigonometry and the 3D helpers of the menu background: 512 steps per turn, Q14 results.
final class MathUtil {
    /** round(32767 * sin(2 pi k / 512)), filled by init. */
    static int[] sinTable = new int[512];
    /** Projection shift of transform: the focal length is 1 << focalShift pixels. */
    static int focalShift = 0;

    /**
     * Builds the first quarter by turning a Q30 unit vector one step at a time, then mirrors it.
     */
    static final void init() {
        // The Q30 unit vector starts at angle 0: cosine 1 << 30, sine 0.
        long c = 1L << 30;
        long s = 0L;
        for(int k = 0; k <= 128; k++) {
            // Adding 1 << 29 before the shift rounds 32767 * s to the nearest integer instead of
            // down.
            sinTable[k] = (int) ((s * 32767L + (1L << 29)) >> 30);
            // The new cosine is held in n because the sine update below still needs the old c.
            long n = (c * 1073660973L - s * 13176464L) >> 30;
            s = (s * 1073660973L + c * 13176464L) >> 30;
            c = n;
        }
        // Repeated rotation drifts by rounding, so the quarter-turn peak is pinned to exactly
        // 32767.
        sinTable[128] = 32767;
        // sin(256 - k) equals sin(k); k = 128 writes onto itself.
        for(int k = 0; k <= 128; k++)
            sinTable[256 - k] = sinTable[k];
        // The second half turn is the first one negated; index 256 is already 0 from the mirror.
        for(int k = 1; k < 256; k++)
            sinTable[256 + k] = -sinTable[k];
    }

    static final int sin(int a) {
        // The mask wraps any angle, negative ones too (-1 reads entry 511); the shift gives Q14,
        // from -16384 to 16383.
        return sinTable[a & 511] >> 1;
    }

    static final int cos(int a) {
        // A quarter turn is 128 steps, so cos(a) is sin(a + 128).
        return sinTable[(a + 128) & 511] >> 1;
    }

    /** Floor of the square root; 0 for 0. */
    static final int sqrt(int n) {
        int root = 0;
        int bit = 1 << 30;
        // Starts from the highest power of four that is not above n.
        while(bit > n)
            bit >>= 2;
        while(bit != 0) {
            if(n >= root + bit) {
                n -= root + bit;
                root = (root >> 1) + bit;
            } else
                root >>= 1;
            bit >>= 2;
        }
        return root;
    }

    /** m times the rotation by a about X, as a new row-major Q14 matrix. */
    static final int[] rotateX(int[] m, int a) {
        int c = cos(a);
        int s = sin(a);
        // 16384 is 1.0 in Q14.
        return multiply(m, new int[] {16384, 0, 0, 0, c, -s, 0, s, c});
    }

    /** m times the rotation by a about Y, as a new row-major Q14 matrix. */
    static final int[] rotateY(int[] m, int a) {
        int c = cos(a);
        int s = sin(a);
        return multiply(m, new int[] {c, 0, s, 0, 16384, 0, -s, 0, c});
    }

    static final int[] multiply(int[] a, int[] b) {
        int[] r = new int[9];
        // Q14 times Q14 is Q28 and can pass int range, so the sums are taken in long and shifted
        // back by 14.
        for(int i = 0; i < 3; i++)
            for(int j = 0; j < 3; j++)
                r[i * 3 + j] = (int) (((long) a[i * 3] * b[j] + (long) a[i * 3 + 1] * b[3 + j] + (long) a[i * 3 + 2] * b[6 + j]) >> 14);
        return r;
    }

    /**
     * Turns v by m and projects it onto the 176x220 screen: v becomes {x, y, z} with z still in
     * the matrix's fixed point.
     */
    static final int[] transform(int[] m, int[] v) {
        long px = ((long) m[0] * v[0] + (long) m[1] * v[1] + (long) m[2] * v[2]) >> 14;
        long py = ((long) m[3] * v[0] + (long) m[4] * v[1] + (long) m[5] * v[2]) >> 14;
        long pz = ((long) m[6] * v[0] + (long) m[7] * v[1] + (long) m[8] * v[2]) >> 14;
        // A point at depth 0 is divided by 1 instead of 0.
        long d = pz == 0 ? 1 : pz;
        // 88 and 110 are the centre of the 176x220 screen.
        v[0] = 88 + (int) ((px << focalShift) / d);
        v[1] = 110 + (int) ((py << focalShift) / d);
        v[2] = (int) pz;
        return v;
    }
}
