/*
 * Holds one parsed app row of the update list: the label shown, the package id, the build number
 * compared with the installed one, the version name shown, whether the update uninstalls the app
 * first (and so erases its data), the download URL and the expected SHA-256 in hex, which may be
 * empty.
 */
package app.updater;

/** An app row from the manifest.
 *  {@code label|package.id|versionCode|versionName|0 or 1|download|optional sha256} */
public final class AppInfo {
    public final String label;
    public final String packageName;
    public final long versionCode;
    public final String versionLabel;
    public final boolean needsUninstall;
    public final boolean erasesData;   // an update that uninstalls first erases the app's data
    public final String url;
    public final String checksum;      // lowercase hex; empty when the manifest omits it

    public AppInfo(String label, String packageName, long versionCode, String versionLabel,
                   boolean needsUninstall, String url, String checksum) {
        this.label = label;
        this.packageName = packageName;
        this.versionCode = versionCode;
        this.versionLabel = versionLabel;
        this.needsUninstall = needsUninstall;
        this.erasesData = needsUninstall;
        this.url = url;
        this.checksum = checksum;
    }
}
