/*
 * Drives UpdatesActivity's parsing, archive, download and result-routing methods directly, without
 * clicks. Each test starts from a fresh Device, a running HTTPS update server and an activity that
 * has already loaded the server's list. So listedItems and removableItems hold that list until a
 * test parses its own. Device.settle lets the first load finish before a test reads the activity,
 * and the server is stopped after every test.
 */
package app.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.widget.TextView;

import ca.velvavik.streamboxupdates.R;
import ca.velvavik.streamboxupdates.UpdatesActivity;

import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.Device;
import stubs.Start;

/** The rules that the jobs rest on: list rows, archive checks, downloads and result routing. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class RulesTest {
    /**
     * Same host and port as the list URL the server serves; entry() prefixes it to each download
     * path.
     */
    private static final String SERVER = "https://localhost:8443/";
    private HttpsServer server;
    private UpdatesActivity app;

    @Before
    public void setUp() throws Exception {
        Device.setUp();
        server = Start.startServer();
        app = Robolectric.buildActivity(UpdatesActivity.class).setup().get();
        Device.settle();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Builds a version-2 entry with flag 0, so no uninstall comes first; an empty sha skips the
     * hash check, as the download and space cases with "" show.
     */
    private static UpdateEntry entry(String packageName, String download, String sha) {
        return new UpdateEntry(new AppInfo("App", packageName, 2, "2.0", false, SERVER + download, sha));
    }

    @Test
    public void manifestRowsAreCheckedFieldByField() {
        // After the comment and blank line, three app rows and two remove rows are valid. Each X
        // row and each remaining remove row is expected to break one rule: a one-part package, a
        // part starting with a digit, version 0 or not a number, a flag other than 0 or 1, plain
        // http, a space in the URL, a checksum that is not 64 hex digits, an empty label, too few
        // fields, removing this app or TV Home, a one-part package, or five fields. That makes 14
        // bad lines.
        String list = "# comment\n\n"
                + "A|a.b|1|1.0|0|x.apk\r\n"
                + "B|b.c_d.e|2||1|/y.apk|\n"
                + "C|c.d|3|3|0|HTTPS://h/z.apk|" + "AB".repeat(32) + "\n"
                + " Remove |R|r.s|note\n"
                + "remove|R2|r.t\n"
                + "X|x|1|1|0|a.apk\nX|1x.y|1|1|0|a.apk\nX|x.y|0|1|0|a.apk\nX|x.y|v|1|0|a.apk\n"
                + "X|x.y|1|1|2|a.apk\nX|x.y|1|1|0|http://h/a.apk\nX|x.y|1|1|0|a b.apk\n"
                + "X|x.y|1|1|0|a.apk|abc\n|x.y|1|1|0|a.apk\nX|x.y|1|1|0\n"
                + "remove|Me|ca.velvavik.streamboxupdates\nremove|H|com.gathin.tvhome\n"
                + "remove|R|x\nremove|R|r.s|n|extra\n";
        // The parse runs on this thread and replaces the lists loaded at setup, so the three valid
        // rows are all that listedItems holds afterwards.
        new ManifestParser(app, list, SERVER + "dir/list.txt").run();
        assertEquals(14, app.badLineCount);
        assertEquals(3, app.listedItems.size());
        AppInfo a = app.listedItems.get(0).info, b = app.listedItems.get(1).info, c = app.listedItems.get(2).info;
        // Both "x.apk" and "/y.apk" resolve inside the list's directory dir/, not at the server
        // root, and the CRLF row ending does not reach the URL.
        assertEquals(SERVER + "dir/x.apk", a.url);
        assertEquals("", a.checksum);
        assertFalse(a.needsUninstall || a.erasesData);
        assertEquals(SERVER + "dir/y.apk", b.url);
        assertEquals("", b.versionLabel);
        assertTrue(b.needsUninstall && b.erasesData);
        // An absolute URL is kept as written, upper-case scheme included, while the 64-digit
        // checksum is stored lower-case.
        assertEquals("HTTPS://h/z.apk", c.url);
        assertEquals("ab".repeat(32), c.checksum);
        assertEquals(2, app.removableItems.size());
        // The remove keyword matches with surrounding spaces and in any case, and a three-field
        // remove row gets an empty note.
        assertEquals("note", app.removableItems.get(0).note);
        assertEquals("", app.removableItems.get(1).note);
        // Relative downloads need an https list.
        new ManifestParser(app, "A|a.b|1|1.0|0|x.apk", "http://h/list.txt").run();
        assertEquals(1, app.badLineCount);
    }

    @Test
    public void archiveEntriesBaseApkSizesAndClasses() {
        // A list holding AndroidManifest.xml yields no APKs at all; otherwise only top-level names
        // ending in .apk in any case are kept, in order, so splits/x.apk and a.obb drop out.
        assertEquals(List.of(), UpdateUtils.findApkFiles(new ArrayList<>(List.of("AndroidManifest.xml", "a.apk"))));
        assertEquals(List.of("Base.APK", "config.en.apk"),
                UpdateUtils.findApkFiles(new ArrayList<>(List.of("splits/x.apk", "Base.APK", "config.en.apk", "a.obb"))));
        // The base is "<package>.apk" when present, else the first name not starting with config.
        // or split_, else the first name; an empty list gives null.
        assertEquals("a.b.apk", UpdateUtils.pickBaseApk(new ArrayList<>(List.of("config.xx.apk", "other.apk", "a.b.apk")), "a.b"));
        assertEquals("other.apk", UpdateUtils.pickBaseApk(new ArrayList<>(List.of("config.xx.apk", "split_y.apk", "other.apk")), "a.b"));
        assertEquals("config.en.apk", UpdateUtils.pickBaseApk(new ArrayList<>(List.of("config.en.apk", "split_x.apk")), "a.b"));
        assertNull(UpdateUtils.pickBaseApk(new ArrayList<>(), "a.b"));
        // Sizes use powers of 1024: 524288000 is 500 × 1024² and shows as 500 MB, while 1610612736
        // is 1.5 × 1024³ and is formatted in the default locale, hence String.format in the
        // expectation.
        assertEquals("500 MB", UpdateUtils.formatSize(524288000L));
        assertEquals(String.format("%.1f GB", 1.5), UpdateUtils.formatSize(1610612736L));
        AppInfo five = new AppInfo("A", "a.b", 5, "5", false, SERVER, "");
        // The manifest versionCode 5 is compared with the installed one: -1 (not installed) gives
        // 2, a lower 4 gives 1, and an equal 5 gives 3.
        assertEquals(2, UpdateUtils.classifyUpdate(five, -1));
        assertEquals(1, UpdateUtils.classifyUpdate(five, 4));
        assertEquals(3, UpdateUtils.classifyUpdate(five, 5));
    }

    @Test
    public void downloadedApkMustBeTheAppAndAnArchiveMayHoldNoObb() throws Exception {
        // checkDownloadedApk returns 0 on success or the string id of the failure, and it fills
        // apks with an archive's APK names; a plain APK leaves the list empty.
        ArrayList<String> apks = new ArrayList<>();
        assertEquals(R.string.failed_wrong_app, app.checkDownloadedApk(entry("org.example.player", "", ""),
                new File("stubs/server/weather-1.apk"), apks));
        assertEquals(0, app.checkDownloadedApk(entry("org.example.player", "", ""), new File("stubs/server/player-3.apk"), apks));
        assertEquals(List.of(), apks);
        assertEquals(0, app.checkDownloadedApk(entry("org.example.games", "", ""), new File("stubs/server/games-2.zip"), apks));
        assertEquals(List.of("base.apk", "config.en.apk"), apks);
        // A zip with a base APK of the right package plus an entry named like an .obb; the entry's
        // empty body is already enough for failed_obb.
        File obb = new File(app.getCacheDir(), "obb.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb))) {
            zip.putNextEntry(new ZipEntry("base.apk"));
            zip.write(Files.readAllBytes(new File("stubs/server/player-3.apk").toPath()));
            zip.putNextEntry(new ZipEntry("main.1.org.example.player.obb"));
        }
        assertEquals(R.string.failed_obb, app.checkDownloadedApk(entry("org.example.player", "", ""), obb, new ArrayList<>()));
    }

    @Test
    public void downloadShowsProgressAndRefusesBadHashMissingFileAndLowSpace() throws Exception {
        File file = new File(app.getCacheDir(), "download.apk");
        UpdateEntry good = entry("org.example.weather", "weather-1.apk",
                "6c2697ddf27a964079d34b783276c26239833471f43430f17fac1fae06e9cc20");
        // Progress text is posted to the main looper, so the view is read only after the looper is
        // idled.
        good.statusView = new TextView(app);
        assertEquals(0, app.downloadApk(good, file));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("100%", good.statusView.getText().toString());
        // 64 zeros form a valid checksum that does not match, so the file downloads but fails the
        // hash.
        assertEquals(R.string.failed_checksum, app.downloadApk(entry("org.example.weather", "weather-1.apk", "0".repeat(64)), file));
        assertEquals(R.string.failed_download, app.downloadApk(entry("org.example.weather", "missing.apk", ""), file));
        // Device.setStorage divides by 4096-byte blocks, so 1000 available bytes register as zero
        // free blocks.
        Device.setStorage(1L << 30, 1000);
        assertEquals(R.string.failed_space, app.downloadApk(entry("org.example.weather", "weather-1.apk", ""), file));
    }

    @Test
    public void resultsGoToConfirmationThenRemovalThenTheUpdate() {
        // The fourth entry of the list loaded at setup is the Radio update, whose row uninstalls
        // first.
        UpdateEntry radio = app.listedItems.get(3);
        app.currentItem = radio;
        app.uninstallingFirst = true;
        Intent confirm = new Intent("confirm");
        // A pending-user-action status starts the intent carried in EXTRA_INTENT and leaves
        // uninstallingFirst set.
        app.packageReceiver.onReceive(app, new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        assertEquals("confirm", shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(app.uninstallingFirst);
        // With pendingItem set, a status goes to that item: it is cleared and Toolbox's message is
        // shown, while currentItem stays Radio.
        app.pendingItem = app.removableItems.get(0);
        app.packageReceiver.onReceive(app, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        assertEquals("Toolbox was not removed", app.statusView.getText().toString());
        assertNull(app.pendingItem);
        assertSame(radio, app.currentItem);
        // With no pendingItem, the failure belongs to Radio's removal step: uninstallingFirst is
        // cleared and the status names Radio.
        app.packageReceiver.onReceive(app, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE));
        assertFalse(app.uninstallingFirst);
        assertEquals("Radio: could not remove the old version", app.statusView.getText().toString());
    }
}
