/*
 * Turns the manifest text fetched by BackgroundTask into the activity's lists on the main thread,
 * then may show a cleanup or home-switch dialog. Each non-blank line not starting with # is either
 * a remove row, which becomes a PackageRemoval, or a six- or seven-field app row, which becomes an
 * AppInfo wrapped in an UpdateEntry. Rows that fail validation are only counted into badLineCount.
 * Both lists are replaced whole before refreshList, and the dialog buttons are handled by
 * DialogClickListener.
 */
package app.updater;

import android.app.AlertDialog;

import ca.velvavik.streamboxupdates.R;
import ca.velvavik.streamboxupdates.UpdatesActivity;

import java.util.ArrayList;
import java.util.Locale;

/** Parses the fetched manifest on the main thread and refreshes the list. */
public final class ManifestParser implements Runnable {
    public final UpdatesActivity activity;
    public final String manifestText;
    public final String baseUrl;

    public ManifestParser(UpdatesActivity a, String manifestText, String baseUrl) {
        activity = a; this.manifestText = manifestText; this.baseUrl = baseUrl;
    }

    @Override
    public final void run() {
        // A destroyed activity is not touched at all. A null text means the fetch failed, and the
        // URL is then shown in the error.
        if (activity.isDestroyed()) return;
        if (manifestText == null) {
            activity.statusView.setText(activity.getString(R.string.load_failed, baseUrl));
            return;
        }
        ArrayList<AppInfo> items = new ArrayList<>();
        ArrayList<PackageRemoval> removableApps = new ArrayList<>();
        int bad = 0;
        // The pattern splits on both LF and CRLF, so manifests with Windows line endings parse the
        // same way.
        String[] lines = manifestText.split("\r?\n");
        int i = 0;
        while (i < lines.length) {
            String line = lines[i];
            i++;
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#")) {
                // A limit of 2 only isolates the first field for the keyword test, which trims and
                // ignores case, so ' Remove |L|a.b' also counts as a remove row.
                String[] type = line.split("\\|", 2);
                if (type[0].trim().equalsIgnoreCase("remove")) {
                    // remove|Label|package.id, optionally followed by a note
                    PackageRemoval removal = null;
                    // A limit of -1 keeps trailing empty fields, so 'remove|L|a.b|' has four
                    // fields with an empty note rather than three.
                    String[] r = line.split("\\|", -1);
                    if (r.length >= 3 && r.length <= 4) {
                        String rLabel = r[1].trim();
                        String rPkg = r[2].trim();
                        // Package ids need at least two dot-separated segments, the first starting
                        // with a letter: 'com.x' passes, while 'x' and '1x.y' fail. Two fixed
                        // packages can never be listed: the package of the R class used here, and
                        // the home package compared further down.
                        if (!rLabel.isEmpty()
                                && rPkg.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z0-9_]+)+")
                                && !rPkg.equals("ca.velvavik.streamboxupdates")
                                && !rPkg.equals("com.gathin.tvhome")) {
                            String note = "";
                            if (r.length == 4) note = r[3].trim();
                            removal = new PackageRemoval(rLabel, rPkg, note);
                        }
                    }
                    // A rejected remove row is counted and not shown.
                    if (removal == null) bad++; else removableApps.add(removal);
                } else {
                    AppInfo info = null;
                    // Fields are label, package, version code, a fourth value passed to AppInfo
                    // after trimming, an uninstall flag of 0 or 1, a download reference, and an
                    // optional 64-hex-digit hash. A limit of -1 keeps an empty last field, so a
                    // trailing | still makes seven fields.
                    String[] a = line.split("\\|", -1);
                    if (a.length >= 6 && a.length <= 7) {
                        String label = a[0].trim();
                        String packageName = a[1].trim();
                        long versionCode = -1;
                        // An unparsable version stays -1, fails the versionCode >= 1 check below,
                        // and so rejects the row.
                        try { versionCode = Long.parseLong(a[2].trim()); } catch (NumberFormatException ignored) {}
                        String needsUninstall = a[4].trim();
                        String expectedSha = "";
                        // The hash is lowercased so an uppercase hex digest passes the [0-9a-f]
                        // check.
                        if (a.length == 7) expectedSha = a[6].trim().toLowerCase(Locale.ROOT);
                        String apkUrl = null;
                        String download = a[5].trim();
                        // An empty download field, or one containing a space, leaves apkUrl null,
                        // which rejects the row.
                        if (!download.isEmpty() && !download.contains(" ")) {
                            if (download.contains("://")) {
                                // Absolute URLs are accepted only for https://;
                                // everything else is malformed and the whole line
                                // is rejected below.
                                if (download.toLowerCase(Locale.ROOT).startsWith("https://")) apkUrl = download;
                            } else {
                                // Relative references resolve against the
                                // manifest's directory, which must itself be https://.
                                int slash = baseUrl.lastIndexOf('/');
                                if (slash >= "https://".length()
                                        && baseUrl.toLowerCase(Locale.ROOT).startsWith("https://")) {
                                    String dir = baseUrl.substring(0, slash + 1);
                                    if (download.startsWith("/")) download = download.substring(1);
                                    apkUrl = dir + download;
                                }
                            }
                        }
                        // Every check must pass or the whole row is dropped; an empty hash is
                        // accepted and passed on as empty.
                        if (!label.isEmpty()
                                && packageName.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z0-9_]+)+")
                                && versionCode >= 1
                                && (needsUninstall.equals("0") || needsUninstall.equals("1"))
                                && apkUrl != null
                                && (expectedSha.isEmpty() || expectedSha.matches("[0-9a-f]{64}"))) {
                            info = new AppInfo(label, packageName, versionCode,
                                    a[3].trim(), needsUninstall.equals("1"), apkUrl, expectedSha);
                        }
                    }
                    if (info == null) bad++; else items.add(info);
                }
            }
        }
        // The lists are replaced rather than merged, so a reload shows only the latest manifest's
        // rows.
        activity.listedItems.clear();
        for (int ii = 0; ii < items.size(); ii++) {
            activity.listedItems.add(new UpdateEntry(items.get(ii)));
        }
        activity.badLineCount = bad;
        activity.removableItems.clear();
        activity.removableItems.addAll(removableApps);
        activity.refreshList();

        // No dialog is offered once the activity is finishing.
        if (activity.isFinishing()) return;

        // Offer a cleanup or a home switch, depending on which home is current.
        ArrayList<String> installed = activity.getInstalledLaunchers();
        // The current home package is compared with the fixed package that the remove rows above
        // also refuse.
        final boolean tvHomeIsHome = "com.gathin.tvhome".equals(activity.getCurrentHomePackage());

        if (tvHomeIsHome) {
            // com.gathin.tvhome is the home: offer to remove the listed packages.
            if (!installed.isEmpty()) {
                // This dialog is shown only when getInstalledLaunchers returned something. Their
                // labels are joined into the message, and the positive button calls startRemoval
                // through DialogClickListener kind 0.
                new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                    .setTitle(R.string.cleanup_title)
                    .setMessage(activity.getString(R.string.cleanup_message,
                            activity.joinLabels(installed)))
                    .setPositiveButton(R.string.cleanup_yes, new DialogClickListener(activity, 0))
                    .setNegativeButton(R.string.switch_no, null)
                    .show();
            }
        } else if (activity.findHomeItem() != null) {
            // Otherwise offer to switch, naming any packages the switch removes.
            String msg = activity.getString(R.string.switch_message);
            // The removal note is appended only when there are packages to name.
            if (!installed.isEmpty()) {
                msg += "\n\n" + activity.getString(R.string.switch_removes,
                        activity.joinLabels(installed));
            }
            // The yes button runs DialogClickListener kind 1, which installs or updates the home
            // entry when needed and otherwise opens the home chooser straight away.
            new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(R.string.switch_title)
                .setMessage(msg)
                .setPositiveButton(R.string.switch_yes, new DialogClickListener(activity, 1))
                .setNegativeButton(R.string.switch_no, null)
                .show();
        }
    }
}
