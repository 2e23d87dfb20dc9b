/*
 * Pairs one manifest app with its row's status view and the stored version that classifyUpdate
 * compares against the manifest.
 */
package app.updater;

import android.widget.TextView;

public final class UpdateEntry {
    public final AppInfo info;
    public TextView statusView;
    // Installed version; negative = not installed.
    public long installedVersion;

    public UpdateEntry(AppInfo info) {
        this.info = info;
    }
}
