/*
 * Plain stand-in for the client object of the distributor's ad SDK (the type of Game.client).
 */
public class GameClient {
    public byte[] decode(String url, String body) {
        return null;
    }

    public boolean check(String text, boolean first, boolean flag) {
        return false;
    }
}
