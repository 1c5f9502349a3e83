/*
 * Checks that Quit on the main menu ends the MIDlet and saves the highest episode reached in
 * SaveGameStore, and that a restart reads it back into a three-label episode list.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest {
    /**
     * Quit ends the MIDlet through ResetTask, whose destroyApp saves the highest episode reached
     * in SaveGameStore; the next start reads it, so the episode list grows.
     */
    @Test
    public void quitSavesProgressForNextStart() throws Exception {
        Emulator.start();
        Emulator.framesUntil("state", 2, 40);
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        // Level 2 is written straight into the game, so the saved record must read back 2.
        Emulator.set(null, "highestLevel", 2);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.tap(Emulator.key(Canvas.UP));
        Emulator.settle();
        assertEquals("Quit", Emulator.selectedLabel());
        Emulator.press(Emulator.LEFT_SOFT);
        // Polls up to 2000 times, 10 ms apart, until the emulator swaps in a new MIDlet, the sign
        // that the old one was destroyed.
        for (int i = 0; i < 2000 && MIDletBridge.getCurrentMIDlet() == midlet; i++) Thread.sleep(10);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
        RecordStore store = RecordStore.openRecordStore("SaveGameStore", false);
        // Record 1 begins with the saved level as a big-endian int.
        assertEquals(2, new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readInt());
        store.closeRecordStore();

        Emulator.restart();
        Emulator.framesUntil("state", 2, 40);
        Emulator.tap(Emulator.key(Canvas.FIRE));
        // With highestLevel 2 read back on start, the episode list that FIRE opens holds three
        // labels.
        assertEquals(3, ((String[]) Emulator.get("menuLabels")).length);
    }
}
