package h5;

import D4.i_2;
import D4.j_2;
import D4.q_2;

import H4.d_2;

import Q4.p_2;

public final class a_2 {

    /**
     * A failure while starting is delivered to receiver and then rethrown.
     */
    public static final void b(d_2<? super q_2> continuation, d_2<?> receiver) {
        try {
            d_2 it = I4.b_2.c(continuation);
            i_2.a_2 companion = i_2.b;
            g5.i_2.b(it, i_2.b(q_2.a));
        } catch (Throwable e) {
            a(receiver, e);
        }
    }

    /**
     * A failure while creating or starting the block is sent to completion and then rethrown.
     */
    public static final <R, T> void c(p_2<? super R, ? super d_2<? super T>, ? extends Object> block, R receiver, d_2<? super T> completion) {
        try {
            d_2 it = I4.b_2.c(I4.b_2.a(block, receiver, completion));
            i_2.a_2 companion = i_2.b;
            g5.i_2.b(it, i_2.b(q_2.a));
        } catch (Throwable e) {
            a(completion, e);
        }
    }

    // Resumes the continuation with the failure, then rethrows it.
    public static final void a(d_2<?> continuation, Throwable throwable) {
        i_2.a_2 companion = i_2.b;
        continuation.resumeWith(i_2.b(j_2.a(throwable)));
        // sneakyThrow rethrows checked throwables without declaring them. Its return type exists
        // only so the call can be written after throw.
        throw sneakyThrow(throwable);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
