/*
 * Stateless helpers shared by the install and list code. Two of them pick the APK entries of a
 * downloaded archive, one formats byte counts, and one classifies an entry by comparing its stored
 * version with the manifest's.
 */
package app.updater;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

/** Helpers for archive entries, sizes and version checks. */
public abstract class UpdateUtils {

    /** Returns the top-level .apk entries of an archive, or an empty list if the
     *  archive is not a split bundle (i.e. it contains AndroidManifest.xml, so it
     *  is the app itself rather than an archive wrapping one). */
    public static ArrayList<String> findApkFiles(ArrayList<String> entryNames) {
        ArrayList<String> apks = new ArrayList<>();
        // An archive with a manifest at its root is the APK itself, so it yields no entries, and
        // InstallTask then writes the whole file as a single APK.
        if (entryNames.contains("AndroidManifest.xml")) return apks;
        Iterator<String> names = entryNames.iterator();
        while (names.hasNext()) {
            String name = names.next();
            // Only root-level names count: 'splits/base.apk' is skipped, while 'Base.APK' matches
            // because the suffix test ignores case.
            if (!name.contains("/") && name.toLowerCase(Locale.ROOT).endsWith(".apk")) {
                apks.add(name);
            }
        }
        return apks;
    }

    /** Chooses which APK to install, given the app's package name. Prefers the
     *  first of base.apk or <package>.apk, then falls back to any APK that isn't a
     *  config/split APK, then to the first APK, or null for an empty list. */
    public static String pickBaseApk(ArrayList<String> apkFiles, String packageName) {
        Iterator<String> it = apkFiles.iterator();
        while (it.hasNext()) {
            String name = it.next();
            // With packageName 'a.b', the list ['config.xx.apk','a.b.apk'] returns 'a.b.apk' from
            // this first pass.
            if (name.equals("base.apk") || name.equals(packageName.concat(".apk"))) return name;
        }
        it = apkFiles.iterator();
        while (it.hasNext()) {
            String name = it.next();
            if (!name.startsWith("config.") && !name.startsWith("split_")) return name;
        }
        // A list holding only split names, such as ['config.en.apk','split_x.apk'], reaches here
        // and returns 'config.en.apk'.
        return apkFiles.isEmpty() ? null : apkFiles.get(0);
    }

    /** Formats a byte size: one decimal and GB from 1 GiB up, otherwise whole MB. */
    public static String formatSize(long bytes) {
        // 1610612736 bytes gives '1.5 GB', with the decimal separator of the default locale, while
        // 524288000 bytes gives '500 MB'.
        if (bytes >= 1073741824L) {
            return String.format(Locale.getDefault(), "%.1f GB", bytes / 1073741824.0);
        }
        return Math.round(bytes / 1048576.0) + " MB";
    }

    // 2 = not installed, 1 = installed version older than the manifest's,
    // 3 = up to date.
    public static int classifyUpdate(AppInfo info, long installedVersion) {
        // A negative stored value is tested before the comparison. Equal versions count as up to
        // date: against a manifest version of 5, a stored 5 gives 3 and a stored 4 gives 1.
        if (installedVersion < 0) return 2;
        return installedVersion < info.versionCode ? 1 : 3;
    }
}
