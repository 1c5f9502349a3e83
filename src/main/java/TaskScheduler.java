import java.util.Timer;

/**
 * All tasks share one Timer thread, so they run one at a time in the order they were scheduled,
 * with no delay.
 */
public abstract class TaskScheduler
{
	public static Timer timer = new Timer();

	public static void scheduleReload()
	{
		ReloadTask reloadTask = new ReloadTask();
		TaskScheduler.timer.schedule(reloadTask, 0L);
	}

	public static void scheduleReset()
	{
		ResetTask resetTask = new ResetTask();
		TaskScheduler.timer.schedule(resetTask, 0L);
	}

	public static void scheduleRender(int i, int j, int k)
	{
		CallbackTask callbackTask = new CallbackTask(k, i, j);
		TaskScheduler.timer.schedule(callbackTask, 0L);
	}

	public static void scheduleAction(int i, int j, int k, int l)
	{
		// Argument order is rearranged: i becomes the follow-up and j the action id.
		ActionTask actionTask = new ActionTask(j, k, l, i);
		TaskScheduler.timer.schedule(actionTask, 0L);
	}

	/**
	 * The ad hook with follow-up 1, so the level starts once it returns.
	 */
	public static void scheduleLevelStart(int i, int j, int k)
	{
		scheduleAction(1, i, j, k);
	}
}
