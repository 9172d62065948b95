/*
 * Main screen of a daily wake-up alarm with a live countdown and an ad banner. The user picks a
 * time through the time picker dialog, and setAlarmStartTime turns it into the next future instant
 * in mAlarmStartTime. The start button schedules a daily repeating broadcast to
 * AlarmManagerBroadcastReceiver, stores the time in shared preferences, starts the countdown and
 * posts an ongoing notification. The cancel button or the countdown's finish reverses this, and
 * the lifecycle callbacks remove the notification when the activity goes away.
 */
package net.cybetor.alarmlessismore;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class MainActivity extends ActionBarActivity implements View.OnClickListener {

    /**
     * One broadcast PendingIntent is reused for scheduling, the one-shot in onFinish and cancel,
     * so AlarmManager.cancel matches the alarm that was set.
     */
    private PendingIntent mPendingIntent;

    private Calendar mStartTime;

    private final String SET_TIME = "setTime";

    /**
     * Epoch milliseconds of the chosen alarm; 0 means no time has been chosen or saved.
     */
    private long mAlarmStartTime = 0;

    private MyCountdownTimer mCountdownTimer;

    private TextView mSetTimeText;
    private TextView mCountdownText;
    private SimpleDateFormat mSimpleDateFormat;
    private SimpleDateFormat mCountdownSimpleDateFormat;

    private int mHour;
    private int mMinute;

    private Button mOnButton;
    private Button mCancelButton;

    private final int NOTE_ID = 123;

    private NotificationManager mManager;

    private SharedPreferences mSharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Intent alarmIntent = new Intent(this, AlarmManagerBroadcastReceiver.class);

        mPendingIntent = PendingIntent.getBroadcast(this, 0, alarmIntent, 0);

        mStartTime = Calendar.getInstance();

        mSetTimeText = (TextView) findViewById(R.id.settime_text);
        mCountdownText = (TextView) findViewById(R.id.countdown_text);

        mSimpleDateFormat = new SimpleDateFormat("HH:mm");
        mCountdownSimpleDateFormat = new SimpleDateFormat("mm:ss");
        // Formats a duration rather than a clock time, so UTC keeps the local offset out of the
        // minutes and seconds.
        mCountdownSimpleDateFormat.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));

        Calendar calendar = Calendar.getInstance();

        mHour = calendar.get(Calendar.HOUR_OF_DAY);
        mMinute = calendar.get(Calendar.MINUTE);

        mOnButton = (Button) findViewById(R.id.start_timer_button);
        mOnButton.setOnClickListener(this);
        mCancelButton = (Button) findViewById(R.id.cancel_timer_button);
        findViewById(R.id.set_timer_button).setOnClickListener(this);
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Restores the last started alarm time so onResume can show it after a restart; with the
        // default 0 it shows the finished text.
        mAlarmStartTime = mSharedPreferences.getLong(SET_TIME, 0);

		AdView adView = (AdView) findViewById(R.id.adView);
	    AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        if (mAlarmStartTime < System.currentTimeMillis()) {
            mSetTimeText.setText(R.string.timer_finished);
        } else {
            mSetTimeText.setText(mSimpleDateFormat.format(mAlarmStartTime));
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.start_timer_button:
                // Only a future time starts anything; with no chosen time (0) or a time already
                // passed, the click does nothing.
                if (mAlarmStartTime > System.currentTimeMillis()) {
                AlarmManager alarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, mAlarmStartTime, AlarmManager.INTERVAL_DAY, mPendingIntent);

                mCountdownTimer = new MyCountdownTimer(mAlarmStartTime - System.currentTimeMillis(), 1000);
                mCountdownTimer.start();

                // Start stays disabled until cancel or the countdown's end restores it, and cancel
                // only gets its listener here, so mCountdownTimer is never null when cancel runs.
                mOnButton.setOnClickListener(null);
                mOnButton.setTextColor(Color.parseColor("#B0C4DE"));
                mCancelButton.setOnClickListener(this);

                SharedPreferences.Editor editor = mSharedPreferences.edit();
                editor.putLong(SET_TIME, mAlarmStartTime);
                // commit writes synchronously, so the saved time is on disk before the
                // notification is posted.
                editor.commit();

                // Launcher-style intent so tapping the notification opens the app as the home
                // screen would.
                Intent intent = new Intent(this, MainActivity.class);
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                PendingIntent launchIntent = PendingIntent.getActivity(
                        this, 0, intent, 0);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                        .setContentIntent(launchIntent)
                        .setSmallIcon(R.drawable.smallicon)
                        .setContentTitle(this.getText(R.string.app_name))
                        .setContentText(getText(R.string.noti_content));

                mManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                mManager.notify(NOTE_ID, builder.build());
                }
                break;

            case R.id.cancel_timer_button: {
                AlarmManager alarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
                alarmManager.cancel(mPendingIntent);
                // Stops the on-screen countdown so onFinish does not schedule the one-shot alarm
                // after a cancel.
                mCountdownTimer.cancel();
                mOnButton.setOnClickListener(this);
                mOnButton.setTextColor(Color.BLACK);
                // The notification is only removed here while the alarm time is still ahead.
                if (mAlarmStartTime > System.currentTimeMillis()) {
                    mManager.cancel(NOTE_ID);
                }
                break;
            }

            case R.id.set_timer_button:
                // The picker opens at the clock time captured in onCreate.
                TimePickerFragment timePickerFragment = TimePickerFragment.newInstance(mHour, mMinute);
                timePickerFragment.show(getSupportFragmentManager(), "TimePickerFragment");
        }
    }

    /**
     * Builds today's date at the given hour and minute with seconds zeroed, keeping the current
     * milliseconds; a time already past moves a day ahead. Example: at 14:30, picking 9:15 gives
     * today 09:15, which is earlier, so 86,400,000 ms are added for tomorrow 09:15.
     */
    public void setAlarmStartTime(int hour, int minute) {
        mStartTime.setTimeInMillis(System.currentTimeMillis());
        mStartTime.set(Calendar.HOUR_OF_DAY, hour);
        mStartTime.set(Calendar.MINUTE, minute);
        mStartTime.set(Calendar.SECOND, 0);

        mAlarmStartTime = mStartTime.getTimeInMillis();
        if (mAlarmStartTime < System.currentTimeMillis()) {
            mAlarmStartTime += AlarmManager.INTERVAL_DAY;
        }
        mSetTimeText.setText(mSimpleDateFormat.format(mAlarmStartTime));
    }

    public class MyCountdownTimer extends CountDownTimer {

        public MyCountdownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Hours come from integer division and mm:ss from the UTC formatter. Example:
            // 5,025,000 ms gives 5025000/3600000 = 1 hour and "23:45", shown as "1:23:45".
            mCountdownText.setText(Long.toString((millisUntilFinished / 1000 / 60 / 60) % 24) + ":" + mCountdownSimpleDateFormat.format(millisUntilFinished));
        }

        @Override
        public void onFinish() {
            mCountdownText.setText(R.string.countdown_string);

            AlarmManager alarmManager = (AlarmManager) MainActivity.this.getSystemService(Context.ALARM_SERVICE);
            // A one-shot at the same time ends the daily repeat yet still rings if delivered late.
            alarmManager.set(AlarmManager.RTC_WAKEUP, mAlarmStartTime, mPendingIntent);

            mManager.cancel(NOTE_ID);

            mOnButton.setOnClickListener(MainActivity.this);
            mOnButton.setTextColor(Color.BLACK);
            mSetTimeText.setText(R.string.timer_finished);
        }
    }

    @Override
    protected void onPause() {
	super.onPause();
        // Only a real exit removes the notification, so it stays while the activity is just in the
        // background.
        if (isFinishing() && mManager != null) {
            mManager.cancel(NOTE_ID);
        }
    }

    @Override
    protected void onDestroy() {
	super.onDestroy();
        if (mManager != null) {
            mManager.cancel(NOTE_ID);
        }
        // Stops ticks that would otherwise update views of a destroyed activity.
        if (mCountdownTimer != null) {
            mCountdownTimer.cancel();
        }
    }

    @Override
    public void finish() {
	super.finish();
        if (mManager != null) {
            mManager.cancel(NOTE_ID);
        }
    }

}
