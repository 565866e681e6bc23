/*
 * Builds Handlers bound to a looper, optionally asynchronous, and holds one poster that wraps an
 * async handler on the main looper. The poster is created once, when the object is first used, and
 * stays null if that creation throws anywhere.
 */
package app.mainthread

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import java.lang.reflect.Constructor

object MainThreadHandler {

    @Volatile
    private var choreographer: Choreographer? = null

    @JvmField
    val poster: MainThreadPoster? = try {
        HandlerPoster(createHandler(Looper.getMainLooper(), true))
    } catch (e: Throwable) {
        null
    }

    // Async handlers come from Handler.createAsync on API 28+ and from the hidden
    // (Looper, Callback, boolean) constructor on older releases.
    @JvmStatic
    fun createHandler(looper: Looper, async: Boolean): Handler {
        if (async) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return Handler::class.java
                    .getDeclaredMethod("createAsync", Looper::class.java)
                    .invoke(null, looper) as Handler
            }
            val constructor: Constructor<Handler> = try {
                Handler::class.java.getDeclaredConstructor(
                    Looper::class.java,
                    Handler.Callback::class.java,
                    Boolean::class.javaPrimitiveType
                )
            } catch (e: NoSuchMethodException) {
                // Without the hidden constructor, this falls back to an ordinary synchronous
                // handler instead of failing.
                return Handler(looper)
            }
            // The null is the callback, and true marks the handler's messages as asynchronous.
            return constructor.newInstance(looper, null, true)
        }
        return Handler(looper)
    }
}
