import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class MonsterTest {
    /**
     * The fox walks its path, facing up on the straight climb to waypoint 0, and pauses there; it
     * sees the rabbit ahead, chases and attacks, and the catch stuns the rabbit once (+5
     * excitement) with the icon playing where it happened; the fox goes back to its path and the
     * rabbit, stunned and recovering beside it, is not caught again.
     */
    @Test
    public void foxWalksPausesChasesAndCatchesOnce() throws Exception {
        Emulator.start();
        Emulator.startEpisode();
        Object rabbit = Emulator.rabbit();
        Object fox = ((Object[]) Emulator.get("monsters"))[0];
        Emulator.set(fox, "timer", 100000);
        Emulator.set(null, "tickCounter", 100000);
        Set<Integer> climbing = new HashSet<Integer>();
        for (int i = 0; i < 400 && Emulator.intOf(fox, "state") != 11; i++) {
            Emulator.frame();
            if (Emulator.intOf(fox, "pathIndex") == 0 && Emulator.intOf(fox, "state") == 1) climbing.add(Emulator.intOf(fox, "direction"));
        }
        assertEquals(11, Emulator.intOf(fox, "state"));
        assertTrue("faced up while climbing: " + climbing, climbing.size() == 1 && climbing.contains(0));
        int pausedAt = Emulator.intOf(fox, "worldX");
        Emulator.frames(3);
        assertEquals(pausedAt, Emulator.intOf(fox, "worldX"));
        for (int i = 0; i < 120 && Emulator.intOf(fox, "state") != 1; i++) Emulator.frame();
        assertEquals(1, Emulator.intOf(fox, "state"));
        assertEquals(2, Emulator.intOf(fox, "direction"));

        int foxX = (Integer) Emulator.call(fox, "getCenterX"), foxY = (Integer) Emulator.call(fox, "getCenterY");
        Emulator.set(rabbit, "worldX", foxX + 1700 - Emulator.intOf(rabbit, "width") / 2);
        Emulator.set(rabbit, "worldY", foxY - Emulator.intOf(rabbit, "height") / 2);
        Set<Integer> states = new HashSet<Integer>();
        for (int i = 0; i < 60 && Emulator.intOf(rabbit, "state") != 10; i++) {
            Emulator.frame();
            states.add(Emulator.intOf(fox, "state"));
        }
        assertTrue("chased and attacked: " + states, states.contains(7) && states.contains(6));
        assertEquals(10, Emulator.intOf(rabbit, "state"));
        assertEquals(5, Emulator.get("excitement"));
        byte[] kinds = (byte[]) Emulator.get("floatKinds");
        int icon = -1;
        for (int i = 0; i < kinds.length; i++) if (kinds[i] == 2) icon = i;
        assertTrue("icon", icon >= 0);
        Emulator.frames(20);
        assertEquals(5, Emulator.get("excitement"));
        assertEquals(10, Emulator.intOf(rabbit, "state"));
        assertEquals(10, Emulator.intOf(fox, "state"));
        // Past the stun and the recovery, the rabbit standing still: no second catch.
        states.clear();
        for (int i = 0; i < 100; i++) {
            Emulator.frame();
            states.add(Emulator.intOf(fox, "state"));
        }
        assertEquals(5, Emulator.get("excitement"));
        assertEquals(0, Emulator.intOf(rabbit, "state"));
        assertTrue("fox back on its path: " + states, states.contains(1) && !states.contains(6));
        // Sight nearly straight down to just above the wall row 16 is clear: sampling ends at the target.
        assertEquals(false, Emulator.call(null, "isBlocked", 7 * 1024 + 512, 10 * 1024 + 512, 7 * 1024 + 531, 15 * 1024 + 512));
    }

    /** Straight moves face their own way: up, right, down and left, none swapped. */
    @Test
    public void straightVectorsGiveTheirDirections() throws Exception {
        java.lang.reflect.Method directionOf = Class.forName("Engine").getMethod("directionOf", int.class, int.class);
        int[][] cases = { { 0, -1024, 0 }, { 1024, 0, 2 }, { 0, 1024, 4 }, { -1024, 0, 6 }, { 1024, -1024, 1 }, { -1024, 1024, 5 } };
        for (int[] c : cases) assertEquals(c[0] + "," + c[1], c[2], directionOf.invoke(null, c[0], c[1]));
    }
}
