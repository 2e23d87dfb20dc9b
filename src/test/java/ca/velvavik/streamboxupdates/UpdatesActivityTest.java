/*
 * Drives UpdatesActivity end to end as a user would. open builds the activity, clicks find the
 * view that shows a text, and after each step Device.settle waits for the app's "updates-" threads
 * and drains the main looper. Start.screen then prints the buttons, storage, rows, status and any
 * dialog as text. The HTTPS server serves the list and downloads, and Device installs the apps the
 * tests expect. Installed versions are the ones each session's commit reads from the downloaded
 * APK. Most tests first click "Not now" to dismiss the dialog that the open shows.
 */
package ca.velvavik.streamboxupdates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.provider.Settings;

import app.updater.InstallTask;
import app.updater.UpdateEntry;

import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;

import stubs.Device;
import stubs.DeviceInstaller;
import stubs.Start;

import java.io.File;
import java.util.ArrayList;

/** One test a job of the app, driven as a user would, against the stand-ins of stubs/. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class UpdatesActivityTest {
    private final PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
    private HttpsServer server;
    /**
     * Kept so tests can run lifecycle steps such as pause, resume or restart on the same activity.
     */
    private ActivityController<UpdatesActivity> controller;
    private UpdatesActivity app;

    @Before
    public void setUp() throws Exception {
        Device.setUp();
        server = Start.startServer();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String open() throws Exception {
        // Runs create, start and resume, then settles so the list has loaded before the screen is
        // read.
        controller = Robolectric.buildActivity(UpdatesActivity.class).setup();
        app = controller.get();
        Device.settle();
        return Start.screen(app);
    }

    private String click(String text) throws Exception {
        // Fails with the text as message when no visible view shows it; unlike a bare Start.click,
        // it also waits for the work the click starts.
        assertTrue(text, Start.click(app, text));
        Device.settle();
        return Start.screen(app);
    }

    private long version(String packageName) {
        // Gives -1 for a package that is not installed, as the removal checks rely on.
        return app.getVersionCode(packageName);
    }

    private int sessions() {
        // Counts every session the installer knows, so an unchanged count means no session was
        // left behind.
        return pm.getPackageInstaller().getAllSessions().size();
    }

    @Test
    public void loadsTheListIntoSectionsWithStatusAndStorage() throws Exception {
        String screen = open();
        // The sections come from the served list compared with Device's installed versions, and
        // Radio's uninstall flag adds "(erases app data)".
        assertTrue(screen, screen.contains("== Updates ==\n  Media Player | 1.1 → 1.2 | Update\n"
                + "  Radio | 3.0 → 4.0 (erases app data) | Update\n== New apps ==\n  Weather | 1.0 | Install\n"));
        assertTrue(screen, screen.contains("status: 1 app up to date  ·  1 malformed line\n"));
        assertTrue(screen, screen.matches("(?s).*storage: [0-9.,]+ [GM]B free of [0-9.,]+ [GM]B.*"));
        // With the server down, a fresh open names the list URL it could not load; the server is
        // started again because tearDown stops it.
        server.stop(0);
        assertTrue(open().contains("status: Could not load the update list from https://localhost:8443/updates.txt"));
        server = Start.startServer();
    }

    @Test
    public void clicksInstallRowsOneAfterAnotherWithoutDuplicates() throws Exception {
        open();
        click("Not now");
        // These clicks do not settle, so each lands while the first download runs: Media Player
        // becomes current, Weather is queued once, and the repeats add nothing, which leaves one
        // queued entry.
        Start.click(app, "Media Player");
        Start.click(app, "Weather");
        Start.click(app, "Weather");
        Start.click(app, "Media Player");
        assertEquals(1, app.downloadQueue.size());
        // click settles, so all three finish, and rows of installed apps leave the screen; Games
        // arrives as an archive.
        String screen = click("Games");
        assertEquals(3, version("org.example.player"));
        assertEquals(1, version("org.example.weather"));
        assertEquals(2, version("org.example.games"));
        assertFalse(screen, screen.contains("Media Player"));
        assertFalse(screen, screen.contains("Weather"));
    }

    @Test
    public void updateAllQueuesUpdatesWithUninstallsLast() throws Exception {
        open();
        click("Not now");
        // Update all makes Media Player current and queues Radio behind it, since an update that
        // uninstalls first goes last.
        Start.click(app, "Update all");
        assertEquals("org.example.player", app.currentItem.info.packageName);
        assertEquals("org.example.radio", app.downloadQueue.peek().info.packageName);
        Device.settle();
        assertEquals(3, version("org.example.player"));
        assertEquals(4, version("org.example.radio"));
        assertFalse(Start.screen(app).contains("[Update all]"));
    }

    @Test
    public void updateThatNeedsAnUninstallRemovesThenInstallsOnce() throws Exception {
        open();
        click("Not now");
        click("Radio");
        // The Radio click uninstalls through the installer first, then installs version 4 with a
        // single session.
        assertTrue(shadowOf(pm.getPackageInstaller()).getLastUninstalledStatusReceiver("org.example.radio") != null);
        assertEquals(4, version("org.example.radio"));
        assertEquals(1, sessions());
        // Such an update of TV Home is refused.
        Device.install("com.gathin.tvhome", 1, "1.0", "TV Home");
        // The row is parsed against the app's own list URL so its relative download resolves on
        // the server; flag 1 is what gets it refused.
        new app.updater.ManifestParser(app, "TV Home|com.gathin.tvhome|2|2.0|1|tvhome-2.apk",
                app.getString(R.string.updates_url)).run();
        // A "Not now" button shows again after the parse and is dismissed before the row is
        // clicked.
        click("Not now");
        assertTrue(click("TV Home").contains("status: TV Home: this update would erase its data and is refused"));
        assertEquals(1, version("com.gathin.tvhome"));
    }

    @Test
    public void defersInstallsUntilAllowedAndResumesThem() throws Exception {
        // With install permission withheld, the click sets a status and opens the unknown-sources
        // settings for this app's package instead of downloading.
        shadowOf(pm).setCanRequestPackageInstalls(false);
        open();
        click("Not now");
        assertTrue(click("Weather").contains("status: Allow this app to install apps, then come back"));
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:ca.velvavik.streamboxupdates", settings.getDataString());
        shadowOf(pm).setCanRequestPackageInstalls(true);
        // Coming back through pause and resume retries the deferred install now that permission is
        // granted.
        controller.pause().resume();
        Device.settle();
        assertEquals(1, version("org.example.weather"));
    }

    @Test
    public void removeModeListsRemovableAppsAndUninstallsOne() throws Exception {
        // The remove button counts the removable rows and is already shown behind the dialog that
        // the open displays.
        assertTrue(open().contains("[Remove 1 app]"));
        click("Not now");
        String screen = click("Remove 1 app");
        assertTrue(screen, screen.contains("[Back to updates]"));
        assertTrue(screen, screen.contains("== Remove apps ==\n  Toolbox | 1.0 · no longer supported | Uninstall\n"));
        // Back leaves remove mode rather than closing the app.
        app.onBackPressed();
        assertTrue(Start.screen(app).contains("== Updates =="));
        click("Remove 1 app");
        // With Toolbox gone no removable row is left, so the remove button disappears.
        screen = click("Toolbox");
        assertTrue(screen, screen.contains("status: Toolbox removed"));
        assertEquals(-1, version("org.example.toolbox"));
        assertFalse(screen, screen.contains("Remove 1 app"));
    }

    @Test
    public void switchInstallsTvHomeOpensItsChooserThenRemovesLaunchersAndGoesHome() throws Exception {
        // The dialog opens by itself after the list loads and names both launchers it would
        // remove.
        assertTrue(open().contains("dialog: Switch Home\nMake TV Home the Home app?\n\nThis removes Old Launcher and Menu Launcher."));
        click("Switch");
        // Switch installs TV Home version 2, then starts an activity for result with request code
        // 7, aimed at TV Home's package.
        assertEquals(2, version("com.gathin.tvhome"));
        ShadowActivity.IntentForResult chooser = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(7, chooser.requestCode);
        assertEquals("com.gathin.tvhome", chooser.intent.getPackage());
        // Plays the chooser: TV Home becomes the Home app, then RESULT_OK comes back to the
        // activity.
        Device.makeHome("com.gathin.tvhome");
        shadowOf(app).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        Device.settle();
        assertEquals(-1, version("com.wolf.firelauncher"));
        assertEquals(-1, version("com.spocky.projengmenu"));
        // After the result both launchers are uninstalled, only TV Home's install created a
        // session, Home is opened and the activity finishes.
        assertEquals(1, sessions());
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(app.isFinishing());
    }

    @Test
    public void cleanupDialogRemovesOldLaunchersAndNamesTheKeptOnes() throws Exception {
        // With TV Home already at version 2 and Home, the open offers only the removal of the old
        // launchers.
        Device.install("com.gathin.tvhome", 2, "2.0", "TV Home");
        Device.makeHome("com.gathin.tvhome");
        PackageInfo system = pm.getPackageInfo("com.spocky.projengmenu", 0);
        // Flagging Menu Launcher as a system app makes DeviceInstaller report
        // STATUS_FAILURE_BLOCKED, so the status names it as kept.
        system.applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        shadowOf(pm).installPackage(system);
        String screen = open();
        assertTrue(screen, screen.contains("dialog: Remove old launchers\nTV Home is the Home app. Remove Old Launcher and Menu Launcher?"));
        screen = click("Remove");
        assertEquals(-1, version("com.wolf.firelauncher"));
        assertTrue(screen, screen.contains("status: TV Home is the Home app; not removed: Menu Launcher"));
        // Unlike the switch, this cleanup leaves the activity open.
        assertFalse(app.isFinishing());
    }

    @Test
    public void storagePanelOpensSettingsUnlessBusyAndRefreshesOnReturn() throws Exception {
        open();
        click("Not now");
        Start.click(app, "Weather");
        // No settle after the Weather click, so this storage click lands during the download and
        // opens nothing.
        app.findViewById(R.id.storage).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
        Device.settle();
        app.findViewById(R.id.storage).performClick();
        assertEquals(Settings.ACTION_INTERNAL_STORAGE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        // 4 GiB total with 1 GiB free shows as 1.0 GB free of 4.0 GB, and used is (4 − 1) / 4 =
        // 75%; the full stop and restart is the return that refreshes the panel.
        Device.setStorage(4L << 30, 1L << 30);
        controller.pause().stop().restart().start().resume();
        assertTrue(Start.screen(app).contains("storage: 1.0 GB free of 4.0 GB (75% used)"));
    }

    @Test
    public void closeLeavesRemoveModeStopsTheQueueOrFinishes() throws Exception {
        open();
        click("Not now");
        click("Remove 1 app");
        // In remove mode Close only goes back to the updates list.
        assertTrue(click("Close").contains("== Updates =="));
        Start.click(app, "Media Player");
        Start.click(app, "Weather");
        // Close during a queue lets the current download finish and drops the rest: Media Player
        // reaches 3, Weather is never installed and the app stays open, and only a later Close
        // finishes it.
        Start.click(app, "Close");
        assertTrue(Start.screen(app).contains("status: Finishing the current download…"));
        Device.settle();
        assertEquals(3, version("org.example.player"));
        assertEquals(-1, version("org.example.weather"));
        assertFalse(app.isFinishing());
        click("Close");
        assertTrue(app.isFinishing());
    }

    @Test
    public void installResultsAskForConfirmationOrShowTheirFailure() throws Exception {
        open();
        click("Not now");
        // The commit reports pending user action, so the app starts the confirm intent that
        // DeviceInstaller attaches. The success delivered by hand afterwards installs nothing,
        // since a commit installs only on STATUS_SUCCESS.
        DeviceInstaller.commitStatus = PackageInstaller.STATUS_PENDING_USER_ACTION;
        click("Weather");
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", shadowOf(app).getNextStartedActivity().getAction());
        app.packageReceiver.onReceive(app, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        // Each failure status maps to its own message after the label, and none of them installs
        // Weather.
        int[] statuses = {PackageInstaller.STATUS_FAILURE_ABORTED, PackageInstaller.STATUS_FAILURE_CONFLICT,
                PackageInstaller.STATUS_FAILURE_STORAGE, PackageInstaller.STATUS_FAILURE};
        String[] messages = {"install cancelled", "conflicts with the installed app", "not enough storage space", "install failed"};
        for (int i = 0; i < statuses.length; i++) {
            DeviceInstaller.commitStatus = statuses[i];
            String screen = click("Weather");
            assertTrue(screen, screen.contains("status: Weather: " + messages[i] + "\n"));
        }
        assertEquals(-1, version("org.example.weather"));
        // A session whose writes fail (here the download is gone) is abandoned, not left behind.
        int before = sessions();
        UpdateEntry weather = app.listedItems.stream()
                .filter(e -> e.info.packageName.equals("org.example.weather")).findFirst().get();
        // run is called on the test thread with a file that does not exist, so writing to the
        // session fails; the settle drains whatever the task posted.
        new InstallTask(app, weather, new File(app.getCacheDir(), "gone.apk"), new ArrayList<>()).run();
        Device.settle();
        assertEquals(before, sessions());
    }
}
