import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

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
        // The emulator's display events wait until startApp is done, as they do when the window
        // is restored; once they have all run, the canvas is still not paused.
        final Display display = Display.getDisplay(midlet);
        final CountDownLatch started = new CountDownLatch(1), drained = new CountDownLatch(1);
        display.callSerially(() -> {
            try {
                started.await();
            } catch (InterruptedException e) {
            }
        });
        MIDletBridge.getMIDletAccess(midlet).startApp();
        assertSame(Emulator.canvas, display.getCurrent());
        started.countDown();
        display.callSerially(() -> display.callSerially(drained::countDown));
        assertTrue(drained.await(10, TimeUnit.SECONDS));
        assertEquals(false, Emulator.get(Emulator.canvas, "paused"));
        assertEquals(Thread.State.TIMED_WAITING, loopState(Thread.State.TIMED_WAITING));

        Emulator.call(Emulator.canvas, "hideNotify");
        assertEquals(Thread.State.WAITING, loopState(Thread.State.WAITING));
        Emulator.call(Emulator.canvas, "showNotify");
        assertEquals(Thread.State.TIMED_WAITING, loopState(Thread.State.TIMED_WAITING));
    }
}
