import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class DeathTest {
    /** Excitement set just short of death, then the frames until the Game Over page. */
    private static void dieWithScore(int score) throws Exception {
        Emulator.set(null, "score", score);
        Emulator.set(null, "excitement", 99);
        Emulator.framesUntil("pendingAction", 1, 30);
        assertEquals("Game Over", Emulator.get("dialogTitle"));
        Emulator.tap(Emulator.key(Canvas.FIRE));
        Emulator.drainTimer();
    }

    /**
     * Excitement rises by one every 24 ticks; at 100 the rabbit dies, and after the Game Over page
     * and the ad hook a score below the table leads to the title, a better one to name entry:
     * multi-tap digits, Delete and Save, which stores the table and shows it.
     */
    @Test
    public void excitementKillsThenTitleOrNameEntry() throws Exception {
        Emulator.start();
        Emulator.startEpisode();
        Emulator.framesUntil("excitement", 1, 24);
        Emulator.frames(23);
        assertEquals(1, Emulator.get("excitement"));
        Emulator.frame();
        assertEquals(2, Emulator.get("excitement"));
        dieWithScore(0);
        assertEquals(2, Emulator.state());
        assertEquals(1, Emulator.mode());
        assertEquals(0, Emulator.get("pendingAction"));

        Emulator.startEpisode();
        dieWithScore(1200);
        assertEquals(2, Emulator.get("pendingAction"));
        Emulator.tap('2');
        Emulator.tap('2');
        assertEquals("B", Emulator.call(null, "nameText"));
        Emulator.frames(13);
        Emulator.tap('3');
        Emulator.tap('3');
        assertEquals("BE", Emulator.call(null, "nameText"));
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals("B", Emulator.call(null, "nameText"));
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(0, Emulator.get("pendingAction"));
        assertEquals(5, Emulator.mode());
        assertArrayEquals(new String[] { "B", "Hoppy", "Clover" }, (String[]) Emulator.get("highNames"));
        RecordStore store = RecordStore.openRecordStore("HighScoresStore", false);
        DataInputStream record = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        assertEquals("B", record.readUTF());
        assertEquals(1200, record.readInt());
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(1, Emulator.mode());
    }
}
