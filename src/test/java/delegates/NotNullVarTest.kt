/*
 * Checks that a delegated non-null property throws IllegalStateException, naming the property,
 * when read before any set, and returns the set value afterwards.
 */
package delegates

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class NotNullVarTest {
    @Test
    fun readBeforeSetThrowsThenTheSetValueIsReturned() {
        var name: String by NotNullDelegates.INSTANCE.notNullDelegate()
        val e = assertThrows(IllegalStateException::class.java) { name.length }
        assertEquals("Property name should be initialized before get.", e.message)
        name = "room"
        assertEquals("room", name)
    }
}
