/*
 * Top-level array of four Android system package names, fixed at compile time.
 */
package dralalio.launcher.util

val excludedPackages: Array<String> = arrayOf(
        "com.android.systemui",
        "com.android.gallery3d",
        "com.android.mediacenter",
        "com.android.settings",
        )
