/*
 * The start: the host's side of a run of the app. It starts the update server stand-in and the
 * device stand-in, opens UpdatesActivity under Robolectric, waits until the list has loaded and
 * prints the screen. Each argument names a text on the screen: the view that shows it is clicked,
 * the work that this sets off runs to its end, and the screen is printed again. As the host, it
 * returns from each screen that the app opens, and plays the TV Home chooser by making TV Home
 * the Home app.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import ca.velvavik.streamboxupdates.R;
import ca.velvavik.streamboxupdates.UpdatesActivity;

import com.sun.net.httpserver.HttpsServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public final class Start {
    public static void main(String[] args) {
        System.setProperty("start.clicks", String.join("\n", args));
        System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Device.setUp();
        HttpsServer server = startServer();
        ActivityController<UpdatesActivity> app = Robolectric.buildActivity(UpdatesActivity.class).setup();
        host(app);
        System.out.println(screen(app.get()));
        for (String text : System.getProperty("start.clicks", "").split("\n")) {
            if (text.isEmpty()) continue;
            System.out.println("> " + text);
            if (!click(app.get(), text)) System.out.println("nothing on the screen shows " + text);
            host(app);
            System.out.println(screen(app.get()));
        }
        server.stop(0);
    }

    public static HttpsServer startServer() throws Exception {
        return UpdateServer.start(new File("stubs/server"),
                RuntimeEnvironment.getApplication().getString(R.string.updates_url));
    }

    /** Lets the work run out, prints each screen the app opens, and comes back from it. */
    public static void host(ActivityController<UpdatesActivity> app) throws Exception {
        Device.settle();
        Intent opened;
        while ((opened = shadowOf(app.get()).getNextStartedActivity()) != null) {
            System.out.println("opened: " + opened.getAction());
            if (app.get().isFinishing()) break;
            if ("com.gathin.tvhome.action.REQUEST_HOME".equals(opened.getAction())) {
                Device.makeHome("com.gathin.tvhome");
                shadowOf(app.get()).receiveResult(opened, Activity.RESULT_OK, null);
            } else {
                app.pause().stop().restart().start().resume();
            }
            Device.settle();
        }
    }

    /** What the screen shows, a line a thing. */
    public static String screen(UpdatesActivity activity) {
        StringBuilder out = new StringBuilder();
        for (int id : new int[] {R.id.updateAll, R.id.removeMode, R.id.close}) {
            Button button = activity.findViewById(id);
            if (button.getVisibility() == View.VISIBLE) out.append('[').append(button.getText()).append("] ");
        }
        out.append("\nstorage: ").append(((TextView) activity.findViewById(R.id.storageText)).getText())
                .append(" (").append(((ProgressBar) activity.findViewById(R.id.storageBar)).getProgress()).append("% used)\n");
        for (int i = 0; i < activity.rowsLayout.getChildCount(); i++) {
            View row = activity.rowsLayout.getChildAt(i);
            if (row instanceof TextView) out.append("== ").append(((TextView) row).getText()).append(" ==\n");
            else out.append("  ").append(text(row, R.id.name)).append(" | ").append(text(row, R.id.detail))
                    .append(" | ").append(text(row, R.id.action)).append('\n');
        }
        if (activity.statusView.getVisibility() == View.VISIBLE)
            out.append("status: ").append(activity.statusView.getText()).append('\n');
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("dialog: ").append(shadowOf(dialog).getTitle()).append('\n')
                    .append(shadowOf(dialog).getMessage()).append('\n');
            for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE})
                if (dialog.getButton(which).getVisibility() == View.VISIBLE)
                    out.append('[').append(dialog.getButton(which).getText()).append("] ");
            out.append('\n');
        }
        if (activity.isFinishing()) out.append("(the app has finished)\n");
        return out.toString();
    }

    private static CharSequence text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText();
    }

    /** Clicks the view that shows text: in an open dialog, else a button or row of the app. */
    public static boolean click(UpdatesActivity activity, String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) return find(dialog.getWindow().getDecorView(), text);
        return find(activity.getWindow().getDecorView(), text);
    }

    private static boolean find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return false;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null)
                if (v.isClickable()) return v.performClick();
            return false;
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (find(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }
}
