import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class VibraTest {
    private static int vibrations() throws Exception {
        return Emulator.engine.getClassLoader().loadClass("com.nokia.mid.ui.DeviceControl").getField("vibraCount").getInt(null);
    }

    /** The vibra reaches the device only while Vibra is on: turning it on vibrates, off does not. */
    @Test
    public void vibraOnlyWhenOn() throws Exception {
        Emulator.start();
        Emulator.openMenuEntry(2);
        Emulator.tap(Emulator.key(Canvas.DOWN));
        Emulator.settle();
        assertEquals("Vibra on", Emulator.selectedLabel());
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals("Vibra off", Emulator.selectedLabel());
        assertEquals(0, vibrations());
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals("Vibra on", Emulator.selectedLabel());
        assertEquals(1, vibrations());
    }
}
