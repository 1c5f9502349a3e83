import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class NewGameTest {
    private static int episodes() throws Exception {
        return ((String[]) Emulator.get("menuLabels")).length;
    }

    /**
     * The episode list holds one more than the highest episode reached; Back returns to the menu
     * on New game; the LEVELS cheat (5 3 8 3 5 7, typed on the high-score page) shows its banner
     * and opens all nine.
     */
    @Test
    public void episodeListFollowsProgressAndCheat() throws Exception {
        Emulator.start();
        Emulator.framesUntil("state", 2, 40);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(2, Emulator.get("menuScreen"));
        assertEquals(1, episodes());
        assertEquals("Episode 01", Emulator.selectedLabel());
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(0, Emulator.get("menuScreen"));
        assertEquals("New game", Emulator.selectedLabel());
        // Typed on the high-score page, where the keys do nothing else.
        Emulator.tap(Emulator.key(Canvas.DOWN));
        Emulator.settle();
        Emulator.press(Emulator.LEFT_SOFT);
        for (char key : "538357".toCharArray()) Emulator.tap(key);
        assertEquals(true, ((boolean[]) Emulator.get("toggles"))[0]);
        assertEquals(0xFF000000, Emulator.pixel(120, 40));
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.tap(Emulator.key(Canvas.UP));
        Emulator.settle();
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(9, episodes());
        assertEquals("Episode 09", ((String[]) Emulator.get("menuLabels"))[8]);
    }
}
