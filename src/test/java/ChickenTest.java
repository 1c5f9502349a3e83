/*
 * Checks the chicken's flight: the cheat starts episode 7 (level index 6), the first monster is
 * put on tile (7,5) facing direction 2 with the rabbit at (9,5), and one frame later it must be in
 * state 5, close on its waypoint over three frames and reach state 11 within 60 more.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChickenTest {
    /** A chicken that sees the rabbit runs off to the nearest waypoint of its path and hides there. */
    @Test
    public void chickenRunsToWaypoint() throws Exception {
        Emulator.start();
        Emulator.startEpisodeWithCheat(7);
        assertEquals(6, Emulator.get("currentLevel"));

        Object chicken = ((Object[]) Emulator.get("monsters"))[0];
        assertEquals(2, Emulator.call(chicken, "getKind"));
        Emulator.placeOnTile(chicken, 7, 5);
        Emulator.call(chicken, "setDirection", 2);
        Emulator.set(chicken, "timer", 100000);
        Emulator.placeOnTile(Emulator.rabbit(), 9, 5);
        Emulator.frame();
        assertEquals(5, Emulator.intOf(chicken, "state"));
        int targetX = Emulator.intOf(chicken, "targetX"), targetY = Emulator.intOf(chicken, "targetY");
        // Positions use 1024 units per tile with the centre at +512, as placeOnTile does, so 3 *
        // 1024 + 512 = 3584 is the centre of column 3.
        assertEquals(3 * 1024 + 512, targetX);
        int before = Math.abs(targetX - (Integer) Emulator.call(chicken, "getCenterX"));
        Emulator.frames(3);
        assertTrue(Math.abs(targetX - (Integer) Emulator.call(chicken, "getCenterX")) < before);
        for (int i = 0; i < 60 && Emulator.intOf(chicken, "state") == 5; i++) Emulator.frame();
        assertEquals(11, Emulator.intOf(chicken, "state"));
        assertTrue(Math.abs(targetY - (Integer) Emulator.call(chicken, "getCenterY")) <= 384);
    }
}
