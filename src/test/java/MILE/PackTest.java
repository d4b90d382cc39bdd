package MILE;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;

/**
 * Issue 2: the pack readers on a pack this test writes (RESOURCES.md 1). The game reads resources
 * from its class path, where target/test-classes comes first, so /Defs is shadowed there while
 * the game stands between two frames, and removed again.
 */
public class PackTest {
    /** NFO: int32 LE count, then per entry int32 LE offset, int32 LE size, 48-byte name. */
    static void writePack(File dir, String[] names, byte[][] data) throws IOException {
        ByteArrayOutputStream nfo = new ByteArrayOutputStream();
        ByteArrayOutputStream dat = new ByteArrayOutputStream();
        le(nfo, names.length);
        for (int i = 0; i < names.length; i++) {
            // Each offset is the DAT size so far, so entries lie end to end: 1 byte at 0, then 5
            // bytes at 1.
            le(nfo, dat.size());
            le(nfo, data[i].length);
            byte[] name = new byte[48];
            // Names must be ASCII and at most 48 characters; the rest of the field stays zero.
            System.arraycopy(names[i].getBytes("US-ASCII"), 0, name, 0, names[i].length());
            nfo.write(name);
            dat.write(data[i]);
        }
        dir.mkdirs();
        write(new File(dir, "NFO"), nfo.toByteArray());
        write(new File(dir, "DAT"), dat.toByteArray());
    }

    static void le(ByteArrayOutputStream o, int v) {
        for (int i = 0; i < 32; i += 8) {
            // Low byte first; write keeps only the low 8 bits, so 5 gives 05 00 00 00.
            o.write(v >> i);
        }
    }

    static void write(File f, byte[] b) throws IOException {
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(b);
        }
    }

    static byte[] shorts(int... v) {
        byte[] b = new byte[v.length * 2];
        for (int i = 0; i < v.length; i++) {
            // High byte first: 300 gives 01 2C, -2 gives FF FE.
            b[2 * i] = (byte) (v[i] >> 8);
            b[2 * i + 1] = (byte) v[i];
        }
        return b;
    }

    @Test
    public void packReadersFindAnEntryAndMissAnother() throws Exception {
        Phone.start();
        // The code source of the test classes is target/test-classes, ahead of the game's
        // resources on the class path.
        File root = new File(PackTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        final File defs = new File(root, "Defs");
        final File pack = new File(root, "PackTest");
        // The second name has a backslash, so finding "/1_1.f" shows backslashes match slashes.
        writePack(pack, new String[] {"/1_1", "\\1_1.f"}, new byte[][] {{9}, {1, 2, 3, (byte) 200, 5}});

        // Three bytes longer than the entry, so the trailing zeros show the read stopped at 5 and
        // the miss wrote nothing.
        final byte[] bs = new byte[8];
        Object[] got = Phone.between(() -> {
            int found = GameState2.loadPackedFile("/PackTest", "/1_1.f", bs);
            int missed = GameState2.loadPackedFile("/PackTest", "/1_2.f", bs);
            // Thrown before the try, so a /Defs already there is neither overwritten nor deleted
            // by the finally.
            if (defs.exists()) {
                throw new AssertionError(defs + " is in the way");
            }
            try {
                // Written and read inside one between, so the game loads nothing else while /Defs
                // is shadowed.
                writePack(defs, new String[] {"/AMA", "/T.d"}, new byte[][] {shorts(3, -2, 127, 300),
                    shorts(0, 0, 32, 32, 16, 38, 16, 6, 200, -1, -32768, 32767, 1, 2, 3, 4)});
                return new Object[] {found, missed, GameState2.loadShortArray("/AMA"), GameState2.loadShortArray("/X"),
                    GameState2.loadTileMap("/T.d"), GameState2.loadTileMap("/X.d")};
            } finally {
                new File(defs, "NFO").delete();
                new File(defs, "DAT").delete();
                // The directory is deleted only once empty, so the files go first.
                defs.delete();
            }
        });
        // Level packs: a name written with backslashes matches with slashes; a miss returns 0 and
        // leaves the buffer as it was.
        assertEquals(5, got[0]);
        assertEquals(0, got[1]);
        assertArrayEquals(new byte[] {1, 2, 3, (byte) 200, 5, 0, 0, 0}, bs);
        // /Defs: big-endian short arrays and tables of 8-short rows; a miss gives null.
        assertArrayEquals(new short[] {3, -2, 127, 300}, (short[]) got[2]);
        assertNull(got[3]);
        assertArrayEquals(new short[][] {{0, 0, 32, 32, 16, 38, 16, 6}, {200, -1, -32768, 32767, 1, 2, 3, 4}},
            (short[][]) got[4]);
        assertNull(got[5]);
    }
}
