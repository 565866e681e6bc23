/*
 * Hosts one LiveContainerFragment full screen, built from the intent newIntent makes, and routes
 * back presses through LiveSDK first.
 */
package com.zb.live.sdk

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import page.LivePage
import runtime.EntryStyle
import sdk.runtime.SdkRuntime

/** The screen LiveSDK.open starts: it hosts a LiveContainerFragment for the page, entry style and theme it is given. */
class LiveContainerActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On recreation the fragment manager restores the fragment itself, so one is added only on
        // first creation.
        if (savedInstanceState == null) {
            // Without a theme the one given to LiveSDK.initialize applies, as in createFragment.
            val theme = intent.getStringExtra(EXTRA_THEME)?.let { LiveTheme.valueOf(it) } ?: SdkRuntime.liveTheme
            val fragment = LiveContainerFragment.newInstance(theme, embedded = false)
            // Copying every extra into the fragment's arguments is how the page and entry style
            // reach it.
            fragment.requireArguments().putAll(intent.extras)
            supportFragmentManager.beginTransaction().replace(android.R.id.content, fragment).commit()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // The default back behavior runs only when LiveSDK.handleBack returns false.
        if (!LiveSDK.handleBack()) super.onBackPressed()
    }

    companion object {
        const val EXTRA_THEME = "com.zb.live.sdk.extra.THEME"
        const val EXTRA_PAGE = "com.zb.live.sdk.extra.PAGE"
        const val EXTRA_ENTRY_STYLE = "com.zb.live.sdk.extra.ENTRY_STYLE"

        /**
         * A null theme leaves the theme extra unset, so onCreate falls back to
         * SdkRuntime.liveTheme.
         */
        @JvmStatic
        fun newIntent(context: Context, theme: LiveTheme?, openPage: LivePage, entryStyle: EntryStyle): Intent =
            Intent(context, LiveContainerActivity::class.java)
                .putExtra(EXTRA_THEME, theme?.name)
                .putExtra(EXTRA_PAGE, openPage.name)
                .putExtra(EXTRA_ENTRY_STYLE, entryStyle.name)
    }
}
