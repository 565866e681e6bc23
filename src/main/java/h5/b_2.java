package h5;

import D4.i_2;
import D4.j_2;

import H4.d_2;
import H4.g_2;

import I4.c_2;

import J4.h_2;

import Q4.p_2;

import R4.C_2;

import b5.F0_2;

import g5.K_2;
import g5.z_2;

public final class b_2 {

    public static final <T, R> Object b(z_2<? super T> coroutine, R result, p_2<? super R, ? super d_2<? super T>, ? extends Object> block) {
        Object value;
        Object probe;
        try {
            // A thrown exception is wrapped in b5.C_2 instead of escaping. This way it passes
            // through x0 like any other result.
            if (!(block instanceof J4.a_2)) {
                probe = I4.b_2.d(block, result, coroutine);
            } else {
                probe = ((p_2) C_2.c(block, 2)).invoke(result, coroutine);
            }
        } catch (Throwable t) {
            probe = new b5.C_2(t, false, 2, null);
        }
        if (probe == c_2.e()) {
            value = c_2.e();
        } else {
            Object resumeResult = coroutine.x0(probe);
            // F0_2.b is reported as suspension. A b5.C_2 result rethrows its field a.
            if (resumeResult == F0_2.b) {
                value = c_2.e();
            } else if (resumeResult instanceof b5.C_2) {
                throw sneakyThrow(((b5.C_2) resumeResult).a);
            } else {
                value = F0_2.h(resumeResult);
            }
        }
        return value;
    }

    /**
     * Failures are delivered to the completion rather than thrown to the caller.
     */
    public static final <R, T> void a(p_2<? super R, ? super d_2<? super T>, ? extends Object> block, R result, d_2<? super T> completion) {
        d_2<? super T> completionProbe = h_2.a(completion);

        Object value;
        try {
            g_2 context = completionProbe.getContext();
            // The context value is set before the block runs and restored in finally, even when
            // the block throws.
            Object oldValue = K_2.i(context, null);
            try {
                h_2.b(completionProbe);
                if (!(block instanceof J4.a_2)) {
                    value = I4.b_2.d(block, result, completionProbe);
                } else {
                    value = ((p_2) C_2.c(block, 2)).invoke(result, completionProbe);
                }
            } finally {
                K_2.f(context, oldValue);
            }
        } catch (Throwable throwable) {
            i_2.a_2 companion = i_2.b;
            completionProbe.resumeWith(i_2.b(j_2.a(throwable)));
            return;
        }

        // A suspended block resumes the completion later by itself.
        if (value != c_2.e()) {
            completionProbe.resumeWith(i_2.b(value));
        }
    }

    /**
     * Rethrows a checked throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
