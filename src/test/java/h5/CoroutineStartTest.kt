/*
 * Checks that startCoroutineCancellable and startCoroutineUndispatched both run a suspend block
 * with a receiver to its end and hand its value or thrown exception to the completion, in call
 * order.
 */
package h5

import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import org.junit.Assert.assertEquals
import org.junit.Test

class CoroutineStartTest {
    /**
     * At runtime a suspend lambda with a receiver is a function of the receiver and a
     * continuation, so the cast lets it go where that raw Function2 is expected.
     */
    @Suppress("UNCHECKED_CAST")
    private fun block(f: suspend String.() -> String) = f as Function2<String, Continuation<String>, Any?>

    @Test
    fun blocksRunToTheirCompletionAndFailuresReachIt() {
        val results = mutableListOf<Result<String>>()
        val completion = Continuation<String>(EmptyCoroutineContext) { results += it }
        CancellableKt.startCoroutineCancellable(block { "$this!" }, "hi", completion)
        UndispatchedKt.startCoroutineUndispatched(block { "$this?" }, "hi", completion)
        val boom = IllegalStateException("boom")
        CancellableKt.startCoroutineCancellable(block { throw boom }, "hi", completion)
        UndispatchedKt.startCoroutineUndispatched(block { throw boom }, "hi", completion)
        assertEquals(listOf(Result.success("hi!"), Result.success("hi?"), Result.failure(boom), Result.failure(boom)), results)
    }
}
