import java.util.Vector;

/*
 * Plain stand-in for the client object of the distributor's ad SDK (the type of Game.client). Its
 * page text is a plain format of the stand-in's own, one entry a line:
 *   ids=<eight comma-separated fields: [0] the id later requests send, [6] the row count>
 *   items=<comma-separated item ids>                 (a first page only)
 *   row=<type 1 or 2>,<unused>,<item id>,<extra id or -1>   (as many as the row count)
 */
public class GameClient {
    /**
     * Platform 1 only, which the stand-in does not use: it fetches as Storage.fetchBytes does.
     */
    public byte[] decode(String url, String body) {
        return Storage.fetchBytes(url, body);
    }

    /**
     * Accepts a page text and fills DataLoader's ids, items (first page) and rows; an empty or
     * malformed text is rejected and changes nothing.
     */
    public boolean check(String text, boolean first, boolean flag) {
        try {
            String[] lines = text.split("\n");
            String[] ids = fields(lines[0], "ids=");
            String[] items = first ? fields(lines[1], "items=") : null;
            int next = first ? 2 : 1;
            int count = Integer.parseInt(ids[6]);
            if (ids.length != 8 || lines.length != next + count) {
                return false;
            }
            Vector[] rows = new Vector[count];
            for (int i = 0; i < count; i++) {
                String[] row = fields(lines[next + i], "row=");
                if (row.length != 4 || !row[0].equals("1") && !row[0].equals("2")) {
                    return false;
                }
                Vector values = new Vector();
                for (int j = 0; j < row.length; j++) {
                    values.addElement(row[j]);
                }
                rows[i] = new Vector();
                rows[i].addElement(values);
            }
            DataLoader.serverIds = ids;
            if (first) {
                DataLoader.itemIds = items;
            }
            DataLoader.pageRows = rows;
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static String[] fields(String line, String name) {
        if (!line.startsWith(name)) {
            throw new IllegalArgumentException(line);
        }
        return line.substring(name.length()).split(",", -1);
    }
}
