/*
 * Runs once per request: counts the granted permissions and answers true at once when enough are
 * held. Otherwise it parks the callback on the activity for the permission result to answer.
 */
package components

import android.content.pm.PackageManager
import com.garvora.shell.MainActivity

/**
 * Asks for runtime permissions. Already granted (all of them, or any one when anyGranted is set)
 * answers at once; otherwise the callback waits under a new request code for
 * onRequestPermissionsResult, and the permissions are remembered as asked.
 */
class PermissionRequestTask(
    val perms: Array<String>,
    val callback: (Boolean) -> Any?,
    val activity: MainActivity,
    val anyGranted: Boolean
) : Runnable {
    override fun run() {
        val granted = perms.count { activity.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
        // With three permissions and one granted, anyGranted answers true now, while the
        // all-of-them mode goes on to ask.
        if (if (anyGranted) granted > 0 else granted == perms.size) {
            callback(true)
            return
        }
        // The post-increment gives each request its own code, so answers to overlapping requests
        // reach the right callback and flag.
        val code = activity.nextPermissionCode++
        activity.permissionCallbacks[code] = { callback(it) }
        activity.permissionRequestFlags[code] = anyGranted
        activity.askedPermissions.addAll(perms)
        activity.requestPermissions(perms, code)
    }
}
