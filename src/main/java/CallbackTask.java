/*
 * Timer task that passes its stored mode, column and row to a Game handler picked by the mode's
 * parity, then calls Engine.onTaskFinished.
 */
import java.util.TimerTask;

public final class CallbackTask extends TimerTask {
    private final int mode;
    private final int column;
    private final int row;

    public CallbackTask(int mode, int column, int row) {
        this.mode = mode;
        this.column = column;
        this.row = row;
    }

    public final void run() {
        try {
            if (this.mode % 2 != 0) {
                Game.handleOddMode(this.column, row, this.mode);
            } else {
                Game.handleEvenMode(this.column, row, this.mode);
            }
        } catch (Throwable throwable) {
        }
        // Reached even when the handler throws, because the catch above ignores every Throwable.
        Engine.onTaskFinished();
    }

}
