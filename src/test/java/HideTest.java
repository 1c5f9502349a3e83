import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class HideTest {
    /**
     * Fire on a hiding tile hides the rabbit, with the HUD icon showing it can, then that it is
     * hidden; moving brings it out; while a monster is near, fire does not hide it.
     */
    @Test
    public void fireHidesOnlyUnseen() throws Exception {
        Emulator.start();
        Emulator.startEpisode();
        Object rabbit = Emulator.rabbit();
        Emulator.walk('8', "getCellY", 26);
        Emulator.walk('4', "getCellX", 2);
        assertEquals(0xFF66BB6A, Emulator.pixel(217, 21));
        Emulator.tap(Emulator.key(Canvas.FIRE));
        assertEquals(5, Emulator.intOf(rabbit, "state"));
        assertEquals(0xFF1B5E20, Emulator.pixel(217, 21));
        Emulator.hold('6', 2);
        assertEquals(1, Emulator.intOf(rabbit, "state"));
        Emulator.frame();

        Object fox = ((Object[]) Emulator.get("monsters"))[0];
        Emulator.placeOnTile(fox, 4, 25);
        Emulator.frame();
        assertEquals(true, Emulator.get("nearEnemy"));
        Emulator.tap(Emulator.key(Canvas.FIRE));
        assertEquals(0, Emulator.intOf(rabbit, "state"));
    }
}
