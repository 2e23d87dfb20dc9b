/*
 * Uninstalls one removable package when its row is clicked. The result arrives at
 * InstallResultReceiver, which finds the package through pendingItem and reports whether it was
 * actually removed.
 */
package app.updater;

import android.content.pm.PackageInstaller;
import android.view.View;
import android.widget.TextView;

import ca.velvavik.streamboxupdates.R;
import ca.velvavik.streamboxupdates.UpdatesActivity;

/** Click handler for a removable package's row. */
public final class RemoveClickListener implements View.OnClickListener {
    public final UpdatesActivity activity;
    public final PackageRemoval removal;
    public final TextView label;

    public RemoveClickListener(UpdatesActivity a, PackageRemoval r, TextView l) {
        activity = a; removal = r; label = l;
    }

    @Override
    public final void onClick(View v) {
        // Only one operation runs at a time: clicks are ignored while an update runs or while
        // another removal is still waiting for its result.
        if (activity.currentItem != null || activity.pendingItem != null) return;
        activity.pendingItem = removal;
        label.setText(R.string.action_removing);
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        installer.uninstall(removal.packageName, activity.buildDoneIntent().getIntentSender());
    }
}
