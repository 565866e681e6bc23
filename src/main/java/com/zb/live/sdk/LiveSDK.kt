/*
 * Entry point for host apps. initialize installs a runtime for a config; then open, openBottomTabs
 * and openRecharge start the container activity, or createFragment returns an embeddable fragment.
 * Every launch path first checks the initialized flag and refuses while SdkRuntime reports an
 * attached activity, so only one container runs at a time. getWalletBalance fetches on the IO
 * dispatcher and reports a code, message and balance on the main thread, where 0 means success.
 */
package com.zb.live.sdk

import android.app.Activity
import android.content.Context
import androidx.fragment.app.Fragment
import api.client.ApiException
import java.security.KeyManagementException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logging.LiveLogger
import page.LivePage
import runtime.EntryStyle
import sdk.runtime.SdkRuntime

/**
 * 外部接入入口（initialize → open / createFragment）。
 */
object LiveSDK {

    private const val TAG = "LiveSDK"

    /**
     * Set only after SdkRuntime.initialize returns, and read from any thread by the open and
     * fragment paths.
     */
    @Volatile
    private var initialized = false

    /**
     * Compared by equality with the next config to decide whether initialize can skip rebuilding
     * the runtime.
     */
    @Volatile
    private var installedConfig: LiveConfig? = null

    @JvmStatic
    fun isInitialized(): Boolean = initialized

    @JvmStatic
    fun isAuthReady(): Boolean = true

    /**
     * Upload availability simply mirrors initialization, and the S3 and R2 queries below defer to
     * it.
     */
    @JvmStatic
    fun isFileUploadAvailable(): Boolean = initialized

    @JvmStatic
    fun isS3Configured(): Boolean = isFileUploadAvailable()

    @JvmStatic
    fun isR2Configured(): Boolean = isFileUploadAvailable()

    @JvmStatic
    @JvmOverloads
    fun open(activity: Activity, theme: LiveTheme? = null) {
        launch(activity, LivePage.HOME, theme, EntryStyle.HEADER_ENTRIES)
    }

    @JvmStatic
    @JvmOverloads
    fun openBottomTabs(activity: Activity, theme: LiveTheme? = null) {
        launch(activity, LivePage.HOME, theme, EntryStyle.BOTTOM_TABS)
    }

    @JvmStatic
    fun openRecharge(activity: Activity, theme: LiveTheme) {
        launch(activity, LivePage.RECHARGE, theme, EntryStyle.HEADER_ENTRIES)
    }

    @JvmStatic
    fun close() {
        SdkRuntime.finishHostActivity()
    }

    @JvmStatic
    fun setContainerCallback(callback: LiveContainerCallback?) {
        SdkRuntime.setLiveContainerCallback(callback)
    }

    @JvmStatic
    @JvmOverloads
    @Throws(
        KeyManagementException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
    )
    fun initialize(
        context: Context,
        config: LiveConfig,
        theme: LiveTheme = LiveTheme.LIGHT,
        onReady: ((Boolean, String?) -> Unit)? = null,
    ) {
        require(!config.appId.isBlank()) { "LiveConfig.appId is required" }
        require(!config.hostUid.isBlank()) { "LiveConfig.hostUid is required" }
        // An equal config (compared with ==) passed again keeps the runtime and only swaps the
        // theme; any differing field triggers a full reinstall.
        val reuseRuntime = initialized && installedConfig == config
        if (reuseRuntime) {
            SdkRuntime.liveTheme = theme
            notifyRuntimeReady(onReady)
            LiveLogger.infoTagged(TAG, "initialize reused existing runtime")
            return
        }
        // The application context is passed, so the runtime does not hold on to the caller's
        // activity.
        SdkRuntime.initialize(context.applicationContext, config, theme)
        // Both fields are set only after SdkRuntime.initialize returns, so if it throws,
        // initialized and installedConfig keep their previous values.
        installedConfig = config
        initialized = true
        notifyRuntimeReady(onReady)
    }

    @JvmStatic
    @JvmOverloads
    fun createFragment(theme: LiveTheme? = null): Fragment {
        check(initialized) { "Call LiveSDK.initialize() before createFragment()" }
        // This check rejects the call before any fragment is built; the check around
        // tryAcquireOwner rejects it if ownership is still held when acquiring.
        check(!SdkRuntime.hasAttachedActivity()) {
            "Live container already active; call LiveSDK.close() or destroy the embed first"
        }
        // A null theme falls back to the runtime's current theme, for example the one passed to
        // the latest initialize.
        val effectiveTheme = theme ?: SdkRuntime.liveTheme
        val fragment = LiveContainerFragment.newInstance(effectiveTheme, embedded = false)
        check(SdkRuntime.tryAcquireOwner(fragment)) {
            "Live container already active; call LiveSDK.close() or destroy the embed first"
        }
        return fragment
    }

    @JvmStatic
    fun handleBack(): Boolean {
        // Before initialize, back is never consumed, so the host handles it itself.
        if (!initialized) return false
        return SdkRuntime.handleBack()
    }

    @JvmStatic
    fun getWalletBalance(callback: WalletBalanceCallback) {
        check(initialized) { "Call LiveSDK.initialize() before getWalletBalance()" }
        SdkRuntime.ioScope.launch(kotlinx.coroutines.Dispatchers.IO) {
            val payload = try {
                val balance = SdkRuntime.authService.fetchWalletBalance()
                BalanceCallbackResult(code = 0, message = "ok", balance = balance)
            } catch (e: ApiException) {
                BalanceCallbackResult(code = e.code, message = e.message, balance = null)
            } catch (t: Throwable) {
                LiveLogger.error(TAG, "getWalletBalance failed", t)
                BalanceCallbackResult(
                    code = -1,
                    message = t.message ?: "get wallet balance failed",
                    balance = null,
                )
            }
            withContext(kotlinx.coroutines.Dispatchers.Main) {
                callback.onResult(payload.code, payload.message, payload.balance)
            }
        }
    }

    private fun launch(
        activity: Activity,
        page: LivePage,
        theme: LiveTheme?,
        entryStyle: EntryStyle,
    ) {
        check(initialized) { "Call LiveSDK.initialize() before open()" }
        // Unlike createFragment, a second open while a container is attached is logged and dropped
        // instead of throwing.
        if (SdkRuntime.hasAttachedActivity()) {
            LiveLogger.warn(TAG, "open ignored: container already active")
            return
        }
        activity.startActivity(
            LiveContainerActivity.newIntent(
                context = activity,
                theme = theme,
                openPage = page,
                entryStyle = entryStyle,
            ),
        )
    }

    private fun notifyRuntimeReady(onReady: ((Boolean, String?) -> Unit)?) {
        onReady?.invoke(true, null)
    }

    data class BalanceCallbackResult(
        val code: Int,
        val message: String,
        val balance: WalletBalance?,
    )
}
