/*
 * Opens Help, checks that each wrapped line fits 126 pixels in the font from slot 28, then drives
 * scrolling with held keys, paging with the left soft key until the page leaves to the menu, and
 * leaving at once with the right soft key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class HelpTest {
    /**
     * The text is wrapped into the panel; a held down key scrolls it every frame, up scrolls back,
     * Next pages down to the last page and then leaves; Back leaves at once.
     */
    @Test
    public void wrapsScrollsPagesAndGoesBack() throws Exception {
        Emulator.start();
        Emulator.openMenuEntry(3);
        assertEquals(4, Emulator.mode());
        Emulator.frame();
        int font = (Integer) Emulator.call(null, "loadFontSlot", 28);
        for (String line : (String[]) Emulator.get("helpLines")) {
            if (line != null) assertTrue(line, (Integer) Emulator.call(null, "textWidth", font, line) <= 126);
        }
        int step = (Integer) Emulator.get("helpStep");
        Emulator.press(Emulator.key(Canvas.DOWN));
        Emulator.frames(3);
        Emulator.release(Emulator.key(Canvas.DOWN));
        assertEquals(3 * step, Emulator.get("helpScroll"));
        Emulator.press(Emulator.key(Canvas.UP));
        Emulator.frame();
        Emulator.release(Emulator.key(Canvas.UP));
        assertEquals(2 * step, Emulator.get("helpScroll"));
        Emulator.press(Emulator.LEFT_SOFT);
        // A page is 106 << 10 = 108544 scroll units; Next adds one page but stops at the last page
        // start, helpScrollMax minus a page, so the expected value is the smaller of the two.
        int last = (Integer) Emulator.call(null, "helpScrollMax") - (106 << 10);
        assertEquals(Math.min(2 * step + (106 << 10), last), Emulator.get("helpScroll"));
        // Presses Next at most 20 times, stopping once the mode leaves 4.
        for (int i = 0; i < 20 && Emulator.mode() == 4; i++) Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(2, Emulator.mode());
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(4, Emulator.mode());
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(2, Emulator.mode());
        assertEquals("Help", Emulator.selectedLabel());
    }
}
