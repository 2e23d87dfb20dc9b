/*
 * Device stand-in: the TV's part that Robolectric's shadows leave out. It fills the device with the
 * apps of stubs/device.txt, allows installs, registers the data and cache storage figures from
 * this machine's disk, makes a package the Home app, and lets the app's worker threads and the
 * main thread run until the app waits on nothing.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public final class Device {
    private static final int BLOCK = 4096;

    public static void setUp() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        DeviceInstaller.commitStatus = PackageInstaller.STATUS_SUCCESS;
        File disk = new File(".");
        setStorage(disk.getTotalSpace(), disk.getUsableSpace());
        shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(true);
        for (String line : Files.readAllLines(new File("stubs/device.txt").toPath())) {
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\|");
            install(f[0], Long.parseLong(f[1]), f[2], f[3]);
        }
    }

    public static void setStorage(long total, long available) {
        Context context = RuntimeEnvironment.getApplication();
        for (File dir : new File[] {Environment.getDataDirectory(), context.getCacheDir()})
            ShadowStatFs.registerStats(dir, (int) (total / BLOCK), (int) (available / BLOCK), (int) (available / BLOCK));
    }

    public static void install(String packageName, long versionCode, String versionName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = versionName;
        info.setLongVersionCode(versionCode);
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    public static void makeHome(String packageName) {
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = packageName;
        home.activityInfo.name = packageName + ".Home";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
    }

    /** Waits for the app's worker threads and runs what they posted, until nothing is left. */
    public static void settle() throws InterruptedException {
        do {
            for (Thread thread : Thread.getAllStackTraces().keySet())
                if (thread.getName().startsWith("updates-")) thread.join(30000);
            shadowOf(Looper.getMainLooper()).idle();
        } while (busy());
    }

    private static boolean busy() {
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().startsWith("updates-") && thread.isAlive()) return true;
        return !shadowOf(Looper.getMainLooper()).isIdle();
    }
}
