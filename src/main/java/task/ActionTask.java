/*
 * Task that invokes a supplied no-argument callback on each run call and always returns -1,
 * whatever recurring flag it was given.
 */
package task;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ActionTask extends Task {

    public final Function0<Unit> action;

    public
    ActionTask(String name, boolean recurring, Function0<Unit> action) {
        super(name, recurring);
        this.action = action;
    }

    @Override
    public
    long run() {
        action.invoke();
        return -1L;
    }
}
