package almefen;

import D4.m_2;

import E4.E_2;

import R4.l_2;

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

    /**
     * Without a balance, diamond and diamondDebt are sent as null while code and message still go
     * through.
     */
    public static final void postResult(MethodChannel.Result result, int code, String message, WalletBalance balance) {
        result.success(E_2.h(m_2.a("code", Integer.valueOf(code)), m_2.a("message", message), m_2.a("diamond", balance != null ? Long.valueOf(balance.getDiamond()) : null), m_2.a("diamondDebt", balance != null ? Long.valueOf(balance.getDiamondDebt()) : null)));
    }

    @Override // com.zb.live.sdk.WalletBalanceCallback
    public void onResult(final int code, final String message, final WalletBalance balance) {
        l_2.f(message, "message");
        // The SDK may call back on any thread; the reply is posted to the main handler because
        // Flutter channel replies belong on the platform thread.
        LiveSdkPlugin.getMainHandler().post(() -> postResult(result, code, message, balance));
    }
}
