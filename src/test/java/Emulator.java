import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.MIDletTimerTask;

/**
 * Starts the game in MicroEmulator's headless mode (in-memory record stores) the way the emulator
 * starts a MIDlet: its own class loader loads the game from target/classes. Then the canvas's own
 * loop is stopped and the test drives updates, paints and keys itself, one frame at a time.
 */
public final class Emulator {
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;
    public static Class<?> engine;
    public static Canvas canvas;
    public static Image screen;

    public static void start() throws Exception {
        Headless.main(new String[] { "--quiet", "--device", "keypad/device.xml", "-appcp", "target/classes", "Engine" });
        attach();
    }

    /** The next start of the game in the same emulator, which keeps its record stores. */
    public static void restart() throws Exception {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        attach();
    }

    private static void attach() throws Exception {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        engine = midlet.getClass();
        // startApp runs on the emulator's thread and hands setup to ReloadTask on the game's own.
        Field thread = engine.getClassLoader().loadClass("GameCanvas").getDeclaredField("gameThread");
        thread.setAccessible(true);
        for (int i = 0; i < 2000 && thread.get(null) == null; i++) Thread.sleep(10);
        canvas = (Canvas) get("gameScreen");
        screen = Image.createImage(240, 320);
        // Stops the canvas's loop thread and waits for it, so frames run only when the test says.
        Thread loop = (Thread) thread.get(null);
        call(canvas, "stop");
        loop.join(10000);
    }

    /** Waits until every task queued on the game's scheduler so far has run. */
    public static void drainTimer() throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        java.util.Timer timer = (java.util.Timer) engine.getClassLoader().loadClass("TaskScheduler").getField("timer").get(null);
        timer.schedule(new MIDletTimerTask() {
            public void run() {
                done.countDown();
            }
        }, 0L);
        // MicroEmulator's timer can leave one of two tasks that fall due together waiting until
        // the next schedule wakes it, so empty tasks are scheduled until ours has run.
        for (int i = 0; i < 400 && !done.await(50, TimeUnit.MILLISECONDS); i++) {
            timer.schedule(new MIDletTimerTask() {
                public void run() {
                }
            }, 0L);
        }
        if (done.getCount() != 0) throw new AssertionError("scheduler stuck");
    }

    /** One frame as the canvas loop runs it: update, then paint. */
    public static void frame() throws Exception {
        call(null, "updateScreen");
        Graphics g = screen.getGraphics();
        call(canvas, "paint", g);
    }

    public static void frames(int count) throws Exception {
        for (int i = 0; i < count; i++) frame();
    }

    /** Runs frames until the static field holds the value; fails after the limit. */
    public static void framesUntil(String field, Object value, int limit) throws Exception {
        for (int i = 0; i < limit && !value.equals(get(field)); i++) frame();
        if (!value.equals(get(field))) throw new AssertionError(field + " is " + get(field) + ", not " + value);
    }

    /** Runs frames until the menu list has slid to its selection. */
    public static void settle() throws Exception {
        for (int i = 0; i < 40 && (Integer) call(null, "menuScrollDelta") != 0; i++) frame();
    }

    /** From the title: Start, the first episode, the ad hook, loading, then OK on the episode page. */
    public static void startEpisode() throws Exception {
        framesUntil("state", 2, 40);
        tap(key(Canvas.FIRE));
        tap(key(Canvas.FIRE));
        enterEpisode();
    }

    /** From the title: Menu, down to the entry, Select. */
    public static void openMenuEntry(int entry) throws Exception {
        framesUntil("state", 2, 40);
        press(RIGHT_SOFT);
        for (int i = 0; i < entry; i++) tap(key(Canvas.DOWN));
        settle();
        press(LEFT_SOFT);
    }

    /** From the title: the LEVELS cheat on the high-score page, then New game and the episode. */
    public static void startEpisodeWithCheat(int episode) throws Exception {
        openMenuEntry(1);
        for (char key : "538357".toCharArray()) tap(key);
        press(RIGHT_SOFT);
        tap(key(Canvas.UP));
        settle();
        press(LEFT_SOFT);
        for (int i = 1; i < episode; i++) tap(key(Canvas.DOWN));
        settle();
        press(LEFT_SOFT);
        enterEpisode();
    }

    /** After a level start was asked for: the ad hook runs, the level loads, OK starts play. */
    public static void enterEpisode() throws Exception {
        drainTimer();
        framesUntil("state", 3, 40);
        framesUntil("pendingAction", 4, 40);
        tap(key(Canvas.FIRE));
        if ((Integer) get("screenState") != 0) throw new AssertionError("not playing");
    }

    /** A key held for some frames, then released. */
    public static void hold(int key, int frames) throws Exception {
        press(key);
        frames(frames);
        release(key);
    }

    /** Holds the key until the rabbit's cell (getCellX or getCellY) reaches the value, then lets go. */
    public static void walk(int key, String cell, int value) throws Exception {
        press(key);
        for (int i = 0; i < 60 && (Integer) call(rabbit(), cell) != value; i++) frame();
        release(key);
        frame();
    }

    public static Object rabbit() throws Exception {
        return get("rabbit");
    }

    public static int intOf(Object target, String name) throws Exception {
        return ((Number) get(target, name)).intValue();
    }

    /** Moves the sprite so its centre stands on the centre of the tile. */
    public static void placeOnTile(Object sprite, int x, int y) throws Exception {
        set(sprite, "worldX", (x << 10) + 512 - intOf(sprite, "width") / 2);
        set(sprite, "worldY", (y << 10) + 512 - intOf(sprite, "height") / 2);
    }

    public static void press(int key) throws Exception {
        call(canvas, "keyPressed", key);
    }

    public static void release(int key) throws Exception {
        call(canvas, "keyReleased", key);
    }

    /** A key pressed, one frame, released, one frame. */
    public static void tap(int key) throws Exception {
        press(key);
        frame();
        release(key);
        frame();
    }

    public static int key(int gameAction) {
        return canvas.getKeyCode(gameAction);
    }

    public static Object get(String name) throws Exception {
        return get(null, name);
    }

    public static Object get(Object target, String name) throws Exception {
        return field(target, name).get(target);
    }

    public static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target, value);
    }

    /** The colour on the last painted frame. */
    public static int pixel(int x, int y) {
        int[] argb = new int[1];
        screen.getRGB(argb, 0, 1, x, y, 1, 1);
        return argb[0];
    }

    /** The list entry under the selection, wrapped as the game wraps it. */
    public static String selectedLabel() throws Exception {
        return (String) call(null, "menuLabelAt", get("menuSelection"));
    }

    public static int state() throws Exception {
        return (Integer) get("state");
    }

    public static int mode() throws Exception {
        return (Integer) get("mode");
    }

    private static Field field(Object target, String name) throws Exception {
        for (Class<?> c = target == null ? engine : target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Calls a method by name on the object, or a static one of Engine when it is null. */
    public static Object call(Object target, String name, Object... args) throws Exception {
        for (Class<?> c = target == null ? engine : target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }
}
