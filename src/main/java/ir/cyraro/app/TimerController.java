/*
 * Runs one countdown focus session whose whole state lives in the "cyraro" shared preferences.
 * start writes the end time, duration, title and sound and vibration choices, then posts an
 * ongoing countdown notification and arms a wake-up alarm that broadcasts ACTION_COMPLETE. pause
 * and stop clear the running flag and withdraw both the alarm and the notification, while complete
 * and finishEarly first record a completion and then call stop. state reads the same keys back
 * into a JSObject, and while running it recomputes the remaining time from the stored end. Each
 * mutating method reaches WidgetUpdater.updateAll, directly or through stop.
 */
package ir.cyraro.app;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.getcapacitor.JSObject;

/**
 * Keeps focus-session state in the "cyraro" preferences. The notification and alarm use fixed
 * ids, so a later cancel always matches what was posted or scheduled.
 */
public final class TimerController {
  /**
   * These actions are set on broadcasts to FocusAlarmReceiver built by actionIntent. The countdown
   * notification's two buttons send pause and finish, and the scheduled alarm sends complete.
   */
  public static final String ACTION_PAUSE = "ir.cyraro.app.FOCUS_PAUSE";
  public static final String ACTION_FINISH = "ir.cyraro.app.FOCUS_FINISH";
  public static final String ACTION_COMPLETE = "ir.cyraro.app.FOCUS_COMPLETE";
  /**
   * On Android O and later the app cannot change a channel's sound or vibration once it exists, so
   * each completion combination gets its own channel and completionChannel picks one per session.
   */
  private static final String CHANNEL_ACTIVE = "focus_active";
  private static final String CHANNEL_DONE_SOUND_VIBRATE = "focus_done_sound_vibrate";
  private static final String CHANNEL_DONE_SOUND = "focus_done_sound";
  private static final String CHANNEL_DONE_VIBRATE = "focus_done_vibrate";
  private static final String CHANNEL_DONE_SILENT = "focus_done_silent";
  /**
   * The countdown and the completion notification share this id, so posting one replaces the
   * other.
   */
  private static final int NOTIFICATION_ID = 4101;
  private static final int ALARM_ID = 4102;

  private TimerController() {}

  /**
   * durationSeconds is in seconds, so for 1500 the end is startedAt plus 1,500,000 ms. apply
   * updates the in-memory values at once, so a state call made right after start already sees the
   * new session.
   */
  public static void start(
    final Context context,
    final int durationSeconds,
    final String title,
    final String intent,
    final boolean soundEnabled,
    final boolean vibrationEnabled
  ) {
    final long startedAt = System.currentTimeMillis();
    // The 1000L factor keeps the product in long arithmetic; an int product would overflow above
    // 2,147,483 seconds.
    final long endAt = startedAt + durationSeconds * 1000L;
    // Removing the previous completion fields makes state report 0 for completedAt and
    // recordedSeconds until this session completes or is finished early.
    context
      .getSharedPreferences("cyraro", Context.MODE_PRIVATE)
      .edit()
      .putLong("focus_end_at", endAt)
      .putLong("focus_started_at", startedAt)
      .putInt("focus_duration_seconds", durationSeconds)
      .putInt("focus_remaining_seconds", durationSeconds)
      .putString("focus_title", title)
      .putString("focus_intent", intent)
      .remove("focus_completed_at")
      .remove("focus_recorded_seconds")
      .putBoolean("focus_running", true)
      .putBoolean("focus_sound", soundEnabled)
      .putBoolean("focus_vibration", vibrationEnabled)
      .apply();
    createChannels(context);
    showActiveNotification(context, endAt, title);
    scheduleAlarm(context, durationSeconds);
    WidgetUpdater.updateAll(context);
  }

  /**
   * Freezes the session by storing the seconds left, rounded up, which state then returns while
   * not running. With 90,400 ms left it stores 91; with the end already passed, or no end stored,
   * it stores 0. startedAt and focus_end_at stay as they were.
   */
  public static void pause(final Context context) {
    final int remaining = (int) Math.max(
      0d,
      Math.ceil(
        (
          context
            .getSharedPreferences("cyraro", Context.MODE_PRIVATE)
            .getLong("focus_end_at", 0L) -
          System.currentTimeMillis()
        ) /
        1000d
      )
    );
    context
      .getSharedPreferences("cyraro", Context.MODE_PRIVATE)
      .edit()
      .putInt("focus_remaining_seconds", remaining)
      .putBoolean("focus_running", false)
      .apply();
    // Without this cancel the alarm would still deliver ACTION_COMPLETE at the old end time.
    cancelAlarm(context);
    context
      .getSystemService(NotificationManager.class)
      .cancel(NOTIFICATION_ID);
    WidgetUpdater.updateAll(context);
  }

  /**
   * Ends the session without recording anything. Only the running flag and remaining seconds
   * change, so completion fields written just before by complete or finishEarly survive.
   */
  public static void stop(final Context context) {
    context
      .getSharedPreferences("cyraro", Context.MODE_PRIVATE)
      .edit()
      .putBoolean("focus_running", false)
      .putInt("focus_remaining_seconds", 0)
      .apply();
    cancelAlarm(context);
    context
      .getSystemService(NotificationManager.class)
      .cancel(NOTIFICATION_ID);
    WidgetUpdater.updateAll(context);
  }

  /**
   * The full stored duration is recorded whatever time actually passed, and the sound and
   * vibration choices default to true if start never stored them.
   */
  public static void complete(final Context context) {
    final boolean soundEnabled = context
      .getSharedPreferences("cyraro", Context.MODE_PRIVATE)
      .getBoolean("focus_sound", true);
    final boolean vibrationEnabled = context
      .getSharedPreferences("cyraro", Context.MODE_PRIVATE)
      .getBoolean("focus_vibration", true);
    final int durationSeconds = context
      .getSharedPreferences("cyraro", Context.MODE_PRIVATE)
      .getInt("focus_duration_seconds", 0);
    context
      .getSharedPreferences("cyraro", Context.MODE_PRIVATE)
      .edit()
      .putLong("focus_completed_at", System.currentTimeMillis())
      .putInt("focus_recorded_seconds", durationSeconds)
      .putString("pending_action", "finish-focus")
      .apply();
    // stop must run before notify, because its cancel of NOTIFICATION_ID would otherwise remove
    // the completion notification posted below under the same id.
    stop(context);
    createChannels(context);
    // Request code 0 keeps this separate from the countdown's open intent (code 3). PendingIntent
    // matching ignores flags and extras, so with a shared code the two would be one.
    final PendingIntent open = PendingIntent.getActivity(
      context,
      0,
      new Intent(context, MainActivity.class)
        .putExtra("open_view", "focus")
        .addFlags(
          Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
        ),
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
    // On Android O and later the chosen channel decides sound and vibration, and setVibrate and
    // setSound take effect only on older versions. The pattern waits 0 ms, vibrates 180, pauses 90
    // and vibrates 180; the one-element array means no vibration.
    final NotificationCompat.Builder builder = new NotificationCompat.Builder(
      context,
      completionChannel(soundEnabled, vibrationEnabled)
    )
      .setSmallIcon(R.drawable.ic_stat_shield)
      .setContentTitle("سفر تمرکز کامل شد")
      .setContentText("آفرین؛ زمانت ثبت شد. برای دیدن اثرش وارد هم\u200cپیمان شو.")
      .setContentIntent(open)
      .setAutoCancel(true)
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setVibrate(vibrationEnabled ? new long[] { 0, 180, 90, 180 } : new long[] { 0 });
    if (soundEnabled) {
      builder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.focus_complete));
    }
    context
      .getSystemService(NotificationManager.class)
      .notify(NOTIFICATION_ID, builder.build());
  }

  /**
   * Elapsed is wall-clock seconds since startedAt, floored and capped at the duration, and pause
   * does not move startedAt, so paused time counts. A 1500-second session ended after 754.9 s
   * records 754, while one ended after 45 s records nothing. Unlike complete, no pending_action is
   * written.
   */
  public static void finishEarly(final Context context) {
    final long startedAt = context
      .getSharedPreferences("cyraro", Context.MODE_PRIVATE)
      .getLong("focus_started_at", 0L);
    final int elapsed = (int) Math.min(
      context
        .getSharedPreferences("cyraro", Context.MODE_PRIVATE)
        .getInt("focus_duration_seconds", 0),
      Math.max(0, (System.currentTimeMillis() - startedAt) / 1000L)
    );
    // Only sessions of at least a minute are recorded
    if (elapsed >= 60) {
      context
        .getSharedPreferences("cyraro", Context.MODE_PRIVATE)
        .edit()
        .putLong("focus_completed_at", System.currentTimeMillis())
        .putInt("focus_recorded_seconds", elapsed)
        .apply();
    }
    stop(context);
  }

  /**
   * While running, remaining is recomputed from the stored end and rounded up as in pause.
   * Otherwise the stored value is returned: the paused remainder, or 0 after stop.
   */
  public static JSObject state(final Context context) {
    final boolean running = context
      .getSharedPreferences("cyraro", Context.MODE_PRIVATE)
      .getBoolean("focus_running", false);
    final long endAt = context
      .getSharedPreferences("cyraro", Context.MODE_PRIVATE)
      .getLong("focus_end_at", 0L);
    final int storedRemaining = context
      .getSharedPreferences("cyraro", Context.MODE_PRIVATE)
      .getInt("focus_remaining_seconds", 0);
    final int remaining = running
      ? (int) Math.max(
        0d,
        Math.ceil((endAt - System.currentTimeMillis()) / 1000d)
      )
      : storedRemaining;
    final JSObject value = new JSObject();
    value.put("running", running);
    value.put(
      "durationSeconds",
      context
        .getSharedPreferences("cyraro", Context.MODE_PRIVATE)
        .getInt("focus_duration_seconds", 0)
    );
    value.put("remainingSeconds", remaining);
    value.put(
      "recordedSeconds",
      context
        .getSharedPreferences("cyraro", Context.MODE_PRIVATE)
        .getInt("focus_recorded_seconds", 0)
    );
    // The stored end is reported even when the session is not running.
    value.put("endAt", endAt);
    value.put(
      "completedAt",
      context
        .getSharedPreferences("cyraro", Context.MODE_PRIVATE)
        .getLong("focus_completed_at", 0L)
    );
    value.put(
      "intent",
      context
        .getSharedPreferences("cyraro", Context.MODE_PRIVATE)
        .getString("focus_intent", "deep-work")
    );
    return value;
  }

  /**
   * The chronometer lets the system count down to endAt by itself, so this is posted once per
   * start. Ongoing stops it from being swiped away.
   */
  private static void showActiveNotification(
    final Context context,
    final long endAt,
    final String title
  ) {
    final PendingIntent pause = actionIntent(context, ACTION_PAUSE, 1);
    final PendingIntent finish = actionIntent(context, ACTION_FINISH, 2);
    final PendingIntent open = PendingIntent.getActivity(
      context,
      3,
      new Intent(context, MainActivity.class).putExtra("open_view", "focus"),
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
    final NotificationCompat.Builder builder = new NotificationCompat.Builder(
      context,
      CHANNEL_ACTIVE
    )
      .setSmallIcon(R.drawable.ic_stat_shield)
      .setContentTitle(title)
      .setContentText("هم\u200cپیمان در پس\u200cزمینه زمان را نگه می\u200cدارد")
      .setWhen(endAt)
      .setUsesChronometer(true)
      .setChronometerCountDown(true)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setContentIntent(open)
      .addAction(0, "مکث", pause)
      .addAction(0, "پایان", finish)
      .setPriority(NotificationCompat.PRIORITY_LOW);
    context
      .getSystemService(NotificationManager.class)
      .notify(NOTIFICATION_ID, builder.build());
  }

  /**
   * Same action and request code return the same PendingIntent, which cancelAlarm needs in order
   * to match the scheduled alarm. FLAG_IMMUTABLE meets the mutability flag that Android 12
   * requires.
   */
  private static PendingIntent actionIntent(
    final Context context,
    final String action,
    final int requestCode
  ) {
    return PendingIntent.getBroadcast(
      context,
      requestCode,
      new Intent(context, FocusAlarmReceiver.class).setAction(action),
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
  }

  /**
   * On Android S and later, setExactAndAllowWhileIdle throws SecurityException without exact-alarm
   * permission, so the inexact call is used and completion may come late. The trigger time is
   * recomputed here from the clock, milliseconds after start's endAt.
   */
  private static void scheduleAlarm(final Context context, final int durationSeconds) {
    final AlarmManager alarms = context.getSystemService(AlarmManager.class);
    final PendingIntent pending = actionIntent(context, ACTION_COMPLETE, ALARM_ID);
    final long triggerAt = System.currentTimeMillis() + durationSeconds * 1000L;
    // Fall back to an inexact alarm when exact alarms are not permitted
    if (
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
      !alarms.canScheduleExactAlarms()
    ) {
      alarms.setAndAllowWhileIdle(
        AlarmManager.RTC_WAKEUP,
        triggerAt,
        pending
      );
      return;
    }
    alarms.setExactAndAllowWhileIdle(
      AlarmManager.RTC_WAKEUP,
      triggerAt,
      pending
    );
  }

  private static void cancelAlarm(final Context context) {
    context
      .getSystemService(AlarmManager.class)
      .cancel(actionIntent(context, ACTION_COMPLETE, ALARM_ID));
  }

  /**
   * This is called on every start and completion. Recreating an existing channel only updates its
   * name and description and keeps the user's settings, so repeated calls reset nothing.
   */
  private static void createChannels(final Context context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    final NotificationManager manager = context.getSystemService(NotificationManager.class);
    final NotificationChannel active = new NotificationChannel(
      CHANNEL_ACTIVE,
      "تایمر تمرکز",
      NotificationManager.IMPORTANCE_LOW
    );
    active.setDescription("نمایش شمارش معکوس جلسهٔ فعال");
    manager.createNotificationChannel(active);
    createCompletionChannel(
      context,
      manager,
      CHANNEL_DONE_SOUND_VIBRATE,
      "پایان تمرکز با صدا و لرزش",
      true,
      true
    );
    createCompletionChannel(
      context,
      manager,
      CHANNEL_DONE_SOUND,
      "پایان تمرکز با صدا",
      true,
      false
    );
    createCompletionChannel(
      context,
      manager,
      CHANNEL_DONE_VIBRATE,
      "پایان تمرکز با لرزش",
      false,
      true
    );
    createCompletionChannel(
      context,
      manager,
      CHANNEL_DONE_SILENT,
      "پایان تمرکز بی\u200cصدا",
      false,
      false
    );
  }

  /**
   * Maps the two stored flags onto the four channels; for example, sound on and vibration off
   * gives CHANNEL_DONE_SOUND.
   */
  private static String completionChannel(
    final boolean soundEnabled,
    final boolean vibrationEnabled
  ) {
    if (soundEnabled && vibrationEnabled) return CHANNEL_DONE_SOUND_VIBRATE;
    if (soundEnabled) return CHANNEL_DONE_SOUND;
    if (vibrationEnabled) return CHANNEL_DONE_VIBRATE;
    return CHANNEL_DONE_SILENT;
  }

  /**
   * High importance lets the completion alert sound and pop up, and the alarm usage plays the
   * bundled sound as alarm audio. Silent channels need setSound(null, null) because a new channel
   * otherwise gets the default sound.
   */
  private static void createCompletionChannel(
    final Context context,
    final NotificationManager manager,
    final String id,
    final String name,
    final boolean soundEnabled,
    final boolean vibrationEnabled
  ) {
    final NotificationChannel done = new NotificationChannel(
      id,
      name,
      NotificationManager.IMPORTANCE_HIGH
    );
    done.setDescription("آلارم ملایم پایان جلسهٔ تمرکز");
    if (soundEnabled) {
      final AudioAttributes attributes = new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ALARM)
        .build();
      done.setSound(
        Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.focus_complete),
        attributes
      );
    } else {
      done.setSound(null, null);
    }
    done.enableVibration(vibrationEnabled);
    if (vibrationEnabled) {
      done.setVibrationPattern(new long[] { 0, 180, 90, 180 });
    }
    manager.createNotificationChannel(done);
  }
}
