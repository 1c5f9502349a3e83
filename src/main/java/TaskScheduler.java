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
		timer.schedule(new ReloadTask(), 0L);
	}

	public static void scheduleReset()
	{
		timer.schedule(new ResetTask(), 0L);
	}

	public static void scheduleRender(int column, int row, int mode)
	{
		timer.schedule(new CallbackTask(mode, column, row), 0L);
	}

	public static void scheduleAction(int next, int progress, int score, int level)
	{
		// Argument order is rearranged: the follow-up goes last and progress becomes the action id.
		timer.schedule(new ActionTask(progress, score, level, next), 0L);
	}

	/**
	 * The ad hook with follow-up 1, so the level starts once it returns.
	 */
	public static void scheduleLevelStart(int progress, int score, int level)
	{
		scheduleAction(1, progress, score, level);
	}
}
