/*
 * Drives the credits page through the Emulator helper: it opens the fifth main menu entry, checks
 * the offset holds still for 24 frames, then steps frames until the scroll index passes the line
 * count, sampling two screen points for each logo's colour, and checks Back lands on the menu with
 * About selected.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AboutTest {
    /**
     * The credits stand still, then scroll without end, the two logos standing where their markers
     * are; Back returns to the main menu.
     */
    @Test
    public void creditsScrollEndlesslyWithLogos() throws Exception {
        Emulator.start();
        Emulator.openMenuEntry(4);
        assertEquals(3, Emulator.mode());
        Emulator.frames(24);
        assertEquals(0, Emulator.get("aboutOffset"));
        boolean licence = false, distribution = false;
        int lines = 0;
        // lines starts at 0 and is re-read each frame, so the loop runs at least once; the
        // 3000-frame cap keeps a stuck scroll from hanging the test.
        for (int i = 0; i < 3000 && (Integer) Emulator.get("aboutIndex") <= lines; i++) {
            Emulator.frame();
            lines = ((String[]) Emulator.get("aboutLines")).length;
            licence |= Emulator.pixel(120, 180) == 0xFFC62828 || Emulator.pixel(120, 120) == 0xFFC62828;
            distribution |= Emulator.pixel(120, 180) == 0xFF1565C0 || Emulator.pixel(120, 120) == 0xFF1565C0;
        }
        assertTrue("scrolled past the last line", (Integer) Emulator.get("aboutIndex") > lines);
        assertTrue("licence logo shown", licence);
        assertTrue("distribution logo shown", distribution);
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(2, Emulator.mode());
        assertEquals("About ", Emulator.selectedLabel());
    }
}
