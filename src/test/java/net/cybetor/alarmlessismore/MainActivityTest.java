/*
 * Drives MainActivity through its screen under Robolectric and checks both what the user sees and
 * what the activity leaves in the shadowed AlarmManager, NotificationManager and default shared
 * preferences. The helpers launch from the launch intent, click views and then flush the main
 * looper, and pick times through the real TimePickerDialog. Tests follow the order launch, pick,
 * start, and they derive their times from the wall clock at run time, so several checks allow a
 * few minutes of slack.
 */
package net.cybetor.alarmlessismore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.util.DataSource;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * One day in milliseconds is 86,400,000, which still fits in an int. It serves as the expected
     * repeat interval and as the bound for a pick that is moved to tomorrow.
     */
    private static final long DAY = 24 * 60 * 60 * 1000;

    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
    private final ShadowNotificationManager notifications = shadowOf(context.getSystemService(NotificationManager.class));
    /**
     * launch() sets this, and each new launch replaces it, so view() and click() act on the most
     * recent activity.
     */
    private ActivityController<MainActivity> controller;

    private void launch() {
        // setup() takes the activity through create, start and resume and makes it visible before
        // any test touches its views.
        controller = Robolectric.buildActivity(MainActivity.class, context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup();
    }

    private TextView view(int id) {
        return (TextView) controller.get().findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        // Runs the work the click posted, such as showing the dialog, so that the assertions that
        // follow see its effects.
        ShadowLooper.idleMainLooper();
    }

    /** Picks now plus minutes with the picker's OK button; returns it as HH:mm. */
    private String pick(int minutes) {
        click(R.id.set_timer_button);
        // Adding minutes can cross midnight, for example 23:30 plus 120 gives 01:30. Only the hour
        // and minute reach the dialog, so moving the date is left to the activity.
        Calendar time = Calendar.getInstance();
        time.add(Calendar.MINUTE, minutes);
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
        // Clicking OK makes the dialog itself call onTimeSet with the updated hour and minute, as
        // a user's tap would.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return new SimpleDateFormat("HH:mm").format(time.getTime());
    }

    private void launchAndStart(int minutes) {
        launch();
        pick(minutes);
        click(R.id.start_timer_button);
    }

    /**
     * This is the shared end state after a countdown finishes or after a cancel.
     */
    private void assertStoppedAndStartWorks() {
        assertEquals(0, notifications.size());
        assertTrue(view(R.id.start_timer_button).hasOnClickListeners());
        assertEquals(Color.BLACK, view(R.id.start_timer_button).getCurrentTextColor());
    }

    @Test
    public void launchShowsFinishedOrTheStoredFutureTimeAndLoadsTheAd() {
        launch();
        // The ad stub sets "Ad" only inside loadAd, so this text proves the activity issued a
        // request.
        assertEquals(context.getString(R.string.timer_finished), view(R.id.settime_text).getText());
        assertEquals("Ad", view(R.id.adView).getText());

        // Twelve hours ahead is always in the future, so the stored time is shown instead of the
        // finished text. commit() writes synchronously, before the second launch reads the value.
        long future = System.currentTimeMillis() + DAY / 2;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("setTime", future).commit();
        launch();
        assertEquals(new SimpleDateFormat("HH:mm").format(future), view(R.id.settime_text).getText());
    }

    @Test
    public void pickOpensAtCreationTimeShowsThePickAndMovesAPastTimeToTomorrow() {
        launch();
        // Captured before pick() so that it matches the dialog's opening time. "H:m" leaves out
        // zero padding, to match the concatenated ints below, for example 9:5 for 09:05.
        String created = new SimpleDateFormat("H:m").format(System.currentTimeMillis());
        assertEquals(pick(120), view(R.id.settime_text).getText());
        // The latest dialog is still the picker that was just closed, and its shadow remembers the
        // hour and minute it was created with.
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(created, shadowOf(dialog).getHourOfDay() + ":" + shadowOf(dialog).getMinute());

        // One minute ago is already past, so the started alarm must fall nearly a day ahead. The
        // three-minute margin covers the seconds lost by picking at minute resolution and the time
        // the test takes.
        assertEquals(pick(-1), view(R.id.settime_text).getText());
        click(R.id.start_timer_button);
        long wait = alarms.peekNextScheduledAlarm().getTriggerAtMs() - System.currentTimeMillis();
        assertTrue(wait > DAY - 3 * 60 * 1000 && wait <= DAY);
    }

    @Test
    public void startArmsADailyAlarmCountsDownAndNotifiesOnlyForAFutureTime() {
        // Under Robolectric this changes the default time zone, so the local times below run at a
        // half-hour offset from UTC.
        context.getSystemService(AlarmManager.class).setTimeZone("Asia/Kolkata");
        launch();
        // Starting before any time has been picked must not arm an alarm.
        click(R.id.start_timer_button);
        assertNull(alarms.peekNextScheduledAlarm());

        pick(120);
        click(R.id.start_timer_button);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(DAY, alarm.getIntervalMs());
        assertEquals(AlarmManagerBroadcastReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // The stored setTime equals the first trigger, and that stored value is what a later
        // launch shows.
        assertEquals(alarm.getTriggerAtMs(), PreferenceManager.getDefaultSharedPreferences(context).getLong("setTime", 0));
        // For example, picking at 10:00:40 sets the target to 12:00 and leaves 1:59:20. The
        // pattern accepts 1:50:00 through 1:59:59.
        assertTrue(view(R.id.countdown_text).getText().toString().matches("1:5\\d:[0-5]\\d"));
        assertFalse(view(R.id.start_timer_button).hasOnClickListeners());
        assertEquals(Color.parseColor("#B0C4DE"), view(R.id.start_timer_button).getCurrentTextColor());

        // The activity posts its notification under id 123, and the notification's content intent
        // reopens MainActivity.
        Notification notification = notifications.getNotification(123);
        assertEquals(context.getString(R.string.app_name), shadowOf(notification).getContentTitle());
        assertEquals(context.getString(R.string.noti_content), shadowOf(notification).getContentText());
        assertEquals(R.drawable.smallicon, notification.getSmallIcon().getResId());
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void countdownEndShowsFinishedAndStopsRepeatAndNotification() {
        launchAndStart(2);
        // Three minutes of looper time carries the countdown past a target that was at most two
        // minutes away.
        ShadowLooper.idleMainLooper(3, TimeUnit.MINUTES);
        assertEquals(context.getString(R.string.countdown_string), view(R.id.countdown_text).getText());
        assertEquals(context.getString(R.string.timer_finished), view(R.id.settime_text).getText());
        // The alarm stays scheduled, but its interval of 0 means it no longer repeats daily.
        assertEquals(0, alarms.peekNextScheduledAlarm().getIntervalMs());
        assertStoppedAndStartWorks();
    }

    @Test
    public void cancelStopsAlarmCountdownAndNotificationOnlyAfterAStart() {
        launch();
        // Before any start, the cancel button has no listener at all.
        assertFalse(view(R.id.cancel_timer_button).hasOnClickListeners());

        pick(120);
        click(R.id.start_timer_button);
        click(R.id.cancel_timer_button);
        // This text is captured after the cancel, so if five more seconds leave it unchanged, the
        // countdown has stopped ticking.
        CharSequence countdown = view(R.id.countdown_text).getText();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(countdown, view(R.id.countdown_text).getText());
        assertNull(alarms.peekNextScheduledAlarm());
        assertStoppedAndStartWorks();
    }

    @Test
    public void finishingOrDestroyingRemovesTheNotification() {
        launchAndStart(120);
        controller.get().finish();
        assertEquals(0, notifications.size());

        // A fresh launch is needed here because the first activity has already finished. This
        // second case checks that the full pause, stop and destroy path also clears the
        // notification.
        launchAndStart(120);
        controller.pause().stop().destroy();
        assertEquals(0, notifications.size());
    }

    @Test
    public void firedAlarmSoundsTheDefaultAlarm() {
        context.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_ALARM, 7, 0);
        // Robolectric's media player fails on a data source it has no media info for. Registering
        // the default alarm URI with a 1000 ms length lets the ringtone prepare and play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        MediaPlayer[] player = new MediaPlayer[1];
        // The one-element array lets the lambda hand out the player that Ringtone creates inside
        // the receiver.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = mediaPlayer);
        launchAndStart(120);

        // Firing sends the stored PendingIntent to the receiver, and idling then runs its
        // onReceive.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();
        assertTrue(player[0].isPlaying());
    }
}
