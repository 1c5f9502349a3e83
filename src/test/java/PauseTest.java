import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest {
    private static Thread.State loopState(Thread.State wanted) throws Exception {
        Thread loop = (Thread) Emulator.get(Emulator.canvas, "gameThread");
        for (int i = 0; i < 2000 && loop.getState() != wanted; i++) Thread.sleep(5);
        return loop.getState();
    }

    /**
     * pauseApp stops the loop, silences the title tune and clears held keys; startApp shows the
     * same canvas and the loop runs again. Hiding and showing the canvas do the same.
     */
    @Test
    public void pauseStopsLoopAndStartResumes() throws Exception {
        Emulator.start();
        Emulator.framesUntil("state", 2, 40);
        Emulator.frame();
        assertEquals(0, Emulator.get("playingSlot"));
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        Emulator.call(Emulator.canvas, "start");
        Emulator.press(Emulator.key(Canvas.DOWN));
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        assertEquals(0, Emulator.get(Emulator.canvas, "keyMask"));
        assertEquals(-1, Emulator.get("playingSlot"));
        assertEquals(Thread.State.WAITING, loopState(Thread.State.WAITING));
        MIDletBridge.getMIDletAccess(midlet).startApp();
        assertSame(Emulator.canvas, Display.getDisplay(midlet).getCurrent());
        assertEquals(Thread.State.TIMED_WAITING, loopState(Thread.State.TIMED_WAITING));

        Emulator.call(Emulator.canvas, "hideNotify");
        assertEquals(Thread.State.WAITING, loopState(Thread.State.WAITING));
        Emulator.call(Emulator.canvas, "showNotify");
        assertEquals(Thread.State.TIMED_WAITING, loopState(Thread.State.TIMED_WAITING));
    }
}
