/*
 * Sounds the default alarm ringtone each time the broadcast arrives, without reading the intent's
 * contents. The tests show MainActivity's repeating alarm targeting this receiver, and every
 * firing creates and starts a new Ringtone.
 */
package net.cybetor.alarmlessismore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;

public class AlarmManagerBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Ringtone ringtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
        // On the alarm stream, so that a silenced ringer does not mute the alarm.
        ringtone.setStreamType(AudioManager.STREAM_ALARM);
        ringtone.play();
    }
}
