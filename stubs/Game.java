/*
 * Plain stand-in for the distributor's ad SDK that wraps the game (an ad service is not rebuilt).
 * Only the members the game calls; it shows no ads, so runAction returns at once and the
 * ActionTask's follow-up runs.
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
     * The ad hook before a level starts or a session ends: no ad is shown.
     */
    public static void runAction(int progress, int score, int level) {
    }

    public static void handleOddMode(int column, int row, int mode) {
    }

    public static void handleEvenMode(int column, int row, int mode) {
    }

    public static String buildUrl(String base, String[] params, boolean encode) {
        return base;
    }
}
