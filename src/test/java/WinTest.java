import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class WinTest {
    /**
     * BIGWIN (2 4 4 9 4 6) during play ends episode 9 as won; episode 10 is the final walk: the
     * rabbit walks its path alone, its clue on the way, and back at the start the win page follows,
     * its flag saved in SettingsStore.
     */
    @Test
    public void bigWinThenFinalWalkWins() throws Exception {
        Emulator.start();
        Emulator.startEpisodeWithCheat(9);
        for (char key : "244946".toCharArray()) Emulator.tap(key);
        assertEquals(2, Emulator.get("screenState"));
        assertEquals(1, Emulator.get("cheatIndex"));
        Emulator.frames(36);
        Emulator.tap(Emulator.key(Canvas.FIRE));
        Emulator.enterEpisode();
        assertEquals(9, Emulator.get("currentLevel"));
        assertEquals(true, Emulator.get(Emulator.rabbit(), "walksPath"));

        boolean clue = false;
        for (int i = 0; i < 1000 && (Integer) Emulator.get("pendingAction") != 1; i++) {
            Emulator.frame();
            if ((Integer) Emulator.get("pendingAction") == 3) {
                clue |= "Oh rotten carrots! Beautiful ladies here I come!".equals(Emulator.get("dialogText"));
                Emulator.tap(Emulator.key(Canvas.FIRE));
            }
        }
        assertTrue("clue 10 on the way", clue);
        assertEquals("Congratulations!", Emulator.get("dialogTitle"));
        assertEquals(true, Emulator.get("gameWon"));
        RecordStore store = RecordStore.openRecordStore("SettingsStore", false);
        assertArrayEquals(new byte[] { 1, 1, 1 }, store.getRecord(1));
        store.closeRecordStore();
    }
}
