package MILE;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Issue 2: what saveState writes comes back through the record store "AR". */
public class SaveRecordTest {
    static int[] state() {
        int[] s = {GameState2.animLength, GameState2.hitCount, GameState2.hitFlag, GameState2.aimValue,
            GameState2.levelIndex, 0, 0, 0, 0, 0, 0, GameState2.savedSpawn, GameState2.newHighScoreRank};
        System.arraycopy(GameState2.savedFlags, 0, s, 5, 6);
        return s;
    }

    static void set(int[] s) {
        GameState2.animLength = s[0];
        GameState2.hitCount = s[1];
        GameState2.hitFlag = s[2];
        GameState2.aimValue = s[3];
        GameState2.levelIndex = s[4];
        System.arraycopy(s, 5, GameState2.savedFlags, 0, 6);
        GameState2.savedSpawn = s[11];
        GameState2.newHighScoreRank = s[12];
    }

    @Test
    public void savedStateSurvivesSaveRecordAndLoadRecord() throws Exception {
        Phone.start();
        final int[] saved = {7, 2, 1, 1, 13, 1, 0, 1, 1, 0, 1, 3, -1};
        int[] loaded = Phone.between(() -> {
            int[] before = state();
            try {
                set(saved);
                GameCanvas.saveRecord("AR");
                set(new int[13]);
                GameCanvas.loadRecord("AR");
                return state();
            } finally {
                set(before);
            }
        });
        assertArrayEquals(saved, loaded);
        RecordStore rs = RecordStore.openRecordStore("AR", false);
        assertEquals(1, rs.getNumRecords());
        assertEquals(13 * 4, rs.getRecord(1).length);
        rs.closeRecordStore();
    }
}
