import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest {
    /**
     * startApp hands setup to ReloadTask; the loading phase reaches the title page, drawn from
     * image 0, and fire acts as Start: with no session it opens the episode list.
     */
    @Test
    public void startReachesTitleAndFireStarts() throws Exception {
        Emulator.start();
        Emulator.framesUntil("state", 2, 40);
        assertEquals(1, Emulator.mode());
        assertEquals(0xFF2E7D32, Emulator.pixel(120, 100));
        Emulator.tap(Emulator.key(Canvas.FIRE));
        assertEquals(2, Emulator.mode());
        assertEquals(2, Emulator.get("menuScreen"));
    }
}
