import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HighscoresTest {
    /** On a first run the table holds its defaults; Back returns to the main menu. */
    @Test
    public void firstRunTableAndBack() throws Exception {
        Emulator.start();
        Emulator.openMenuEntry(1);
        assertEquals(5, Emulator.mode());
        Emulator.frame();
        assertArrayEquals(new String[] { "Hoppy", "Clover", "Bramble" }, (String[]) Emulator.get("highNames"));
        assertArrayEquals(new int[] { 1000, 750, 500 }, (int[]) Emulator.get("highScores"));
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(2, Emulator.mode());
        assertEquals("Highscores", Emulator.selectedLabel());
    }
}
