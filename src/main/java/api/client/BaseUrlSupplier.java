/*
 * Wraps a fixed base URL string as a no-argument function, so ApiClient's string constructors
 * reuse the provider path.
 */
package api.client;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class BaseUrlSupplier extends Lambda<String> implements Function0<String> {
    public final String baseUrl;

    public BaseUrlSupplier(String baseUrl) {
        super(0);
        this.baseUrl = baseUrl;
    }

    @Override
    public String invoke() {
        return this.baseUrl;
    }
}
