/*
 * Routes each broadcast by its action to the matching TimerController call: the notification's
 * pause and finish actions, and the alarm's completion. Any other action is ignored.
 */
package ir.cyraro.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the notification's Pause and Finish actions and the end-of-session alarm.
 */
public class FocusAlarmReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(final Context context, final Intent intent) {
    final String action = intent.getAction();
    if (TimerController.ACTION_PAUSE.equals(action)) {
      TimerController.pause(context);
    } else if (TimerController.ACTION_FINISH.equals(action)) {
      TimerController.finishEarly(context);
    } else if (TimerController.ACTION_COMPLETE.equals(action)) {
      TimerController.complete(context);
    }
  }
}
