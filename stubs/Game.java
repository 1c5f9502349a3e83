/*
 * Plain stand-in for the distributor's ad SDK that wraps the game (an ad service is not rebuilt).
 * Only the members the game calls; it shows no ads. The first time its hook runs while nothing is
 * loaded it runs one DataLoader load on the hook's thread, then returns, so the ActionTask's
 * follow-up runs as before.
 */
public class Game {
    public static int mode;
    public static int platform;
    public static int loadAttempts;
    public static boolean cached;
    public static boolean retryAllowed;
    public static boolean secure;
    public static boolean loaded;
    public static int state;
    public static String clientName = "game";
    public static String clientId = "0";
    public static String screenWidth = "240";
    public static String screenHeight = "320";
    public static String pageName = "page";
    public static String itemName = "item";
    public static GameClient client = new GameClient();

    public static void setState(int value) {
        state = value;
    }

    /**
     * The ad hook before a level starts or a session ends. No ad is shown; a first call fetches
     * the SDK's content: mode 1, nothing cached.
     */
    public static void runAction(int progress, int score, int level) {
        if (!loaded) {
            mode = 1;
            cached = false;
            retryAllowed = true;
            Storage.busy = true;
            new DataLoader().run();
        }
    }

    public static void handleOddMode(int column, int row, int mode) {
    }

    public static void handleEvenMode(int column, int row, int mode) {
    }

    /**
     * The base, then the names and values that alternate in params as a query string.
     */
    public static String buildUrl(String base, String[] params, boolean encode) {
        StringBuffer url = new StringBuffer(base);
        for (int i = 0; i + 1 < params.length; i += 2) {
            url.append(i == 0 ? '?' : '&').append(escape(params[i])).append('=').append(escape(params[i + 1]));
        }
        return url.toString();
    }

    private static String escape(String value) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; value != null && i < value.length(); i++) {
            char c = value.charAt(i);
            if (Character.isLetterOrDigit(c) && c < 128 || "-_.~".indexOf(c) >= 0) {
                out.append(c);
            } else {
                out.append('%').append(Integer.toHexString(0x100 | c & 0xFF).substring(1).toUpperCase());
            }
        }
        return out.toString();
    }
}
