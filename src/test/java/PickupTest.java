import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PickupTest {
    private static int live() throws Exception {
        int count = 0;
        for (Object p : (Object[]) Emulator.get("pickups")) if (p != null) count++;
        return count;
    }

    /** Holds the key until a pickup goes. */
    private static void walkToPickup(int key) throws Exception {
        int before = live();
        Emulator.press(key);
        for (int i = 0; i < 80 && live() == before && (Integer) Emulator.get("pendingAction") == 0; i++) Emulator.frame();
        Emulator.release(key);
    }

    /**
     * A carrot lowers excitement by 20 and gives 10 points, a flower gives dash speed and 20
     * points, each floating its points for a while; a clue opens its info box, which OK closes.
     */
    @Test
    public void carrotFlowerAndClue() throws Exception {
        Emulator.start();
        Emulator.startEpisode();
        Object rabbit = Emulator.rabbit();
        Emulator.set(null, "excitement", 50);
        walkToPickup('6');
        assertEquals(30, Emulator.get("excitement"));
        assertEquals(10, Emulator.get("score"));
        assertTrue(Arrays.asList((String[]) Emulator.get("floatTexts")).contains("10"));
        Emulator.frames(14);
        assertEquals(Arrays.asList(new String[8]), Arrays.asList((String[]) Emulator.get("floatTexts")));

        Emulator.walk('3', "getCellY", 21);
        walkToPickup('6');
        assertEquals(30, Emulator.get("score"));
        assertEquals(306, Emulator.call(rabbit, "getSpeed"));

        Emulator.walk('8', "getCellY", 26);
        walkToPickup('4');
        assertEquals(3, Emulator.get("pendingAction"));
        assertEquals("Clue", Emulator.get("dialogTitle"));
        Emulator.tap(Emulator.key(Canvas.FIRE));
        assertEquals(0, Emulator.get("pendingAction"));
    }
}
