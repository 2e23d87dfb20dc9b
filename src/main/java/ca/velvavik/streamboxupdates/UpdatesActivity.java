/*
 * Runs an update screen for a list of apps. A background task fetches a text file of entries, and
 * refreshList sorts them against installed versions into update and new sections. Chosen entries
 * go through downloadQueue one at a time: processNextDownload polls the queue and starts a
 * download thread, and failItem calls it again so the queue keeps moving. When the queue empties,
 * the screen may switch Home to the target Home app and then uninstall the listed launchers one by
 * one through removeNext. Install and uninstall results arrive as broadcasts to packageReceiver,
 * which is registered in onCreate and unregistered in onDestroy.
 */
package ca.velvavik.streamboxupdates;

import app.updater.ActionClickListener;
import app.updater.AppInfo;
import app.updater.BackgroundTask;
import app.updater.EntryClickListener;
import app.updater.InstallResultReceiver;
import app.updater.PackageRemoval;
import app.updater.ProgressUpdater;
import app.updater.RemoveClickListener;
import app.updater.UpdateEntry;
import app.updater.UpdateUtils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class UpdatesActivity extends Activity {

//	Fetch the update file (at most 1 MiB of text)
	public static String fetchText(String url) throws IOException {
		// Connecting and each stalled read time out after 20 seconds. Caches are off, so every
		// check sees the server's current list.
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(20000);
		connection.setReadTimeout(20000);
		connection.setUseCaches(false);
		try {
			// Any status other than 200 is reported as an IOException that carries the code.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + connection.getResponseCode());
			try (InputStream in = connection.getInputStream()) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					// The size is checked after each chunk, so at most one more 8192-byte buffer
					// can be read past the 1048576-byte limit before the throw.
					if (out.size() > 1024 * 1024) throw new IOException("file too large");
				}
				// Decoding happens only after the whole body is read, so a multi-byte UTF-8
				// character split across two reads is still decoded whole.
				return out.toString("UTF-8");
			}
		} finally {
			connection.disconnect();
		}
	}
	
//	Launchers removed once TV Home is the Home app.
	public static final String[] HOME_LAUNCHERS = {
		"com.wolf.firelauncher",
		"com.spocky.projengmenu",
	};
	/**
	 * Lets work from the download thread reach the UI thread, as the progress updates do.
	 * onDestroy drops any callbacks still queued.
	 */
	public final Handler mainHandler = new Handler(Looper.getMainLooper());
	public final ArrayDeque<UpdateEntry> downloadQueue = new ArrayDeque<>();
	/**
	 * Holds every entry from the update file. Each refreshList reclassifies these entries against
	 * the installed versions.
	 */
	public final ArrayList<UpdateEntry> listedItems = new ArrayList<>();

	public LinearLayout rowsLayout;
	public TextView statusView;
	public TextView updateAllButton;

//	When set, Home is switched to TV Home once the download queue is empty.
	public boolean pendingSwitch;
	public TextView removeModeButton;
	public boolean removeMode;
	public final ArrayList<PackageRemoval> removableItems = new ArrayList<>();

	/**
	 * Removal started from remove mode. While it is non-null, Back does not leave remove mode.
	 */
	public PackageRemoval pendingItem;
	/**
	 * Entry now downloading or installing. Null means idle, and Back, onRestart and onResume all
	 * check for that.
	 */
	public UpdateEntry currentItem;
	/**
	 * Downloaded file for currentItem. discardApkFile deletes it and resets pendingFiles.
	 */
	public File apkFile;
	public List<String> pendingFiles = new ArrayList<>();
	public final InstallResultReceiver packageReceiver = new InstallResultReceiver(this);
	/**
	 * Failure text shown once the queue empties, then cleared. A later failure overwrites an
	 * earlier one.
	 */
	public String statusMessage;
	/**
	 * openHomeSettings sets awaitingHomeSettings, and the next onPause sets returnedFromSettings.
	 * onResume acts only after the settings screen has been shown and left.
	 */
	public boolean awaitingHomeSettings;
	public boolean returnedFromSettings;
//	Set while the uninstall that goes before an install runs, so that its result starts the install.
	public boolean uninstallingFirst;
	/**
	 * Launcher packages still to uninstall. removeNext takes one per call.
	 */
	public final ArrayDeque<String> removalQueue = new ArrayDeque<>();
	/**
	 * Launchers that were not removed. removeNext names them in the final status.
	 */
	public final ArrayList<String> keptPackages = new ArrayList<>();
//	Number of malformed lines in the update file.
	public int badLineCount;
//	Entries whose install was deferred while "install unknown apps" was off.
	public final ArrayList<UpdateEntry> deferredItems = new ArrayList<>();

//	When true, goes Home and finishes once every launcher was removed.
	public boolean autoSwitch;
	/**
	 * Package whose uninstall is running, or null once removalQueue is empty.
	 */
	public String currentRemovalPackage;
	/**
	 * Incremented for every PendingIntent so each one gets a distinct request code. With distinct
	 * codes, FLAG_UPDATE_CURRENT does not merge separate requests into one.
	 */
	public int requestCounter;

	// Result intent for an install or uninstall; each call gets its own request code.
	public final PendingIntent buildDoneIntent() {
		// Setting the package limits delivery to this app. The action matches the filter
		// registered in onCreate.
		Intent intent = new Intent("ca.velvavik.streamboxupdates.DONE")
			.setPackage(getPackageName());
		// Made mutable on Android 12 and later because the package installer fills its status
		// extras into the intent when it fires.
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
			flags |= PendingIntent.FLAG_MUTABLE;
		return PendingIntent.getBroadcast(this, ++requestCounter, intent, flags);
	}

	/**
	 * Returns 0 when the download is acceptable, otherwise a message id. The file is opened as a
	 * ZIP, which an APK also is, and any APK names found inside it are added to apkFiles for the
	 * caller. For a plain APK, apkFiles stays empty and the file itself is checked. For an archive
	 * of APKs, the base APK is copied to the cache and checked instead. The package name read from
	 * the checked file must equal the entry's; an archive whose base APK belongs to another app
	 * gives failed_wrong_app.
	 */
	public final int checkDownloadedApk(UpdateEntry entry, File apk, ArrayList<String> apkFiles) throws IOException {
		ArrayList<String> archiveNames = new ArrayList<>();
		try (ZipFile zip = new ZipFile(apk)) {
			Enumeration<? extends ZipEntry> names = zip.entries();
			while (names.hasMoreElements()) archiveNames.add(names.nextElement().getName());
			apkFiles.addAll(UpdateUtils.findApkFiles(archiveNames));
//			An archive holding APKs: refuse OBB data, else check its base APK.
			File work = new File(getCacheDir(), "check-" + entry.info.packageName + ".apk");
			try {
				if (!apkFiles.isEmpty()) {
					for (String name : archiveNames)
						if (name.toLowerCase(Locale.ROOT).endsWith(".obb")) return R.string.failed_obb;
					String baseName = UpdateUtils.pickBaseApk(apkFiles, entry.info.packageName);
					try (InputStream in = zip.getInputStream(zip.getEntry(baseName))) {
						try (OutputStream out = new FileOutputStream(work)) {
							byte[] buffer = new byte[65536];
							int count;
							while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
						}
					}
					// From here on the check reads the extracted base APK, not the archive.
					apk = work;
				}
				// Flags 0 read only the manifest. A null result means the file could not be
				// parsed, which also gives failed_wrong_app.
				PackageInfo archiveInfo = getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
				return archiveInfo == null || !entry.info.packageName.equals(archiveInfo.packageName) ? R.string.failed_wrong_app : 0;
			} finally {
				// Runs on every path, including the early OBB return. Nothing breaks when nothing
				// was extracted.
				work.delete();
			}
		}
	}

	/**
	 * Asks the target Home app to show its own request-Home screen, and the answer returns as
	 * request 7 in onActivityResult. If no activity takes the intent, or starting it is not
	 * permitted, this falls back to the system Home settings.
	 */
	public final void openHomeChooser() {
		try {
			startActivityForResult(
				new Intent("com.gathin.tvhome.action.REQUEST_HOME")
					.setPackage("com.gathin.tvhome"), 7);
		} catch (ActivityNotFoundException | SecurityException e) {
			openHomeSettings();
		}
	}

	/**
	 * Repeated calls do nothing. pendingFiles is replaced with a new list rather than cleared in
	 * place.
	 */
	public final void discardApkFile() {
		if (apkFile != null) {
			apkFile.delete();
			apkFile = null;
			pendingFiles = new ArrayList<>();
		}
	}

	/**
	 * Resolves the default handler of the Home intent. When no Home app is set as default, the
	 * platform resolves to its own chooser in package android, and that case is reported as null.
	 */
	public final String getCurrentHomePackage() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
		ResolveInfo best = getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
		String chosen = best == null || best.activityInfo == null ? null : best.activityInfo.packageName;
		return "android".equals(chosen) ? null : chosen;
	}

	/**
	 * Only marks and queues the entry; nothing starts until processNextDownload polls it, as
	 * onResume does right after enqueueing.
	 */
	public final void enqueueDownload(UpdateEntry entry) {
		downloadQueue.add(entry);
		// statusView is the row's action text set in addSection, so the entry must already be
		// shown in the list.
		entry.statusView.setText(R.string.action_waiting);
	}

	public final void failWith(UpdateEntry entry, int messageId) {
		failItem(entry, getString(messageId));
	}

	/**
	 * Records the message, removes any downloaded file and moves on to the next queued entry, so
	 * one failure does not stop the rest.
	 */
	public final void failItem(UpdateEntry entry, String message) {
		statusMessage = entry.info.label + ": " + message;
		discardApkFile();
		processNextDownload();
	}

// Returns a failure message id, or 0 on success. A non-empty manifest sha256 must match.
	public final int downloadApk(UpdateEntry entry, File apkFile)
		throws IOException, NoSuchAlgorithmException {
		AppInfo app = entry.info;
		HttpURLConnection connection = (HttpURLConnection) new URL(app.url).openConnection();
		connection.setConnectTimeout(20000);
		connection.setReadTimeout(20000);
		try {
			// A non-200 reply returns failed_download before apkFile is opened.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return R.string.failed_download;
			// This is -1 when the server sends no length, and then neither the space check nor
			// percentages apply.
			long total = connection.getContentLengthLong();
			// Requires twice the length free in the cache directory; for example, a 300 MB
			// download needs 600 MB free.
			if (total > 0 && 2 * total > new StatFs(getCacheDir().getPath()).getAvailableBytes())
				return R.string.failed_space;
			// The hash is computed while the file is written, so the file is never read a second
			// time.
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			try (InputStream in = connection.getInputStream();
				 OutputStream out = new FileOutputStream(apkFile)) {
				long done = 0;
				int lastPercent = -1;
				byte[] buffer = new byte[65536];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					digest.update(buffer, 0, count);
					done += count;
					// For example, 52428800 of 209715200 bytes gives 25.
					int percent = total > 0 ? (int) (done * 100 / total) : -1;
					// Progress is posted only when the whole percent changes. With an unknown
					// length, percent stays -1, equal to the start value, so nothing is posted.
					if (percent != lastPercent) {
						mainHandler.post(new ProgressUpdater(this, entry, percent));
						lastPercent = percent;
					}
				}
			}
			// An empty checksum skips the check. Otherwise the match is exact, so the manifest
			// value must be 64 lowercase hex characters, two for each of the 32 digest bytes.
			if (!app.checksum.isEmpty()) {
				StringBuilder hex = new StringBuilder();
				for (byte b : digest.digest())
					hex.append(String.format(Locale.ROOT, "%02x", b));
				if (!app.checksum.equals(hex.toString())) return R.string.failed_checksum;
			}
			// 0 means the file was written and, when required, verified. The package check is done
			// separately in checkDownloadedApk.
			return 0;
		} finally {
			connection.disconnect();
		}
	}

//	Installed build number; -1 when not installed.
	public final long getVersionCode(String packageName) {
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(packageName, 0);
			// On Android 9 and later the long code also carries the major version in its upper 32
			// bits; older releases have only the int versionCode.
			return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pi.getLongVersionCode() : pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return -1;
		}
	}

	/**
	 * Falls back to the package name when the app is not installed, so messages always have text.
	 */
	public final String getAppLabel(String packageName) {
		try {
			return getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo(packageName, 0)).toString();
		} catch (PackageManager.NameNotFoundException e) {
			return packageName;
		}
	}

	public final String joinLabels(List<String> packages) {
		ArrayList<String> labels = new ArrayList<>();
		for (String name : packages) labels.add(getAppLabel(name));
		// Puts the localized R.string.and text between each pair of labels.
		return String.join(getString(R.string.and), labels);
	}

// The TV Home entry of the update list.
// Null when absent.
	public final UpdateEntry findHomeItem() {
		// Linear search. If a package is listed twice, the first entry wins.
		for (UpdateEntry item : listedItems)
			if (item.info.packageName.equals("com.gathin.tvhome")) return item;
		return null;
	}

	/**
	 * One step of the download loop. It is called again after each entry fails, and when the queue
	 * is empty it ends the batch instead of starting work.
	 */
	public final void processNextDownload() {
		currentItem = downloadQueue.poll();
		if (currentItem == null) {
			updateStorageInfo();
			// Records whether the status line had text before refreshList rewrites it and sets its
			// visibility.
			boolean statusShown = !statusView.getText().toString().isEmpty();
			refreshList();
			// A failure message takes the place of the list summary and is shown once.
			if (statusMessage != null) {
				statusView.setVisibility(View.VISIBLE);
				statusView.setText(statusMessage);
				statusMessage = null;
			} else if (!statusShown) {
				statusView.setVisibility(statusView.getText().length() == 0 ? View.GONE : View.VISIBLE);
			}
			// The Home switch waits for the whole queue, so the target Home app is installed or
			// updated first. Nothing happens if it is still not installed.
			if (pendingSwitch) {
				pendingSwitch = false;
				if (getVersionCode("com.gathin.tvhome") >= 0) {
					// If it is already the default Home, the launchers are uninstalled at once;
					// otherwise the user is asked to pick it first.
					if ("com.gathin.tvhome".equals(getCurrentHomePackage()))
						startRemoval();
					else openHomeChooser();
				}
			}
			return;
		}
		// Without the install-unknown-apps permission, the current entry and all queued entries
		// move to deferredItems in order, and the system screen for that permission opens.
		// onResume queues them again once the permission is granted.
		if (!getPackageManager().canRequestPackageInstalls()) {
			deferredItems.clear();
			deferredItems.add(currentItem);
			deferredItems.addAll(downloadQueue);
			downloadQueue.clear();
			currentItem = null;
			statusView.setVisibility(View.VISIBLE);
			statusView.setText(R.string.allow_installs);
			startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
				Uri.parse("package:" + getPackageName())));
			// refreshList overwrites the status line, so the permission hint is set again
			// afterwards.
			refreshList();
			statusView.setVisibility(View.VISIBLE);
			statusView.setText(R.string.allow_installs);
			return;
		}
		AppInfo app = currentItem.info;
//	Updates that erase data are refused for this app and for TV Home.
		if (app.erasesData && currentItem.installedVersion >= 0 &&
			(app.packageName.equals(getPackageName()) || app.packageName.equals("com.gathin.tvhome"))) {
			// The refusal applies only when a copy is installed, judged by the installedVersion
			// from the last refreshList; fresh installs of these packages go ahead.
			failWith(currentItem, R.string.failed_protected);
			return;
		}
		currentItem.statusView.setText(R.string.action_downloading);
        // The download thread gets the entry with 1, while onCreate passes the file URL with 2.
        new Thread(new BackgroundTask(this,currentItem,1), "updates-download").start();
	}

	// Result of the TV Home chooser (request 7).
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Other request codes are ignored.
		if (requestCode != 7) return;
		// The current Home decides success, whatever resultCode says. RESULT_FIRST_USER falls back
		// to system settings, and any other result reports which launchers remain.
		if ("com.gathin.tvhome".equals(getCurrentHomePackage())) startRemoval();
		else if (resultCode == RESULT_FIRST_USER) openHomeSettings();
		else {
			ArrayList<String> kept = getInstalledLaunchers();
			setStatus(kept.isEmpty() ? getString(R.string.switch_not_home) : getString(R.string.switch_not_home_kept, joinLabels(kept)));
		}
	}

	@Override
	public final void onBackPressed() {
        // leave remove mode
        if (removeMode && currentItem == null && pendingItem == null)
            { removeMode = false; refreshList(); }
        // finishing
        else if (currentItem == null)
            finish();
        // let the current download complete
        else {
            // Only the queue is emptied, so currentItem still finishes. After it finishes,
            // currentItem is null again and the next Back closes the screen.
            downloadQueue.clear();
            statusView.setText(R.string.finishing);
        }
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_updates);
		// Keeps the screen on while this activity is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		rowsLayout = findViewById(R.id.rows);
		statusView = findViewById(R.id.status);
		updateAllButton = findViewById(R.id.updateAll);
		// One listener class serves four controls, which are told apart by the number passed.
		updateAllButton.setOnClickListener(new ActionClickListener(this, 0));
		findViewById(R.id.close).setOnClickListener(new ActionClickListener(this, 1));
		removeModeButton = findViewById(R.id.removeMode);
		removeModeButton.setOnClickListener(new ActionClickListener(this, 2));
		View storage = findViewById(R.id.storage);
		storage.setOnClickListener(new ActionClickListener(this, 3));
		findViewById(R.id.close).requestFocus();
// Install and uninstall results come back through this app's own PendingIntents.
		IntentFilter filter = new IntentFilter("ca.velvavik.streamboxupdates.DONE");
		// Android 13 and later require an export flag. RECEIVER_NOT_EXPORTED keeps other apps from
		// sending this action.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(packageReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
            registerReceiver(packageReceiver, filter);
		updateStorageInfo();
		statusView.setText(R.string.checking);
        new Thread(new BackgroundTask(this, getString(R.string.updates_url), 2), "updates-file").start();
	}

	@Override
	public final void onDestroy() {
		// Pairs with the registration in onCreate. Removing queued callbacks stops posted progress
		// from reaching views after destruction.
		unregisterReceiver(packageReceiver);
		mainHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public final void onPause() {
		super.onPause();
		// Only a pause while waiting for Home settings counts as having gone there.
		if (awaitingHomeSettings) returnedFromSettings = true;
	}

	@Override
	public final void onRestart() {
		super.onRestart();
		updateStorageInfo();
		View storage = findViewById(R.id.storage);
		boolean storageFocused = storage.hasFocus();
		// The rows are rebuilt on return, but not during a download and not before the update file
		// has filled listedItems. Focus on the storage panel is restored after refreshList moves
		// it.
		if (currentItem == null && !listedItems.isEmpty()) refreshList();
		if (storageFocused) storage.requestFocus();
	}

//	Resumes installs deferred until unknown sources were allowed, or checks Home after its settings.
	@Override
	public final void onResume() {
		super.onResume();
		// Deferred entries resume only when nothing is running and the permission is now granted.
		// They are queued again in their original order and the loop restarts.
		if (!deferredItems.isEmpty() && currentItem == null && getPackageManager().canRequestPackageInstalls()) {
			ArrayList<UpdateEntry> items = new ArrayList<>(deferredItems);
			deferredItems.clear();
			// Clears the permission hint.
			statusView.setText("");
			for (UpdateEntry entry : items) enqueueDownload(entry);
			processNextDownload();
			return;
		}
		if (awaitingHomeSettings && returnedFromSettings) {
			awaitingHomeSettings = false;
			if ("com.gathin.tvhome".equals(getCurrentHomePackage())) startRemoval();
			else {
				ArrayList<String> kept = getInstalledLaunchers();
				setStatus(kept.isEmpty() ? getString(R.string.switch_not_home) : getString(R.string.switch_not_home_kept, joinLabels(kept)));
			}
		}
	}

//	Other launchers that are still installed.
	public final ArrayList<String> getInstalledLaunchers() {
		ArrayList<String> present = new ArrayList<>();
		for (String name : HOME_LAUNCHERS)
			if (getVersionCode(name) >= 0) present.add(name);
		return present;
	}

	public final void openHomeSettings() {
		try {
			// The flags are set before startActivity so that onPause, which follows the launch,
			// already sees them.
			awaitingHomeSettings = true;
			returnedFromSettings = false;
			startActivity(new Intent(Settings.ACTION_HOME_SETTINGS));
			// The toast's wording depends on whether any launchers remain to be removed after the
			// choice.
			Toast.makeText(this, getString(getInstalledLaunchers().isEmpty() ? R.string.switch_choose : R.string.switch_choose_then, getAppLabel("com.gathin.tvhome")),
                Toast.LENGTH_LONG).show();
		} catch (ActivityNotFoundException | SecurityException e) {
			// The flag is cleared because no settings screen opened, so onResume has nothing to
			// wait for.
			awaitingHomeSettings = false;
			setStatus(getString(R.string.switch_no_picker));
		}
	}

	/**
	 * Rebuilds every row from scratch, in remove mode or update mode, then sets the status line
	 * and focus. Each entry's statusView is replaced on every call.
	 */
	public final void refreshList() {
		rowsLayout.removeAllViews();
		ArrayList<PackageRemoval> removable = getRemovableApps();
		// Remove mode ends by itself once nothing removable is still installed.
		if (removable.isEmpty()) removeMode = false;
		int removableCount = removable.size();
		// The button stays visible in remove mode so there is a way back. Outside remove mode its
		// plural label shows the count, for example the form for 3 when three apps are removable.
		removeModeButton.setVisibility(removableCount > 0 || removeMode ? View.VISIBLE : View.GONE);
		removeModeButton.setText(removeMode ? getString(R.string.remove_back) : getResources().getQuantityString(R.plurals.remove_apps, removableCount, removableCount));
		if (removeMode) {
            updateAllButton.setVisibility(View.GONE);
			LayoutInflater inflater = LayoutInflater.from(this);
			TextView heading = (TextView) inflater.inflate(R.layout.section, rowsLayout, false);
			heading.setText(R.string.section_remove);
			rowsLayout.addView(heading);
			for (PackageRemoval app : removable) {
                View row = LayoutInflater.from(this)
                        .inflate(R.layout.row_app, rowsLayout, false);
                ImageView icon = row.findViewById(R.id.icon);
				try { icon.setImageDrawable(getPackageManager().getApplicationIcon(app.packageName)); } catch (PackageManager.NameNotFoundException e) { icon.setImageResource(R.drawable.ic_new_app); }
                ((TextView) row.findViewById(R.id.name)).setText(app.label);
				String version = "";
				// versionName may be null, and then an empty string is used.
				try { String name = getPackageManager().getPackageInfo(app.packageName, 0).versionName; version = name == null ? "" : name; } catch (PackageManager.NameNotFoundException ignored) { }
                TextView detail = row.findViewById(R.id.detail);
				String note = app.note;
                if (!note.isEmpty()) {
					// With no version name, the note stands alone.
					version = version.isEmpty() ? note : getString(R.string.remove_detail, version, note);
                }
                detail.setText(version);
                TextView action = row.findViewById(R.id.action);
                action.setText(R.string.action_uninstall);
                row.setOnClickListener(new RemoveClickListener(this, app, action));
                rowsLayout.addView(row);
			}
			statusView.setVisibility(View.VISIBLE);
			statusView.setText(R.string.remove_help);
			// Child 0 is the heading, so focus goes to the first row, or to the mode button when
			// there are no rows.
			View target = rowsLayout.getChildCount() > 1 ? rowsLayout.getChildAt(1) : removeModeButton;
			target.requestFocus();
			return;
		}
		// check versions of installed apps
        ArrayList<UpdateEntry> updates = new ArrayList<>();
        ArrayList<UpdateEntry> newApps = new ArrayList<>();
        int currentCount = 0;
        for (UpdateEntry entry : listedItems) {
            // installedVersion is refreshed here; processNextDownload reads it later for the
            // protected-package check.
            long installed = getVersionCode(entry.info.packageName);
            entry.installedVersion = installed;
            //  1 update, 2 new, otherwise up to date
            int state = UpdateUtils.classifyUpdate(entry.info, installed);
            if (state == 1)
                updates.add(entry);
            else if (state == 2)
                newApps.add(entry);
            else
                currentCount++;
        }
        addSection(R.string.section_updates, updates);
        addSection(R.string.section_new, newApps);
        updateAllButton.setVisibility(updates.isEmpty() ? View.GONE : View.VISIBLE);
        StringBuilder status = new StringBuilder();
        // With nothing to update or install, the status reads all current. Otherwise it counts the
        // up-to-date apps when there are any, and a bad-line count is appended after a dot
        // separator; for example, 4 current apps and 2 bad lines show both parts.
        if (updates.isEmpty() && newApps.isEmpty()) {
            status.append(getString(R.string.all_current));
        } else if (currentCount > 0) {
            status.append(getResources().getQuantityString(R.plurals.up_to_date, currentCount, currentCount));
        }
        if (badLineCount > 0) {
            if (status.length() > 0) status.append("  ·  ");
            status.append(getResources().getQuantityString(R.plurals.bad_lines, badLineCount, badLineCount));
        }
        statusView.setText(status);
        statusView.setVisibility(status.length() == 0 ? View.GONE : View.VISIBLE);
        // Focus prefers the update-all button, then the first row after the heading, then the
        // close button.
        View target = !updates.isEmpty() ? updateAllButton
                : rowsLayout.getChildCount() > 1 ? rowsLayout.getChildAt(1) : findViewById(R.id.close);
        target.requestFocus();
	}

	// Removable apps that are still installed.
	public final ArrayList<PackageRemoval> getRemovableApps() {
		ArrayList<PackageRemoval> present = new ArrayList<>();
		for (PackageRemoval app : removableItems)
			if (getVersionCode(app.packageName) >= 0) present.add(app);
		return present;
	}

	/**
	 * Sends one uninstall request per call, with its result delivered as this app's DONE broadcast
	 * to packageReceiver.
	 */
	public final void removeNext() {
		currentRemovalPackage = removalQueue.poll();
		if (currentRemovalPackage != null) {
			setStatus(getString(R.string.switch_removing, getAppLabel(currentRemovalPackage)));
			getPackageManager().getPackageInstaller().uninstall(currentRemovalPackage,
				buildDoneIntent().getIntentSender());
			return;
		}
		// Once the queue is empty, the status names any launchers kept. If autoSwitch is set and
		// none were kept, the screen goes Home and closes.
		refreshList();
		boolean allRemoved = keptPackages.isEmpty();
		setStatus(allRemoved ? getString(R.string.switch_done) : getString(R.string.switch_done_kept, joinLabels(keptPackages)));
		if (autoSwitch && allRemoved) {
			autoSwitch = false;
			Toast.makeText(this, R.string.switch_done, Toast.LENGTH_LONG).show();
			startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			finish();
		}
	}

	public final void startRemoval() {
		// Clears the state of any earlier run, so each switch starts from the launchers installed
		// now.
		removalQueue.clear();
		keptPackages.clear();
		removalQueue.addAll(getInstalledLaunchers());
		removeNext();
	}

	public final void setStatus(String message) {
		statusView.setVisibility(View.VISIBLE);
		statusView.setText(message);
	}

// Adds a titled section with one row per entry.
	public final void addSection(int titleId, ArrayList<UpdateEntry> items) {
		// Empty groups get no heading.
		if (items.isEmpty()) return;
		LayoutInflater inflater = LayoutInflater.from(this);
		TextView heading = (TextView) inflater.inflate(R.layout.section, rowsLayout, false);
		heading.setText(titleId);
		rowsLayout.addView(heading);
		for (UpdateEntry entry : items) {
            View row = inflater.inflate(R.layout.row_app, rowsLayout, false);
            ImageView icon = row.findViewById(R.id.icon);
			AppInfo app = entry.info;
			boolean upgrade = entry.installedVersion >= 0;
			// New apps show a generic icon, and an installed app whose icon lookup fails falls
			// back to the same icon.
			try { if (upgrade) icon.setImageDrawable(getPackageManager().getApplicationIcon(app.packageName)); else icon.setImageResource(R.drawable.ic_new_app); } catch (PackageManager.NameNotFoundException e) { icon.setImageResource(R.drawable.ic_new_app); }
			((TextView) row.findViewById(R.id.name)).setText(app.label);
			TextView detail = row.findViewById(R.id.detail);
			// builds a readable string
            long versionCode = app.versionCode;
            String versionLabel = app.versionLabel;
            String text;
            if(upgrade)
            {
				String version = "";
				try { String name = getPackageManager().getPackageInfo(app.packageName, 0).versionName; version = name == null ? "" : name; } catch (PackageManager.NameNotFoundException ignored) { }
                // Without a version label the numeric code is shown; for example, code 42 gives
                // the installed name followed by 42.
                if(versionLabel.isEmpty())
                    versionLabel = String.valueOf(versionCode);
                text = getString(R.string.version_change, version, versionLabel);
            } else
            if(versionLabel.isEmpty())
                text = String.valueOf(versionCode);
            else
                text = versionLabel;
            // The data warning is added only for upgrades.
            if (upgrade && app.erasesData)
                text = getString(R.string.erases_data, text);
            detail.setText(text);
            // enqueueDownload and the progress updates write to this view, and it is replaced on
            // every rebuild.
            entry.statusView = row.findViewById(R.id.action);
            entry.statusView.setText(upgrade ? R.string.action_update : R.string.action_install);
			row.setOnClickListener(new EntryClickListener(this, entry));
			rowsLayout.addView(row);
		}
	}

	public final void updateStorageInfo() {
		StatFs stats = new StatFs(Environment.getDataDirectory().getPath());
		long total = stats.getTotalBytes();
		long available = stats.getAvailableBytes();
		String freeText = UpdateUtils.formatSize(available);
		String totalText = UpdateUtils.formatSize(total);
		TextView text = findViewById(R.id.storageText);
		text.setText(getString(R.string.storage, freeText, totalText));
		ProgressBar bar = findViewById(R.id.storageBar);
		// Percent used; for example, 32 GB total with 8 GB free gives 75. A zero total gives 0
		// instead of dividing by zero.
		bar.setProgress(total == 0 ? 0 : (int) ((total - available) * 100 / total));
	}

}
