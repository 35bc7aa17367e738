/*
 * Drives the main activity (the `activity` inherited from AppTest) through its menu into the
 * Twitter users screen, the Twitter message history, the background service and the tutorials
 * dialog, and checks both the views and the stored data. open turns a menu click into a running
 * activity built from the recorded intent. fillForm and confirm act on whichever dialog was shown
 * last, so each must follow the click that opened its dialog. row inflates a fresh list row from
 * the adapter, so a test calls it again after each change instead of keeping an old row. Results
 * are read from ActivityMain.controller, ActivityMain.controllerTwitter and activity.usersTwitter
 * as well as from the screens.
 */
package com.lorvovik.virtuino_hmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TwitterServiceTest extends AppTest {

    /** Opens a screen through the menu item and starts the activity it asked for. */
    <T extends android.app.Activity> ActivityController<T> open(int menuItem, Class<T> type) {
        // Runs the activity's menu handler; under Robolectric the startActivity it makes is only
        // recorded, and the next line takes that recorded intent.
        shadowOf(activity).clickMenuItem(menuItem);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Fails here if the menu item starts some other screen, before the activity is built under
        // the wrong class.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The recorded intent is passed on so the new activity sees the same extras; setup() takes
        // it through create, start and resume so its views are ready.
        return Robolectric.buildActivity(type, intent).setup();
    }

    static void confirm() {
        // Presses OK on the most recently shown alert dialog, so a confirmation must already be
        // open or this throws on null.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever the click handler posted to the main thread before the test reads lists or
        // the database.
        ShadowLooper.idleMainLooper();
    }

    static void fillForm(String name, String friendly, boolean receive, boolean send) {
        // The first argument goes into ET_phoneNumber and is what later shows as the stored
        // twitterName (see the asserts on "bob" and "bobby" below).
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.ET_phoneNumber)).setText(name);
        ((EditText) d.findViewById(R.id.ET_name)).setText(friendly);
        ((CheckBox) d.findViewById(R.id.CB_receive)).setChecked(receive);
        ((CheckBox) d.findViewById(R.id.CB_send)).setChecked(send);
        // Submitting with IV_OK; on a refused entry the dialog stays open, as emptyNameIsRefused
        // shows.
        d.findViewById(R.id.IV_OK).performClick();
    }

    static View row(ListView lv, int i) {
        // convertView is null, so the adapter inflates a new row holding its current data rather
        // than reusing a view.
        return lv.getAdapter().getView(i, null, lv);
    }

    @Test
    public void recipientsAreAddedEditedAndDeleted() {
        // imageView1 opens the empty form that fillForm fills; it is clicked once per new
        // recipient.
        ActivityTwitterlUsers users = open(R.id.menu_twitter_users, ActivityTwitterlUsers.class).get();
        users.findViewById(R.id.imageView1).performClick();
        fillForm("alice", "Alice", true, false);
        users.findViewById(R.id.imageView1).performClick();
        // An empty friendly name is accepted; only the first field is checked.
        fillForm("bob", "", false, true);
        ListView lv = users.getListView();
        assertEquals(2, lv.getAdapter().getCount());
        // Rows keep the order they were added: row 0 is alice (receive only), so its receive label
        // shows and its send label is gone, and row 1, bob (send only), is the reverse.
        assertEquals(View.VISIBLE, row(lv, 0).findViewById(R.id.TV_receive_info).getVisibility());
        assertEquals(View.GONE, row(lv, 0).findViewById(R.id.TV_send_info).getVisibility());
        assertEquals(View.GONE, row(lv, 1).findViewById(R.id.TV_receive_info).getVisibility());
        assertEquals(View.VISIBLE, row(lv, 1).findViewById(R.id.TV_send_info).getVisibility());
        // The users screen writes through to the main activity's list as well as to its own.
        assertEquals(2, activity.usersTwitter.size());

        // Tapping position 1 opens the edit form for bob, prefilled with his name.
        lv.performItemClick(null, 1, 1);
        assertEquals("bob", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.ET_phoneNumber)).getText().toString());
        fillForm("bobby", "Bob", true, true);
        // The list view is fetched again and a new row inflated, so the edit must have reached the
        // adapter.
        assertEquals("bobby", ((TextView) row(users.getListView(), 1).findViewById(R.id.TV_name)).getText().toString());

        // Deleting alice, the first row, waits for the confirmation that confirm() accepts.
        row(users.getListView(), 0).findViewById(R.id.IV_del).performClick();
        confirm();
        // One user is left in the database after deleting one of two.
        assertEquals(1, ActivityMain.controller.getAllTwitterUsers(-1).size());
        assertEquals("bobby", activity.usersTwitter.get(0).twitterName);
        // The receive box checked in the edit is stored as the int 1.
        assertEquals(1, activity.usersTwitter.get(0).receive);
    }

    @Test
    public void emptyNameIsRefused() {
        ActivityTwitterlUsers users = open(R.id.menu_twitter_users, ActivityTwitterlUsers.class).get();
        users.findViewById(R.id.imageView1).performClick();
        // A name of two spaces counts as empty, so blanks are trimmed before the check.
        fillForm("  ", "Nobody", true, true);
        // The refusal is shown with the terminal_enter_command string as a toast.
        assertEquals(users.getString(R.string.terminal_enter_command), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Nothing reaches the database when the name is refused.
        assertEquals(0, ActivityMain.controller.getAllTwitterUsers(-1).size());
    }

    /**
     * Writes a message straight into the Twitter store, bypassing any screen, so the history
     * starts with known rows.
     */
    static void store(long date, int status, String text) {
        ClassTwitterInfo m = new ClassTwitterInfo();
        m.date = date;
        m.status = status;
        m.message = text;
        m.twitterName = "alice";
        // Status 0 gets an empty status text and any other status gets "rejected", which the
        // history then shows.
        m.statusText = status == 0 ? "" : "rejected";
        ActivityMain.controllerTwitter.insertTwitterMessage(m);
    }

    static String text(View row) {
        return ((TextView) row.findViewById(R.id.TV_smsText)).getText().toString();
    }

    @Test
    public void historyListsNewestFirstDeletesOneAndClearsAll() {
        // Dates are inserted as 1000, 3000, 2000, so the expected order third, second, first
        // proves the list sorts by date descending rather than by insertion.
        store(1000, 0, "first");
        store(3000, 1, "third");
        store(2000, 0, "second");
        ActivityController<ActivityTwitterlHistory> c = open(R.id.menu_twitter_history, ActivityTwitterlHistory.class);
        ListView lv = c.get().findViewById(R.id.LV_smsList);
        assertEquals("third", text(row(lv, 0)));
        assertEquals("second", text(row(lv, 1)));
        assertEquals("first", text(row(lv, 2)));
        // getCreatedFromResId names the drawable resource the icon was made from: the rejected
        // message (status 1) gets twitter_red and the accepted one twitter_green.
        assertEquals(R.drawable.twitter_red, shadowOf(((ImageView) row(lv, 0).findViewById(R.id.IV_email)).getDrawable()).getCreatedFromResId());
        assertEquals("rejected", ((TextView) row(lv, 0).findViewById(R.id.TV_status2)).getText().toString());
        assertEquals(R.drawable.twitter_green, shadowOf(((ImageView) row(lv, 1).findViewById(R.id.IV_email)).getDrawable()).getCreatedFromResId());

        // Deletes "second", the middle row.
        row(lv, 1).findViewById(R.id.IV_del).performClick();
        confirm();
        // The same lv is checked after pause and resume, so the refreshed data must land in that
        // view's adapter.
        c.pause().resume();
        assertEquals(2, lv.getAdapter().getCount());
        assertEquals("third", text(row(lv, 0)));
        assertEquals("first", text(row(lv, 1)));

        // IV_clear_sms removes every message once confirmed, from the adapter and from the
        // database.
        c.get().findViewById(R.id.IV_clear_sms).performClick();
        confirm();
        assertEquals(0, lv.getAdapter().getCount());
        assertEquals(0, ActivityMain.controllerTwitter.getAllTwitterMessages(-1).size());
    }

    @Test
    public void historyWithManyEqualDatesOpensNewestFirst() {
        // Dates cycle 0, 1, 2, so eleven messages (m2, m5 … m32's predecessor m29) share the
        // newest date 2; m2 at the top shows ties keep the order they were stored in.
        for (int i = 0; i < 32; i++) store(i % 3, 0, "m" + i);
        ListView lv = open(R.id.menu_twitter_history, ActivityTwitterlHistory.class).get().findViewById(R.id.LV_smsList);
        // All 32 messages are listed, none cut off.
        assertEquals(32, lv.getAdapter().getCount());
        assertEquals("m2", text(row(lv, 0)));
    }

    @Test
    public void menuStartsServiceWhoseNotificationOpensMain() {
        shadowOf(activity).clickMenuItem(R.id.menu_service_start);
        // Starting a service is recorded on the application's shadow, and this takes its intent.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // create().startCommand(0, 1) runs onCreate and onStartCommand with flags 0 and start ID
        // 1, which is where the service goes to the foreground.
        BackgroundService service = Robolectric.buildService(BackgroundService.class, started).create().startCommand(0, 1).get();
        Notification n = shadowOf(service).getLastForegroundNotification();
        String appName = activity.getString(R.string.app_name);
        assertEquals(appName, n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The notification text is the app name, a space, then the service_info string.
        assertEquals(appName + " " + activity.getString(R.string.service_info), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the notification opens ActivityMain: the pending intent's saved intent names
        // that class.
        assertEquals(ActivityMain.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        shadowOf(activity).clickMenuItem(R.id.menu_service_stop);
        // The stop menu item asks the system to stop that same service class.
        assertEquals(BackgroundService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void tutorialsListItsItemsAndTapOpensAddress() {
        // The tutorials menu shows an alert dialog holding a list, one row per entry of
        // R.array.tutorials.
        shadowOf(activity).clickMenuItem(R.id.menu_tutorials);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ListView lv = d.getListView();
        String[] rows = activity.getResources().getStringArray(R.array.tutorials);
        assertEquals(rows.length, lv.getAdapter().getCount());
        // Each entry is split on "|" (escaped because split takes a regex); field 0 is the row's
        // shown name.
        for (int i = 0; i < rows.length; i++)
            assertEquals(rows[i].split("\\|")[0], ((TextView) row(lv, i).findViewById(R.id.TV_tutorialName)).getText().toString());
        // Tapping row 1 starts an ACTION_VIEW intent whose data is field 3 of entry 1.
        lv.performItemClick(null, 1, 1);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(rows[1].split("\\|")[3], view.getDataString());
    }
}
