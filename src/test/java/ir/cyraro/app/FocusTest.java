/*
 * Drives the focus session end to end under Robolectric. Each test calls AppBridge through the
 * activity, moves the shadow clock, and fires the notification actions or the scheduled alarm. It
 * then checks the stored preferences, the notification, the alarm and the placed widget. The
 * helpers read the notification posted under id 4101 and the next scheduled alarm. fire sends a
 * PendingIntent and drains the main looper, so the receiver has run before the asserts.
 */
package ir.cyraro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.getcapacitor.JSObject;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class FocusTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final SharedPreferences preferences = app.getSharedPreferences("cyraro", Context.MODE_PRIVATE);
  private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
  private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
  private MainActivity activity;
  private int widget;

  @Before
  public void open() {
    // A new activity for each test, so the plugin is registered and attached before any call.
    // Exact alarms are allowed by default, and one test revokes them.
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    widget = widgets.createWidget(FocusWidgetProvider.class, R.layout.widget_focus);
    ShadowAlarmManager.setCanScheduleExactAlarms(true);
  }

  private JSObject call(final String method, final String data) throws Exception {
    // Returns only what the call resolved with; a rejected call yields null here.
    return activity.call("AppBridge", method, new JSONObject(data)).getResolved();
  }

  private Notification notification() {
    return shadowOf(notifications).getNotification(4101);
  }

  private ScheduledAlarm alarm() {
    return shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
  }

  private static void fire(final PendingIntent pending) throws Exception {
    pending.send();
    // The broadcast is delivered only when the main looper runs its queue.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private String widgetText(final int id) {
    return ((TextView) widgets.getViewFor(widget).findViewById(id)).getText().toString();
  }

  private static void assertOpensFocus(final Intent intent) {
    assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
    assertEquals("focus", intent.getStringExtra("open_view"));
  }

  @Test
  public void startPostsCountdownSchedulesAlarmAndShowsWidget() throws Exception {
    assertTrue(call("startFocus", "{\"durationSeconds\":1500,\"title\":\"Read\"}").getBoolean("running"));
    final long endAt = preferences.getLong("focus_end_at", 0L);
    final Notification notification = notification();
    assertEquals("focus_active", notification.getChannelId());
    assertEquals("Read", notification.extras.getString(Notification.EXTRA_TITLE));
    // The notification's when is the stored end time, and the alarm is set for that same instant.
    assertEquals(endAt, notification.when);
    // Both actions, pause and finish, go to FocusAlarmReceiver rather than to the activity.
    assertEquals(2, notification.actions.length);
    for (final Notification.Action action : notification.actions) {
      assertEquals(FocusAlarmReceiver.class.getName(), shadowOf(action.actionIntent).getSavedIntent().getComponent().getClassName());
    }
    assertOpensFocus(shadowOf(notification.contentIntent).getSavedIntent());
    assertEquals(endAt, alarm().getTriggerAtMs());
    assertEquals(TimerController.ACTION_COMPLETE, shadowOf(alarm().operation).getSavedIntent().getAction());
    assertEquals("Read", widgetText(R.id.focus_title));
    // 1500 seconds shows as 25:00 on the widget's chronometer.
    assertEquals("25:00", widgetText(R.id.focus_time));
    widgets.getViewFor(widget).performClick();
    assertOpensFocus(shadowOf(app).getNextStartedActivity());
  }

  @Test
  public void alarmIsExactOnlyWhenPermittedAndAlwaysAllowedWhileIdle() throws Exception {
    call("startFocus", "{\"durationSeconds\":60}");
    // With the permission, the alarm is exact. Without it, a window is used, but the alarm may
    // still fire while the device is idle.
    assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm().getWindowLengthMs());
    assertTrue(alarm().isAllowWhileIdle());
    ShadowAlarmManager.setCanScheduleExactAlarms(false);
    call("startFocus", "{\"durationSeconds\":60}");
    assertNotEquals(ShadowAlarmManager.WINDOW_EXACT, alarm().getWindowLengthMs());
    assertTrue(alarm().isAllowWhileIdle());
  }

  @Test
  public void pauseActionStoresRemainingRoundedUp() throws Exception {
    call("startFocus", "{\"durationSeconds\":1500,\"title\":\"Read\"}");
    ShadowSystemClock.advanceBy(Duration.ofMillis(1200));
    // actions[0] is pause. After 1.2 s of a 1500 s session, 1498.8 s remain; this rounds up to
    // 1499 and shows as 24:59.
    fire(notification().actions[0].actionIntent);
    assertFalse(preferences.getBoolean("focus_running", true));
    assertNull(alarm());
    assertNull(notification());
    assertEquals(1499, call("getFocusState", "{}").getInt("remainingSeconds"));
    assertEquals("24:59", widgetText(R.id.focus_time));
    call("startFocus", "{\"durationSeconds\":10}");
    ShadowSystemClock.advanceBy(Duration.ofMillis(100));
    // 10 s less 0.1 s is 9.9 s, which rounds up to 10.
    assertEquals(10, call("pauseFocus", "{}").getInt("remainingSeconds"));
  }

  @Test
  public void finishRecordsElapsedFromOneMinuteCappedAtTheDuration() throws Exception {
    call("startFocus", "{\"durationSeconds\":1500}");
    ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
    // actions[1] is finish. 61 s elapsed is at least a minute, so all 61 seconds are recorded.
    fire(notification().actions[1].actionIntent);
    assertEquals(61, preferences.getInt("focus_recorded_seconds", 0));
    assertFalse(preferences.getBoolean("focus_running", true));
    assertNull(notification());
    call("startFocus", "{\"durationSeconds\":1500}");
    ShadowSystemClock.advanceBy(Duration.ofSeconds(59));
    final JSObject early = call("finishFocus", "{}");
    // Under a minute, nothing is recorded and no completion time is set.
    assertEquals(0, early.getInt("recordedSeconds"));
    assertEquals(0L, early.getLong("completedAt"));
    assertFalse(early.getBoolean("running"));
    call("startFocus", "{\"durationSeconds\":100}");
    ShadowSystemClock.advanceBy(Duration.ofSeconds(200));
    // 200 s elapsed on a 100 s session is capped at the duration.
    assertEquals(100, call("finishFocus", "{}").getInt("recordedSeconds"));
  }

  @Test
  public void stopZeroesTheCountdownAndRecordsNothing() throws Exception {
    call("startFocus", "{\"durationSeconds\":1500}");
    ShadowSystemClock.advanceBy(Duration.ofSeconds(120));
    final JSObject state = call("stopFocus", "{}");
    // Unlike pause and finish, stop leaves neither a remaining time nor a recorded time.
    assertEquals(0, state.getInt("remainingSeconds"));
    assertEquals(0, state.getInt("recordedSeconds"));
    assertNull(alarm());
    assertNull(notification());
  }

  @Test
  public void alarmCompletesTheSessionAndHandsOverFinishFocus() throws Exception {
    call("startFocus", "{\"durationSeconds\":1500}");
    ShadowSystemClock.advanceBy(Duration.ofSeconds(1500));
    // The alarm's operation is the completion broadcast, so firing it stands for the session
    // running out.
    fire(alarm().operation);
    assertEquals(1500, preferences.getInt("focus_recorded_seconds", 0));
    assertTrue(preferences.getLong("focus_completed_at", 0L) > 0);
    final Notification notification = notification();
    // The sound is set on the channel, not on the notification, so the channel is looked up by its
    // id.
    assertEquals(
      Uri.parse("android.resource://ir.cyraro.app/" + R.raw.focus_complete),
      notifications.getNotificationChannel(notification.getChannelId()).getSound()
    );
    assertOpensFocus(shadowOf(notification.contentIntent).getSavedIntent());
    // Completion leaves finish-focus as the pending action for the web layer to take.
    assertEquals("finish-focus", call("takePendingAction", "{}").getString("action"));
  }

  @Test
  public void completionChannelFollowsSoundAndVibration() throws Exception {
    // Each row gives the sound setting, the vibration setting and the channel the completion
    // notification should use for that pair.
    final String[][] cases = {
      { "true", "true", "focus_done_sound_vibrate" },
      { "true", "false", "focus_done_sound" },
      { "false", "true", "focus_done_vibrate" },
      { "false", "false", "focus_done_silent" },
    };
    for (final String[] each : cases) {
      call("startFocus", "{\"durationSeconds\":60,\"soundEnabled\":" + each[0] + ",\"vibrationEnabled\":" + each[1] + "}");
      fire(alarm().operation);
      assertEquals(each[2], notification().getChannelId());
      // A channel without sound has a null sound Uri.
      assertEquals(Boolean.parseBoolean(each[0]), notifications.getNotificationChannel(each[2]).getSound() != null);
      assertEquals(Boolean.parseBoolean(each[1]), notifications.getNotificationChannel(each[2]).shouldVibrate());
    }
  }
}
