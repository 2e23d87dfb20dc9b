/*
 * Wraps the one call that asks an install session not to require user confirmation; InstallTask
 * invokes it only after checking that SDK_INT is at least 31.
 */
package app.updater;

import android.content.pm.PackageInstaller;

/**
 * Calls {@link PackageInstaller.SessionParams#setRequireUserAction(int)},
 * which exists from API 31; the caller checks the API level first.
 */
public abstract class InstallSessionHelper {
    public static void disableUserAction(PackageInstaller.SessionParams params) {
        params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
    }
}
