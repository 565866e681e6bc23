/*
 * Reports whether a network's capabilities include both internet access and validation; both
 * methods give the same answer, and null yields false.
 */
package sdk.runtime;

import android.net.NetworkCapabilities;

public final class NetworkCapabilityChecks {
    public static final boolean hasRequiredCapabilities(NetworkCapabilities capabilities) {
        return meetsCapabilities(capabilities);
    }

    public static final boolean meetsCapabilities(NetworkCapabilities capabilities) {
        return capabilities != null
            && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }
}
