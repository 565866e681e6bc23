package app.mainthread

import android.os.Handler

/** A MainThreadPoster over a main-looper Handler. */
class HandlerPoster(private val handler: Handler) : MainThreadPoster
