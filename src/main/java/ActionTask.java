/*
 * Timer task that hands its action id and two arguments to Game.runAction and ignores anything it
 * throws. Afterwards, in finally, follow-up 1 calls launchGame, 0 calls endSession, and other
 * values do nothing.
 */
import java.util.TimerTask;

public final class ActionTask extends TimerTask {
	private final int firstArg;
	private final int secondArg;
	private final int actionId;
	private final int nextAction;

	// 0 = endSession
	// 1 = launchGame

	public ActionTask(int action, int first, int second, int next) {
		this.actionId = action;
		this.firstArg = first;
		this.secondArg = second;
		this.nextAction = next;
	}

	public final void run() {
		try {
			Game.runAction(this.actionId, this.firstArg, this.secondArg);
		} catch (Throwable throwable) {
		} finally {
			switch (nextAction) {
				case 1:
					Engine.launchGame();
					break;
				case 0:
					Engine.endSession();

			}
		}
	}
}
