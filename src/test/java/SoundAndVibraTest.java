import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SoundAndVibraTest {
    private static int vibrations() throws Exception {
        return Emulator.engine.getClassLoader().loadClass("com.nokia.mid.ui.DeviceControl").getField("vibraCount").getInt(null);
    }

    /**
     * Queued sounds play while Sound is on (the title tune, then the select click) and not once it
     * is off (the move click); the vibra reaches the device only while Vibra is on.
     */
    @Test
    public void soundAndVibraFollowOptions() throws Exception {
        Emulator.start();
        Emulator.framesUntil("state", 2, 40);
        Emulator.frame();
        assertEquals(0, Emulator.get("playingSlot"));
        Emulator.openMenuEntry(2);
        Emulator.frame();
        assertEquals(1, Emulator.get("playingSlot"));
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals("Sound off", Emulator.selectedLabel());
        Emulator.tap(Emulator.key(Canvas.DOWN));
        Emulator.settle();
        assertEquals(1, Emulator.get("playingSlot"));

        assertEquals("Vibra on", Emulator.selectedLabel());
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals("Vibra off", Emulator.selectedLabel());
        assertEquals(0, vibrations());
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals("Vibra on", Emulator.selectedLabel());
        assertEquals(1, vibrations());
    }
}
