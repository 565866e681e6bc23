/*
 * Immutable value with three results: whether the operation succeeded, a logout code, and whether
 * the user is still logged in. Equality compares all three fields and the hash combines them in
 * declaration order, so outcomes with equal values compare and hash alike. toString lists all
 * three.
 */
package app.im;

public final class ReplacementLogoutOutcome {
    public final boolean success;
    public final int logoutCode;
    public final boolean stillLoggedIn;

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ReplacementLogoutOutcome)) {
            return false;
        }
        ReplacementLogoutOutcome replacementLogoutOutcome = (ReplacementLogoutOutcome) obj;
        if (this.success != replacementLogoutOutcome.success) {
            return false;
        }
        if (this.logoutCode != replacementLogoutOutcome.logoutCode) {
            return false;
        }
        if (this.stillLoggedIn != replacementLogoutOutcome.stillLoggedIn) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Standard 31-multiplier combination, where Boolean.hashCode gives 1231 for true and 1237
        // for false. For example, (true, 0, false) gives (1231*31 + 0)*31 + 1237 = 1184228.
        return (((Boolean.hashCode(this.success) * 31) + Integer.hashCode(this.logoutCode)) * 31) + Boolean.hashCode(this.stillLoggedIn);
    }

    @Override
    public String toString() {
        return "ReplacementLogoutOutcome(success=" + this.success + ", logoutCode=" + this.logoutCode + ", stillLoggedIn=" + this.stillLoggedIn + ")";
    }

    public ReplacementLogoutOutcome(boolean success, int logoutCode, boolean stillLoggedIn) {
        this.success = success;
        this.logoutCode = logoutCode;
        this.stillLoggedIn = stillLoggedIn;
    }

    public final boolean getStillLoggedIn() {
        return this.stillLoggedIn;
    }

    public final int getLogoutCode() {
        return this.logoutCode;
    }

    public final boolean getSuccess() {
        return this.success;
    }
}
