package sdk.runtime

import app.im.ImManager

/** A credential step run on the manager while its room lease still holds. */
interface CredentialCommit {
    fun canReconnect(): Boolean

    fun commit(manager: ImManager)
}
