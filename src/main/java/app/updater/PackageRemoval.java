/*
 * Holds one parsed remove row: the label shown for it, the package id to uninstall, and a note
 * that ManifestParser sets to an empty string rather than null when it is absent.
 */
package app.updater;

/** A row from the manifest. {@code remove|Label|package.id|optional note} */
public final class PackageRemoval {
    public final String label;
    public final String packageName;
    public final String note;   // optional; empty when the manifest omits it

    public PackageRemoval(String label, String packageName, String note) {
        this.label = label;
        this.packageName = packageName;
        this.note = note;
    }
}
