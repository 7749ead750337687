/*
 * Checks that opening Main after login, or a boot broadcast with messages switched on, schedules a
 * repeating 30-second AlarmManager poll of AlarmInfoService, that running the poll posts
 * notification 101, and that the notification opens MessageNotification, which lists the unread
 * alarms and marks them read. setUp starts the server and clears SafeApplication.hasShowAlarmId, a
 * static map that lives as long as the process and so outlasts each test. tearDown stops the
 * server. The helpers alarmPoll, startService and runPoll find the scheduled PendingIntent, fire
 * it and build the service it starts, because Robolectric only records a started service and never
 * runs it.
 */
package com.bratara.MTSafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bratara.MTSafe.common.SettingTools;
import com.bratara.MTSafe.datastructure.AlarmInfoSimple;
import com.bratara.MTSafe.service.AlarmInfoService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/** Alarm polling (started by Main and at boot), its notification, and the unread-alarm list that the notification opens. */
@RunWith(RobolectricTestRunner.class)
public class AlarmNotificationTest {

    /**
     * JUnit makes a new instance for each test, so these fields are read again from that test's
     * application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        // Cleared so that each test's first poll starts with no shown ids and therefore posts a
        // notification.
        SafeApplication.hasShowAlarmId.clear(); // alarms shown earlier in this process
    }

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    @Test
    public void mainStartsPollingThatNotifiesOnlyNewAlarms() throws Exception {
        // loginAsDemo returns the intent that Main is started with; setup() runs create, start and
        // resume, and that is where the poll gets scheduled.
        Robolectric.buildActivity(MainActivity.class, TestSupport.loginAsDemo()).setup();
        ShadowAlarmManager.ScheduledAlarm poll = alarmPoll();
        // The repeat interval is 30000 ms, which is 30 seconds.
        assertEquals(30000, poll.getIntervalMs());
        Notification shown = runPoll(poll);
        assertEquals(R.layout.message_notify, shown.contentView.getLayoutId());
        // Sending the content intent only records the activity start in the shadow application;
        // the next line reads that record.
        shown.contentIntent.send();
        assertEquals(MessageNotification.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        notifications.cancel(101); // the next poll sends the ids already shown and gets nothing new
        // A second poll runs. It must find nothing new, since the first poll's alarms are now
        // marked as shown.
        startService(poll);
        // Waits until the service has stored the shown alarm ids in the READ_ALARMS setting.
        TestSupport.waitFor(() -> !new SettingTools(app).getStringShared("READ_ALARMS").isEmpty());
        // Waits another 1.5 s of wall time so that a late notification would have time to appear
        // before the test checks that none did.
        long end = System.currentTimeMillis() + 1500;
        TestSupport.waitFor(() -> System.currentTimeMillis() > end);
        // The setting holds five comma-separated ids, the same five alarms that the list shows in
        // the next test.
        assertEquals(5, new SettingTools(app).getStringShared("READ_ALARMS").split(",").length);
        assertNull(shadowOf(notifications).getNotification(101));
    }

    @Test
    public void bootCompletedStartsPollingWhenMessagesAreOn() throws Exception {
        TestSupport.loginAsDemo();
        // The receiver class is taken from the manifest's declaration for this action and built by
        // reflection with a new instance for each broadcast. A change to the manifest entry is
        // therefore tested too.
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // the receiver the manifest declares for the broadcast, run as the system runs it
        ActivityInfo declared = app.getPackageManager().queryBroadcastReceivers(boot, 0).get(0).activityInfo;
        // With received_message off, the receiver must schedule no alarm at all. The check comes
        // after the first onReceive.
        new SettingTools(app).setBooleanShared("received_message", false);
        ((BroadcastReceiver) Class.forName(declared.name).newInstance()).onReceive(app, boot);
        assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
        // With received_message on, the same broadcast schedules the 30-second poll.
        new SettingTools(app).setBooleanShared("received_message", true);
        ((BroadcastReceiver) Class.forName(declared.name).newInstance()).onReceive(app, boot);
        assertEquals(30000, alarmPoll().getIntervalMs());
    }

    @Test
    public void notificationOpensTheUnreadAlarmsAndMarksThemRead() throws Exception {
        Robolectric.buildActivity(MainActivity.class, TestSupport.loginAsDemo()).setup();
        // Runs the first poll and taps its notification, which records a start of
        // MessageNotification.
        runPoll(alarmPoll()).contentIntent.send();
        // Builds MessageNotification from the exact intent that the notification started.
        MessageNotification messages = Robolectric.buildActivity(MessageNotification.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ListView list = (ListView) messages.findViewById(R.id.listview_message_notification);
        assertEquals(5, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list); // alarm 501: the address of its own position
        TextView address = (TextView) row.findViewById(R.id.tv_message_address);
        // The address is looked up asynchronously, and the row shows the loading string until the
        // lookup returns.
        TestSupport.waitFor(() -> !address.getText().toString().equals(app.getString(R.string.loading)));
        // Title, car name and address are joined with "|" so one assertion checks all three texts
        // of row 0.
        assertEquals("Power on:|Car 1|Nanshan District, Shenzhen, Guangdong (1.5 km)", ((TextView) row.findViewById(R.id.tv_message_title)).getText()
                + "|" + ((TextView) row.findViewById(R.id.tv_message_carname)).getText() + "|" + address.getText());
        TextView cellAddress = list.getAdapter().getView(2, null, list).findViewById(R.id.tv_message_address);
        TestSupport.waitFor(() -> !cellAddress.getText().toString().equals(app.getString(R.string.loading)));
        assertEquals("Futian District, Shenzhen, Guangdong (3.7 km)", cellAddress.getText().toString()); // 503, no GPS fix: its cell's address
        View recycled = list.getAdapter().getView(2, null, list); // its cell lookup answers from the cache
        list.getAdapter().getView(0, recycled, list); // but the row is bound to 501 first
        // Runs the main-looper tasks queued by both bindings, so a late result for position 2
        // would already have overwritten the row before the check.
        ShadowLooper.idleMainLooper();
        assertEquals(address.getText().toString(), ((TextView) recycled.findViewById(R.id.tv_message_address)).getText().toString());
        // Opening the list must have set Read on every alarm that was shown.
        for (AlarmInfoSimple alarm : SafeApplication.hasShowAlarmId.values()) {
            assertTrue(alarm.Read);
        }
        messages.changeLanguageListener.afterChangeLanguage(); // rebuilt in another language: the same alarms
        assertEquals(5, ((ListView) messages.findViewById(R.id.listview_message_notification)).getAdapter().getCount());
        // A new MessageNotification started with a plain intent lists nothing, because all five
        // alarms are now read.
        MessageNotification again = Robolectric.buildActivity(MessageNotification.class, new Intent(app, MessageNotification.class)).setup().get();
        assertEquals(0, ((ListView) again.findViewById(R.id.listview_message_notification)).getAdapter().getCount());
    }

    /**
     * Returns the first scheduled alarm whose PendingIntent targets AlarmInfoService. Alarms
     * without an operation are skipped, and if no alarm matches, an AssertionError names the
     * problem.
     */
    private ShadowAlarmManager.ScheduledAlarm alarmPoll() {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (alarm.operation != null && AlarmInfoService.class.getName().equals(
                    shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                return alarm;
            }
        }
        throw new AssertionError("no alarm poll scheduled");
    }

    /** Fires the alarm's PendingIntent as AlarmManager does and runs the service it starts. */
    private void startService(ShadowAlarmManager.ScheduledAlarm poll) throws Exception {
        // send() only records the service start. The service is then built from that recorded
        // intent, and onStartCommand runs with flags 0 and startId 1.
        poll.operation.send();
        Robolectric.buildService(AlarmInfoService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    private Notification runPoll(ShadowAlarmManager.ScheduledAlarm poll) throws Exception {
        startService(poll);
        // The service's work finishes on another thread, so this waits until notification 101 has
        // been posted.
        TestSupport.waitFor(() -> shadowOf(notifications).getNotification(101) != null);
        return shadowOf(notifications).getNotification(101);
    }
}
