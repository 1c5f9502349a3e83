import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    /** startApp hands setup to ReloadTask; the loading phase then reaches the title. */
    @Test
    public void startReachesTitle() throws Exception {
        Emulator.start();
        Emulator.framesUntil("state", 2, 40);
        assertEquals(1, Emulator.mode());
    }
}
