/*
 * Drives the app's menu screens under Robolectric: the settings, the logs, and the three lists
 * shown after sign-in. The tests check what each screen shows, stores and sends. Each test builds
 * its activity, clicks a menu item through the activity's shadow, and runs the main looper with
 * idle() so that posted work finishes before views are read. The list tests go through firstRow,
 * which returns the row count followed by the first row's texts, so one string comparison covers
 * both. Shared preferences and external storage are read directly to check what the screens
 * persist.
 */
package com.jalrevex.profusionio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalrevex.profusionio.common.PrefernsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The settings, the logs and the signed-in lists, reached from the app's menus.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void thePingTimeChosenInSettingsIsKept() {
        Intro intro = Robolectric.setupActivity(Intro.class);
        // The settings screen opens from Intro's menu, and idle() lets it appear before its
        // spinner is looked up.
        shadowOf(intro).clickMenuItem(R.id.action_settings);
        idle();
        Spinner pingTime = intro.findViewById(R.id.spinnerPingTime);
        // Position 0 is checked by its label before another position is chosen, so a change in the
        // spinner's contents shows up here.
        assertEquals("100 milliseconds", pingTime.getItemAtPosition(0));

        // Choosing position 2 must be written under ping_time_position in the file named by
        // prefLibrary. The read defaults to 0, so a missing key fails against the expected 2.
        pingTime.setSelection(2);
        idle();
        Context app = RuntimeEnvironment.getApplication();
        assertEquals(2, app.getSharedPreferences(app.getString(R.string.prefLibrary), 0).getInt("ping_time_position", 0));

        // A fresh Intro has to read the stored position back, so the choice outlives the activity
        // that made it.
        Intro again = Robolectric.setupActivity(Intro.class);
        shadowOf(again).clickMenuItem(R.id.action_settings);
        idle();
        assertEquals(2, ((Spinner) again.findViewById(R.id.spinnerPingTime)).getSelectedItemPosition());
    }

    @Test
    public void settingsLogMailsBothLogsWithTheMobileNumberAndCallsSupport() {
        Intro intro = Robolectric.setupActivity(Intro.class);
        shadowOf(intro).clickMenuItem(R.id.action_logs);
        // The logs item starts SettingsLog by intent. That same intent is reused to build the
        // screen, so it is set up exactly as the menu asked.
        Intent opened = shadowOf(intro).getNextStartedActivity();
        assertEquals(SettingsLog.class.getName(), opened.getComponent().getClassName());

        // The number is stored before SettingsLog is set up, because the mail body is expected to
        // carry it.
        PrefernsUtil.setUserMobileNumber(RuntimeEnvironment.getApplication(), "5550199");
        SettingsLog settingsLog = Robolectric.buildActivity(SettingsLog.class, opened).setup().get();
        settingsLog.findViewById(R.id.btnLogEmail).performClick();
        Intent chooser = shadowOf(settingsLog).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The mail goes through a chooser, and the actual send intent is the chooser's
        // EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        ArrayList<Uri> logs = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Both logs are attached through the app's FileProvider, in this order. Comparing the
        // list's toString checks order and count in one step.
        assertEquals("[content://com.jalrevex.profusionio.fileprovider/profusion_log/connect_existing_profusion.txt, "
                + "content://com.jalrevex.profusionio.fileprovider/profusion_log/setup_new_profusion.txt]", logs.toString());
        // The body has two spaces after the colon, and they are matched exactly.
        assertEquals("Mobile Number:  5550199", mail.getStringExtra(Intent.EXTRA_TEXT));

        settingsLog.findViewById(R.id.textViewCallSupport).performClick();
        Intent dial = shadowOf(settingsLog).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5550100123", dial.getDataString());
    }

    @Test
    public void connectExistingSavesItsLogOnPause() throws Exception {
        // The phone is put on a network with nothing in range before ConnectExisting is built.
        Phone.onWifi();
        // Pausing is what should write the log, which is then read from PROFUSION_LOG on external
        // storage.
        Robolectric.buildActivity(ConnectExisting.class).setup().pause();

        File log = new File(Environment.getExternalStorageDirectory(), "PROFUSION_LOG/connect_existing_profusion.txt");
        String text = new String(Files.readAllBytes(log.toPath()));
        // The whole log is passed as the failure message, so a mismatch shows what was written.
        assertTrue(text, text.startsWith("******AppVersion******++++++++++++++++++1.0++++"));
        assertTrue(text.contains("ConnectExist_Fragment"));
    }

    @Test
    public void messagesListTheSampleMessages() {
        List<String> row = firstRow(R.id.action_messages, R.id.listViewMessages, R.id.textViewTitle, R.id.textViewMessage);
        // The first element is the list's row count, and the rest are the first row's texts.
        assertEquals("[3, Welcome, Your ProFusion is ready to play.]", row.toString());
    }

    @Test
    public void trackHistoryListsTheSampleTracks() {
        List<String> row = firstRow(R.id.action_track_history, R.id.listViewTrackHistory,
                R.id.textViewTitle, R.id.textViewArtist, R.id.textViewAlbum);
        assertEquals("[3, Morning Light, The Quiet Hours, First Days]", row.toString());
    }

    @Test
    public void scheduleControlListsTheSampleSchedule() {
        List<String> row = firstRow(R.id.action_schedule_control, R.id.listViewScheduleControl,
                R.id.textViewNumber, R.id.textViewTime, R.id.textViewAudio);
        assertEquals("[3, 1, 08:00 - 12:00, Morning Mix]", row.toString());
    }

    @Test
    public void aListThatBecomesEmptyShowsOneBlankRowInTheRowItReuses() {
        Activity activity = Robolectric.setupActivity(LoggedInActivity.class);
        ListView parent = new ListView(activity);
        // Each sample list is cleared in place below, and the test relies on each adapter reading
        // the same list it was given.
        List<ArrayList<?>> data = List.of(TestData.createMessages(), TestData.createTrackHistory(),
                TestData.createScheduleControl());
        List<BaseAdapter> adapters = List.of(new CustomAdapterMessages(activity, data.get(0), null),
                new CustomAdapterTrackHistory(activity, data.get(1), null),
                new CustomAdapterScheduleControl(activity, data.get(2), null));
        // These are the first text views of each adapter's row, in the same order as the adapters.
        int[] firstText = {R.id.textViewTitle, R.id.textViewTitle, R.id.textViewNumber};

        for (int i = 0; i < 3; i++) {
            // The row is made while data exists, then passed back as convertView after the data is
            // cleared. An empty list still reports one row, and that reused row must come back
            // with blank text and no click listener.
            View row = adapters.get(i).getView(0, null, parent);
            data.get(i).clear();
            assertEquals(1, adapters.get(i).getCount());
            row = adapters.get(i).getView(0, row, parent);
            assertEquals("", text(row, firstText[i]));
            assertFalse(row.hasOnClickListeners());
        }
    }

    /**
     * Opens a list from LoggedInActivity's menu: its row count, then the first row's texts.
     */
    private static List<String> firstRow(int menuItem, int listId, int... textIds) {
        LoggedInActivity activity = Robolectric.setupActivity(LoggedInActivity.class);
        shadowOf(activity).clickMenuItem(menuItem);
        idle();
        ListView list = activity.findViewById(listId);
        // getView(0, null, list) inflates the first row straight from the adapter, so no layout
        // pass of the ListView is needed.
        View row = list.getAdapter().getView(0, null, list);
        List<String> texts = new ArrayList<>();
        texts.add(String.valueOf(list.getCount()));
        for (int id : textIds) {
            texts.add(text(row, id));
        }
        return texts;
    }

    /**
     * The id must name a TextView in the row. If it is absent, findViewById gives null and getText
     * throws NullPointerException.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void idle() {
        // Runs the main-looper tasks that are due now without moving its clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
