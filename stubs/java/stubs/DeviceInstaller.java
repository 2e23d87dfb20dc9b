/*
 * Device stand-in: the package installer of the TV, which Robolectric's shadow leaves out. A
 * session's commit installs what the session wrote (package, version and label read from its base
 * APK) and an uninstall removes the package (a system app stays); each reports its status to the
 * app's receiver, later on the main thread, as the system does.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@Implements(PackageInstaller.class)
public class DeviceInstaller extends ShadowPackageInstaller {
    /** What the next commit reports; the host plays a failed install by setting it. */
    public static int commitStatus = PackageInstaller.STATUS_SUCCESS;

    @Implementation
    protected void uninstall(String packageName, IntentSender statusReceiver) {
        super.uninstall(packageName, statusReceiver);
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        int status = PackageInstaller.STATUS_FAILURE;
        try {
            // A system app can't be uninstalled.
            if ((pm.getApplicationInfo(packageName, 0).flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                status = PackageInstaller.STATUS_FAILURE_BLOCKED;
            } else {
                shadowOf(pm).removePackage(packageName);
                status = PackageInstaller.STATUS_SUCCESS;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Not installed: nothing to remove.
        }
        report(statusReceiver, status, packageName);
    }

    static void report(IntentSender receiver, int status, String packageName) {
        Context context = RuntimeEnvironment.getApplication();
        Intent result = new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, packageName);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION)
            result.putExtra(Intent.EXTRA_INTENT, new Intent("android.content.pm.action.CONFIRM_INSTALL"));
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                receiver.sendIntent(context, 0, result, null, null);
            } catch (IntentSender.SendIntentException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** One install session: keeps each written APK in a file until the commit. */
    @Implements(PackageInstaller.Session.class)
    public static class Session extends ShadowSession {
        private final List<File> written = new ArrayList<>();

        @Implementation
        protected OutputStream openWrite(String name, long offsetBytes, long lengthBytes) throws IOException {
            File file = File.createTempFile("session-", "-" + name);
            file.deleteOnExit();
            written.add(file);
            return new FileOutputStream(file);
        }

        @Implementation
        protected void fsync(OutputStream out) throws IOException {
            out.flush();
        }

        @Implementation
        protected void commit(IntentSender statusReceiver) {
            PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
            PackageInfo base = null;
            for (File file : written) {
                if (base == null) base = pm.getPackageArchiveInfo(file.getPath(), 0);
                file.delete();
            }
            int status = commitStatus;
            if (base == null) status = PackageInstaller.STATUS_FAILURE_INVALID;
            else if (status == PackageInstaller.STATUS_SUCCESS) shadowOf(pm).installPackage(base);
            report(statusReceiver, status, base == null ? null : base.packageName);
        }

        @Implementation
        protected void close() {
        }
    }
}
