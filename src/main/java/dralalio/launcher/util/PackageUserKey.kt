/*
 * Keys an app by package name and numeric user id. The hand-written equals and hashCode compare
 * the same two fields a data class would, and toString labels it PackageUser.
 */
package dralalio.launcher.util

data class PackageUserKey(val packageName: String, val userId: Long) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PackageUserKey) return false

        if (packageName != other.packageName) return false
        if (userId != other.userId) return false

        return true
    }

    override fun hashCode(): Int {
        var result = packageName.hashCode()
        result = 31 * result + userId.hashCode()
        return result
    }

    override fun toString(): String {
        return "PackageUser(packageName='$packageName', userHandle=$userId)"
    }

}
