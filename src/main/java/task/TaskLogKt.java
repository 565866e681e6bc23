/*
 * Builds log text for tasks: log writes the queue name, a padded message and the task name at FINE
 * level to the TaskRunner logger, logTask forwards to log, and formatDuration renders nanosecond
 * durations.
 */
package task;

import kotlin.jvm.internal.Intrinsics;
import okhttp3.internal.concurrent.TaskQueue;
import okhttp3.internal.concurrent.TaskRunner;

import java.util.Arrays;
import java.util.logging.Logger;

public final class TaskLogKt {

    public
    static void logTask(Task task, TaskQueue queue, String name) {
        log(task, queue, name);
    }

    // Rounds a nanosecond duration to s, ms or µs and right-aligns it in six characters.
    public
    static String formatDuration(long duration) {
        String format;
        // Negative values subtract half a unit before dividing because Java division truncates
        // toward zero; -1,500 ns gives -2,000 / 1,000 = -2 µs.
        if (duration <= -999500000) {
            format = ((duration - 500000000) / 1000000000) + " s ";
        } else if (duration <= -999500) {
            format = ((duration - 500000) / 1000000) + " ms";
        } else if (duration <= 0) {
            format = ((duration - 500) / 1000) + " \u00b5s";
        } else if (duration < 999500) {
            format = ((duration + 500) / 1000) + " \u00b5s";
        } else if (duration < 999500000) {
            format = ((duration + 500000) / 1000000) + " ms";
        } else {
            format = ((duration + 500000000) / 1000000000) + " s ";
        }
        // Every unit suffix is three characters, " s " included, so padding to six keeps columns
        // aligned; longer text is not cut.
        String format2 = String.format("%6s", Arrays.copyOf(new Object[]{format}, 1));
        Intrinsics.checkNotNullExpressionValue(format2, "format(format, *args)");
        return format2;
    }

    public
    static void log(Task task, TaskQueue queue, String msg) {
        Logger logger = TaskRunner.Companion.getLogger();
        StringBuilder sb = new StringBuilder();
        sb.append(queue.getName$okhttp());
        sb.append(" ");
        // Pads the message to 22 characters so the task names line up in the log.
        String format = String.format("%-22s", Arrays.copyOf(new Object[]{msg}, 1));
        Intrinsics.checkNotNullExpressionValue(format, "format(format, *args)");
        sb.append(format);
        sb.append(": ");
        sb.append(task.getName());
        logger.fine(sb.toString());
    }

}
