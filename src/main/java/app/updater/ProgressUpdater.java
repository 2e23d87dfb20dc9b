/*
 * Posted to the main thread to show a download percentage on an entry's row; it does nothing when
 * the row has no status view or the percentage is negative.
 */
package app.updater;

import ca.velvavik.streamboxupdates.R;
import ca.velvavik.streamboxupdates.UpdatesActivity;

/** Shows a percentage on an entry's status view. */
public final class ProgressUpdater implements Runnable {
    public final UpdatesActivity activity;
    public final UpdateEntry entry;
    public final int percent;

    public ProgressUpdater(UpdatesActivity a, UpdateEntry e, int p) {
        activity = a; entry = e; percent = p;
    }

    @Override
    public final void run() {
        if (entry.statusView == null || percent < 0) return;
        entry.statusView.setText(activity.getString(R.string.action_percent, percent));
    }
}
