import java.util.TimerTask;

/**
 * Ends the MIDlet on the scheduler's thread, saving progress first.
 */
public final class ResetTask extends TimerTask {
	public final void run() {
		Engine.instance.destroyApp(true);
		Engine.instance.notifyDestroyed();
	}
}
