/*
 * Plain stand-in for the storage side of the distributor's ad SDK.
 */
import java.util.Vector;

public class Storage {
    public static String[] defaults = { "0", "0" };
    public static String[] headers = { "" };
    public static String plainBase = "";
    public static String encryptedBase = "";
    public static boolean busy;

    public static byte[] fetchBytes(String url, String body) {
        return null;
    }

    public static void saveText(boolean persistent, String text, int slot) {
    }

    public static void saveList(Vector items, boolean persistent) {
    }

    public static void saveSlot(boolean persistent, int mode, boolean first, Vector pages) {
    }

    public static void flush() {
    }
}
