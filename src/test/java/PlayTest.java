import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {
    private static int x() throws Exception {
        return Emulator.intOf(Emulator.rabbit(), "worldX");
    }

    private static int y() throws Exception {
        return Emulator.intOf(Emulator.rabbit(), "worldY");
    }

    /**
     * The episode page comes after loading and OK starts play; each key moves the rabbit its own
     * way (2 4 6 8, which the arrows share, and 1 3 7 9 diagonally), walls stop it, the camera leads it, and a soft
     * key leaves for the main menu, where Resume brings the same level back.
     */
    @Test
    public void episodeStartsAndKeysMoveTheRabbit() throws Exception {
        Emulator.start();
        Emulator.framesUntil("state", 2, 40);
        Emulator.tap('5');
        Emulator.tap('5');
        Emulator.drainTimer();
        Emulator.framesUntil("pendingAction", 4, 40);
        assertEquals("Episode 01", Emulator.get("dialogTitle"));
        assertEquals("How the rabbit met the red fox...", Emulator.get("dialogText"));
        Emulator.tap('5');
        assertEquals(0, Emulator.get("screenState"));

        // key, direction, and the signs of the x and y steps
        int[][] moves = { { '6', 2, 1, 0 }, { '4', 6, -1, 0 }, { '2', 0, 0, -1 }, { '8', 4, 0, 1 }, { '1', 7, -1, -1 },
                { '3', 1, 1, -1 }, { '7', 5, -1, 1 }, { '9', 3, 1, 1 } };
        for (int[] move : moves) {
            int x = x(), y = y();
            Emulator.hold(move[0], 3);
            Emulator.frame();
            String key = "key " + move[0];
            assertEquals(key, move[1], Emulator.intOf(Emulator.rabbit(), "direction"));
            assertEquals(key, move[2], Integer.signum(x() - x));
            assertEquals(key, move[3], Integer.signum(y() - y));
        }

        Emulator.hold('6', 4);
        assertTrue("camera leads", Emulator.intOf(null, "cameraPosX") > (Integer) Emulator.call(Emulator.rabbit(), "getCenterX"));
        Emulator.hold('4', 40);
        int stopped = x();
        Emulator.hold('4', 5);
        assertEquals(stopped, x());
        assertTrue("outside the wall", (Integer) Emulator.call(Emulator.rabbit(), "getHitboxX") >= 1024);

        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.framesUntil("state", 2, 40);
        assertEquals("Resume", Emulator.selectedLabel());
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.framesUntil("state", 3, 40);
        assertEquals(stopped, x());
        assertEquals(0, Emulator.get("screenState"));
        Emulator.hold('6', 3);
        assertTrue(x() > stopped);
    }
}
