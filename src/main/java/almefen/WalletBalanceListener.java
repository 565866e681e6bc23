/*
 * Relays the outcome of one getWalletBalance request to Flutter. LiveSdkPlugin creates a listener
 * holding that request's Result, onResult posts to LiveSdkPlugin's main-thread handler, and
 * postResult replies there with a map of code, message, diamond and diamondDebt.
 */
package almefen;

import kotlin.TuplesKt;

import kotlin.collections.MapsKt;

import kotlin.jvm.internal.Intrinsics;

import com.zb.live.sdk.WalletBalance;
import com.zb.live.sdk.WalletBalanceCallback;

import io.flutter.plugin.common.MethodChannel;

/**
 * Hands the wallet balance back to Flutter on the main thread.
 */
public final class WalletBalanceListener implements WalletBalanceCallback {

    public final MethodChannel.Result result;

    public WalletBalanceListener(MethodChannel.Result result) {
        this.result = result;
    }

    public static final void postResult(MethodChannel.Result result, int code, String message, WalletBalance balance) {
        // Without a balance object both wallet fields are null in the map, leaving only code and
        // message filled.
        result.success(MapsKt.mapOf(TuplesKt.to("code", Integer.valueOf(code)), TuplesKt.to("message", message), TuplesKt.to("diamond", balance != null ? Long.valueOf(balance.getDiamond()) : null), TuplesKt.to("diamondDebt", balance != null ? Long.valueOf(balance.getDiamondDebt()) : null)));
    }

    @Override // com.zb.live.sdk.WalletBalanceCallback
    public void onResult(final int code, final String message, final WalletBalance balance) {
        // A null message throws here, before anything is posted.
        Intrinsics.checkNotNullParameter(message, "message");
        LiveSdkPlugin.getMainHandler().post(() -> postResult(result, code, message, balance));
    }
}
