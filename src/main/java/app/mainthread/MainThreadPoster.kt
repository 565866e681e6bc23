package app.mainthread

/** Posts work to the main thread; MainThreadHandler.poster holds the one in use. */
interface MainThreadPoster
