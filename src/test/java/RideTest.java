import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class RideTest {
    /**
     * From behind, the rabbit rides the fox: its points float and are added, excitement falls by
     * its label offset and the fox goes. It was the episode's last monster: the summary shows points,
     * bonus and total, OK starts the next episode, and the highest episode reached goes up.
     */
    @Test
    public void rideFromBehindEndsTheEpisode() throws Exception {
        Emulator.start();
        Emulator.startEpisode();
        Object rabbit = Emulator.rabbit();
        Object fox = ((Object[]) Emulator.get("monsters"))[0];
        Emulator.set(fox, "timer", 100000);
        for (int i = 0; i < 300 && !(Emulator.intOf(fox, "pathIndex") == 3 && Emulator.intOf(fox, "direction") == 6); i++) Emulator.frame();
        int foxX = (Integer) Emulator.call(fox, "getCenterX"), foxY = (Integer) Emulator.call(fox, "getCenterY");
        Emulator.set(rabbit, "worldX", foxX + 1000 - Emulator.intOf(rabbit, "width") / 2);
        Emulator.set(rabbit, "worldY", foxY - Emulator.intOf(rabbit, "height") / 2);
        Emulator.set(null, "excitement", 40);
        Emulator.press('4');
        for (int i = 0; i < 40 && Emulator.intOf(rabbit, "state") != 2; i++) Emulator.frame();
        Emulator.release('4');
        assertEquals(2, Emulator.intOf(rabbit, "state"));
        assertEquals(2, Emulator.intOf(fox, "state"));

        for (int i = 0; i < 40 && Emulator.intOf(rabbit, "state") == 2; i++) Emulator.frame();
        assertEquals(100, Emulator.get("score"));
        int excitement = (Integer) Emulator.get("excitement");
        assertTrue("excitement " + excitement, excitement >= 20 && excitement <= 22);
        assertTrue(Arrays.asList((String[]) Emulator.get("floatTexts")).contains("100"));

        Emulator.framesUntil("screenState", 2, 40);
        assertEquals(1, Emulator.get("currentLevel"));
        assertEquals(1, Emulator.get("highestLevel"));
        int bonus = (Integer) Emulator.get("bonus");
        assertEquals((100 - (Integer) Emulator.get("excitement")) * 3, bonus);
        assertEquals(100 + bonus, Emulator.get("score"));
        Emulator.tap(Emulator.key(Canvas.FIRE));
        assertEquals(2, Emulator.get("screenState"));
        Emulator.frames(36);
        Emulator.tap(Emulator.key(Canvas.FIRE));
        Emulator.drainTimer();
        Emulator.framesUntil("pendingAction", 4, 40);
        assertEquals("Episode 02", Emulator.get("dialogTitle"));
    }
}
