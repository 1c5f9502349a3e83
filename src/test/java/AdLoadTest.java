import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class AdLoadTest {
    /**
     * With the stand-in ad server up, the first ad hook loads the SDK's content: the page texts,
     * the item list and the page data (each row with its own extra data) stand in its record
     * store, and the episode still starts.
     */
    @Test
    public void firstHookLoadsContentAndPlayGoesOn() throws Exception {
        HttpServer server = AdServer.start(0);
        System.setProperty("ad.server", "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/");
        try {
            Emulator.start();
            Emulator.startEpisode();
        } finally {
            server.stop(0);
        }
        assertEquals(true, Emulator.engine.getClassLoader().loadClass("Game").getField("loaded").get(null));
        RecordStore store = RecordStore.openRecordStore("AdStore", false);
        assertTrue(new String(store.getRecord(1), "UTF-8").startsWith("ids=42,"));
        assertTrue(new String(store.getRecord(2), "UTF-8").startsWith("ids=42,"));
        assertTrue(new String(store.getRecord(3), "UTF-8").startsWith("ids=42,"));
        DataInputStream items = new DataInputStream(new ByteArrayInputStream(store.getRecord(5)));
        assertEquals(2, items.readInt());
        byte[] item = new byte[items.readInt()];
        items.readFully(item);
        assertEquals("item cn=game&ca=42&in=7&w=240&h=320", new String(item, "UTF-8"));
        assertTrue(new String(store.getRecord(6), "UTF-8").contains("ii=21"));
        assertTrue(new String(store.getRecord(6), "UTF-8").contains("ii=23"));
        // The second row has no extra data of its own, so the first row's is saved once only.
        String pages = new String(store.getRecord(6), "UTF-8");
        assertEquals(pages.indexOf("ai=22"), pages.lastIndexOf("ai=22"));
        store.closeRecordStore();
    }
}
