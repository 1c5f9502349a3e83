import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MainMenuTest {
    /**
     * Menu on the title opens the list without Resume; down and up move the selection, wrapping
     * past either end; Select runs the entry under it; Back returns to the title.
     */
    @Test
    public void listMovesWrapsSelectsAndGoesBack() throws Exception {
        Emulator.start();
        Emulator.framesUntil("state", 2, 40);
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(2, Emulator.mode());
        assertArrayEquals(new String[] { "New game", "Highscores", "Options", "Help", "About ", "Quit" }, (String[]) Emulator.get("menuLabels"));
        assertEquals("New game", Emulator.selectedLabel());
        Emulator.tap(Emulator.key(Canvas.UP));
        Emulator.settle();
        assertEquals("Quit", Emulator.selectedLabel());
        Emulator.tap(Emulator.key(Canvas.DOWN));
        Emulator.tap(Emulator.key(Canvas.DOWN));
        Emulator.settle();
        assertEquals("Highscores", Emulator.selectedLabel());
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(5, Emulator.mode());
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(2, Emulator.mode());
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(1, Emulator.mode());
    }
}
