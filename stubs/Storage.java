import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;

/*
 * Plain stand-in for the storage side of the distributor's ad SDK. It fetches over HTTP from the
 * base that the system property ad.server names (no address is written here) and keeps what
 * DataLoader saves in its own record store, AdStore: records 1 to 4 the texts of slots 6 to 9,
 * record 5 the item list, records 6 to 9 the page data of modes 0 to 3.
 */
public class Storage {
    public static String[] defaults = { "0", "0" };
    public static String[] headers = { "1" };
    public static String plainBase = base();
    public static String encryptedBase = plainBase;
    public static boolean busy;
    private static RecordStore store;

    private static String base() {
        String base = System.getProperty("ad.server");
        return base == null ? "" : base;
    }

    /**
     * An HTTP GET; null on any failure.
     */
    public static byte[] fetchBytes(String url, String body) {
        HttpConnection connection = null;
        try {
            connection = (HttpConnection) Connector.open(url);
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.openInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[256];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        } finally {
            try {
                connection.close();
            } catch (Exception e) {
            }
        }
    }

    public static void saveText(boolean persistent, String text, int slot) {
        try {
            put(slot - 5, text.getBytes("UTF-8"), false);
        } catch (IOException e) {
        }
    }

    public static void saveList(Vector items, boolean persistent) {
        put(5, pack(items), false);
    }

    /**
     * A first row starts the mode's data afresh; later rows are added to it.
     */
    public static void saveSlot(boolean persistent, int mode, boolean first, Vector pages) {
        put(6 + mode, pack(pages), !first);
    }

    /**
     * Closes the store; the next save opens it again.
     */
    public static void flush() {
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
        store = null;
    }

    /**
     * A count, then each element's length (-1 for none) and bytes.
     */
    private static byte[] pack(Vector items) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(items.size());
            for (int i = 0; i < items.size(); i++) {
                byte[] item = (byte[]) items.elementAt(i);
                out.writeInt(item == null ? -1 : item.length);
                if (item != null) {
                    out.write(item);
                }
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            return new byte[0];
        }
    }

    private static void put(int record, byte[] data, boolean append) {
        try {
            if (store == null) {
                store = RecordStore.openRecordStore("AdStore", true);
                while (store.getNumRecords() < 9) {
                    store.addRecord(new byte[0], 0, 0);
                }
            }
            if (append) {
                byte[] old = store.getRecord(record);
                byte[] joined = new byte[(old == null ? 0 : old.length) + data.length];
                if (old != null) {
                    System.arraycopy(old, 0, joined, 0, old.length);
                }
                System.arraycopy(data, 0, joined, joined.length - data.length, data.length);
                data = joined;
            }
            store.setRecord(record, data, 0, data.length);
        } catch (Exception e) {
        }
    }
}
