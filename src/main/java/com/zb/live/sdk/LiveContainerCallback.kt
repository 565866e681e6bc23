package com.zb.live.sdk

/** Set by the host through LiveSDK.setContainerCallback. */
interface LiveContainerCallback
