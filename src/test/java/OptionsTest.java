/*
 * Checks that the options list toggles and persists: the left soft key flips Sound to off, Back
 * saves the settings as one record, and a restart in the same emulator, which keeps its record
 * stores, must read Sound off and Vibra on again.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class OptionsTest {
    private static String[] labels() throws Exception {
        return (String[]) Emulator.get("menuLabels");
    }

    /**
     * Sound and Vibra toggle and read on/off; leaving saves them in SettingsStore, and the next
     * start of the game reads them back.
     */
    @Test
    public void togglesAreSavedAndReadAtNextStart() throws Exception {
        Emulator.start();
        Emulator.openMenuEntry(2);
        assertArrayEquals(new String[] { "Sound on", "Vibra on" }, labels());
        Emulator.press(Emulator.LEFT_SOFT);
        assertArrayEquals(new String[] { "Sound off", "Vibra on" }, labels());
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals("Options", Emulator.selectedLabel());
        RecordStore store = RecordStore.openRecordStore("SettingsStore", false);
        // The test pins the whole three-byte record, so any change to the saved layout must update
        // it here.
        assertArrayEquals(new byte[] { 0, 1, 0 }, store.getRecord(1));
        store.closeRecordStore();

        Emulator.restart();
        Emulator.framesUntil("state", 2, 40);
        assertEquals(false, Emulator.get("soundEnabled"));
        assertEquals(true, Emulator.get("vibraEnabled"));
    }
}
