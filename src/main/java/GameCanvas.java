/*
 * Full-screen canvas that runs the game loop on its own thread and collects held keys into the
 * static keyMask bitmask that Player reads. start creates the loop thread, and stop clears
 * gameThread. pause and resume toggle paused, and stop and resume call notify so a waiting loop
 * wakes. Each frame runs Engine.updateScreen under the canvas lock, repaints, then waits out the
 * rest of an 83 ms frame. hideNotify and showNotify map onto pause and resume.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {
	public static int keyMask;
	private static volatile Thread gameThread;
	private static volatile boolean paused;

	public GameCanvas() {
		setFullScreenMode(true);
		DeviceControl.setLights(0, 100);
	}

	public final synchronized void start() {
		gameThread = new Thread(this);
		gameThread.start();
	}

	public final synchronized void stop() {
		gameThread = null;
		notify();
	}

	public static synchronized void pause() {
		paused = true;
		Engine.stopAllPlayers();
		keyMask = 0;
	}

	public final synchronized void resume() {
		paused = false;
		notify();
	}

	public final synchronized void paint(Graphics graphics) {
		// The clip is fixed at 240 by 320 whatever the real canvas size is.
		graphics.setClip(0, 0, 240, 320);
		Engine.paintScreen(graphics);
	}

	public final void run() {
		Thread thread;

		thread = Thread.currentThread();
		// The loop ends when stop clears gameThread or a later start replaces it, so only the
		// newest thread keeps running.
		while (thread == gameThread) {
			// Waits until resume or stop calls notify. A loop re-checks the condition to handle
			// spurious wakeups, and the check under the lock keeps a notify from coming too early.
			while (paused && thread == gameThread)
				try {
					synchronized (this) {
						if (paused && thread == gameThread) wait();
					}
				} catch (Exception e) {
				}
			if (paused)
				continue;
			long frameStart = System.currentTimeMillis();
			synchronized (this) {
				Engine.updateScreen();
			}

			// Checked after the update so that a stop arriving during the update skips the
			// repaint.
			if (thread != gameThread)
				break;
			repaint();
			serviceRepaints();
			long elapsed = System.currentTimeMillis() - frameStart;
			// Example: a 30 ms frame waits 53 ms. The wait is on the canvas monitor, so stop or
			// resume can cut it short. Frames taking 83 ms or more only yield.
			if (elapsed < 83L)
				try {
					synchronized (this) {
						wait(83L - elapsed);
					}
				} catch (Exception e) {
				}
			else
				Thread.yield();
		}
	}

	/**
	 * Bits: up 1, down 2, left 4, right 8, fire 16, # 32, * 64, 1 128, 3 256, 7 512, 9 1024. Game
	 * actions are tested first, so a key that maps to one never reaches the digit checks.
	 */
	public static final int mapKeyToAction(int keyCode) {
		int gameAction;

		if ((gameAction = Engine.gameScreen.getGameAction(keyCode)) == Canvas.UP)
			return 1;
		if (gameAction == Canvas.DOWN)
			return 2;
		if (gameAction == Canvas.RIGHT)
			return 8;
		if (gameAction == Canvas.LEFT)
			return 4;
		if (gameAction == Canvas.FIRE)
			return 16;
		if (keyCode == Canvas.KEY_NUM1)
			return 128;
		if (keyCode == Canvas.KEY_NUM3)
			return 256;
		if (keyCode == Canvas.KEY_NUM7)
			return 512;
		if (keyCode == Canvas.KEY_NUM9)
			return 1024;
		if (keyCode == Canvas.KEY_POUND)
			return 32;
		if (keyCode == Canvas.KEY_STAR)
			return 64;
		return 0;
	}

	private static final int normalizeKey(int keyCode) {
		return keyCode;
	}

	public final synchronized void keyPressed(int keyCode) {
		int key;

		// Codes -6 and -7 go to Engine.onSoftKey and never set a keyMask bit.
		if ((key = normalizeKey(keyCode)) == -6) {
			Engine.onSoftKey(0);
			return;
		} else if (key == -7) {
			Engine.onSoftKey(1);
			return;
		} else {
			keyMask |= mapKeyToAction(key);
			Engine.keyPressed(key);
			return;
		}
	}

	public final void keyReleased(int keyCode) {
		// Clears the bit that the matching press set. A key that maps to 0 clears nothing.
		keyMask &= ~mapKeyToAction(keyCode);
	}

	public final synchronized void hideNotify() {
		pause();
	}

	public final synchronized void showNotify() {
		resume();
	}
}
