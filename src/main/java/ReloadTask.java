import java.util.TimerTask;

/**
 * Runs the first start's setup on the scheduler's thread.
 */
public final class ReloadTask extends TimerTask {
	public final void run() {
		Engine.instance.initialize();
	}
}
