/*
 * Checks the duration text used in task log lines, and that an ActionTask stays with one queue and
 * runs its action once.
 */
package task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import kotlin.Unit;

import okhttp3.internal.concurrent.TaskQueue;
import okhttp3.internal.concurrent.TaskRunner;

import org.junit.Test;

public class TaskTest {
    @Test
    public void durationsRoundToTheNearestUnitInSixColumns() {
        // Each value is six columns wide and rounded to the nearest unit: 1500 ns gives 2 µs,
        // 1234567 ns gives 1 ms, and 999500000 ns already rounds up to 1 s, padded with a trailing
        // space.
        assertEquals("  2 \u00b5s", TaskLogKt.formatDuration(1500));
        assertEquals(" -2 \u00b5s", TaskLogKt.formatDuration(-1500));
        assertEquals("  1 ms", TaskLogKt.formatDuration(1234567));
        assertEquals("  1 s ", TaskLogKt.formatDuration(999500000));
    }

    @Test
    public void aTaskStaysInItsFirstQueueAndRunsItsAction() {
        int[] runs = {0};
        ActionTask task = new ActionTask("ping", true, () -> {
            runs[0]++;
            return Unit.INSTANCE;
        });
        TaskQueue queue = new TaskQueue(TaskRunner.INSTANCE, "Q1");
        task.setQueue(queue);
        // Setting the same queue again is allowed; only a different queue throws.
        task.setQueue(queue);
        assertThrows(IllegalStateException.class, () -> task.setQueue(new TaskQueue(TaskRunner.INSTANCE, "Q2")));
        TaskLogKt.log(task, queue, "scheduled");
        // run returns -1, which OkHttp's TaskRunner takes to mean that the task is not scheduled
        // again.
        assertEquals(-1L, task.run());
        assertEquals(1, runs[0]);
    }
}
