import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class AdServerDownTest {
    /** With no ad server the load fails quietly: an empty text saved, loaded set, play goes on. */
    @Test
    public void loadFailsQuietly() throws Exception {
        Emulator.start();
        Emulator.startEpisode();
        assertEquals(true, Emulator.engine.getClassLoader().loadClass("Game").getField("loaded").get(null));
        RecordStore store = RecordStore.openRecordStore("AdStore", false);
        assertEquals(0, store.getRecordSize(1));
        store.closeRecordStore();
    }
}
