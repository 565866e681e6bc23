package com.zb.live.sdk

/** Answers LiveSDK.getWalletBalance once, on the main thread; balance is null on failure. */
interface WalletBalanceCallback {
    fun onResult(code: Int, message: String, balance: WalletBalance?)
}
