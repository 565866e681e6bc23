/*
 * Abstract base for named units of work: subclasses supply run, and each task carries a recurring
 * flag, a scheduled time and at most one owning TaskQueue.
 */
package task;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import okhttp3.internal.concurrent.TaskQueue;

public abstract class Task {

    public final boolean recurring;

    public final String name;

    public long scheduledTime;

    public TaskQueue queue;

    public
    Task(String name, boolean recurring) {
        Intrinsics.checkNotNullParameter(name, "name");
        this.recurring = recurring;
        this.name = name;
        // -1 is the starting value until setScheduledTime assigns a time.
        this.scheduledTime = -1L;
    }

    public
    void setScheduledTime(long time) {
        this.scheduledTime = time;
    }

    /**
     * Each subclass decides the returned long; ActionTask returns -1.
     */
    public abstract
    long run();

    public
    boolean getRecurring() {
        return this.recurring;
    }

    public
    String getName() {
        return this.name;
    }

    public
    long getScheduledTime() {
        return this.scheduledTime;
    }

    public
    TaskQueue getQueue() {
        return this.queue;
    }

    public
    void setQueue(TaskQueue queue) {

        Intrinsics.checkNotNullParameter(queue, "queue");

        // Assigning the same queue again does nothing; once a task has a queue, any different
        // queue throws, so a task belongs to one queue.
        if (this.queue == queue) {
            return;
        }
        if (this.queue != null) {
            throw new IllegalStateException("task is in multiple queues");
        }
        this.queue = queue;
    }

    @Override
    public
    String toString() {
        return this.name;
    }

    public Task(String name, boolean recurring, int mask, DefaultConstructorMarker defaultMarker) {
        // Bit 2 of mask forces recurring to true; name is always required.
        this(name, (mask & 2) != 0 ? true : recurring);
    }
}
