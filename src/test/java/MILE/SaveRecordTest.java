/*
 * Puts known values into the game statics that saveRecord writes, saves them to record store "AR"
 * between two frames, clears them, loads them back and restores the game's own values. It then
 * checks the store holds a single record of four bytes per value. The second test puts a proxy in
 * front of MicroEmulator whose record store manager fails every openRecordStore, so saveRecord
 * must return without throwing.
 */
package MILE;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;

/** Issue 2: what saveState writes comes back through the record store "AR". */
public class SaveRecordTest {
    /**
     * Slots 5 to 10 hold the first six entries of codesUsed, and set reads them back from the same
     * slots, so set(s) followed by state() gives s again.
     */
    static int[] state() {
        int[] s = {GameState2.selectedGadget, GameState2.gadgetCount, GameState2.hitFlag, GameState2.gameInProgress,
            GameState2.levelIndex, 0, 0, 0, 0, 0, 0, GameState2.extrasUnlocked, GameState2.hasExtras};
        System.arraycopy(GameState2.codesUsed, 0, s, 5, 6);
        return s;
    }

    static void set(int[] s) {
        GameState2.selectedGadget = s[0];
        GameState2.gadgetCount = s[1];
        GameState2.hitFlag = s[2];
        GameState2.gameInProgress = s[3];
        GameState2.levelIndex = s[4];
        System.arraycopy(s, 5, GameState2.codesUsed, 0, 6);
        GameState2.extrasUnlocked = s[11];
        GameState2.hasExtras = s[12];
    }

    @Test
    public void savedStateSurvivesSaveRecordAndLoadRecord() throws Exception {
        Phone.start();
        final int[] saved = {7, 2, 1, 1, 13, 1, 0, 1, 1, 0, 1, 3, -1};
        int[] loaded = Phone.between(() -> {
            int[] before = state();
            // The finally puts the game's values back even when saving or loading throws, so the
            // running game is left as it was.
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
        // 13 values of 4 bytes each make one 52-byte record.
        assertEquals(13 * 4, rs.getRecord(1).length);
        rs.closeRecordStore();
    }

    /** A phone whose storage is full: opening a record store fails, and the save goes quietly. */
    @Test
    public void aSaveThatCannotOpenTheStoreDoesNotThrow() throws Exception {
        Phone.start();
        MicroEmulator phone = MIDletBridge.getMicroEmulator();
        RecordStoreManager rms = phone.getRecordStoreManager();
        // Every call but openRecordStore goes to the real manager; unwrapping
        // InvocationTargetException lets callers see the real manager's own exception.
        RecordStoreManager full = (RecordStoreManager) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {RecordStoreManager.class}, (p, m, a) -> {
                if (m.getName().equals("openRecordStore")) {
                    throw new RecordStoreFullException();
                }
                try {
                    return m.invoke(rms, a);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            });
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {MicroEmulator.class},
            (p, m, a) -> m.getName().equals("getRecordStoreManager") ? full : m.invoke(phone, a)));
        // The finally restores the real emulator, so a throwing save does not leave the phone with
        // full storage.
        try {
            Phone.between(() -> GameCanvas.saveRecord("AR"));
        } finally {
            MIDletBridge.setMicroEmulator(phone);
        }
    }
}
