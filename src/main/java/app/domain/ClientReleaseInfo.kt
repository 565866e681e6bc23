package app.domain

/** The latest published H5 package: its version, download URL and the zip's SHA-256 (hex). */
data class ClientReleaseInfo(
    val version: String,
    val versionCode: Long,
    val downloadUrl: String,
    val sha256: String,
    val minSupportedVersionCode: Long,
)
