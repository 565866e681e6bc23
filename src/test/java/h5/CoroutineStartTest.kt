package h5

import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import org.junit.Assert.assertEquals
import org.junit.Test

class CoroutineStartTest {
    @Suppress("UNCHECKED_CAST")
    private fun block(f: suspend String.() -> String) = f as Function2<String, Continuation<String>, Any?>

    @Test
    fun blocksRunToTheirCompletionAndFailuresReachIt() {
        val results = mutableListOf<Result<String>>()
        val completion = Continuation<String>(EmptyCoroutineContext) { results += it }
        a_2.c(block { "$this!" }, "hi", completion)
        b_2.a(block { "$this?" }, "hi", completion)
        val boom = IllegalStateException("boom")
        a_2.c(block { throw boom }, "hi", completion)
        b_2.a(block { throw boom }, "hi", completion)
        assertEquals(listOf(Result.success("hi!"), Result.success("hi?"), Result.failure(boom), Result.failure(boom)), results)
    }
}
