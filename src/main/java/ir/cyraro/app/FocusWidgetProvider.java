/*
 * Draws every placed focus widget from the focus values stored in the cyraro preferences. onUpdate
 * and outside callers both go through the static update. It works out the remaining time once,
 * then builds a fresh RemoteViews for each widget id with the title, the chronometer and a tap
 * that opens MainActivity on the focus view.
 */
package ir.cyraro.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.widget.RemoteViews;

public class FocusWidgetProvider extends AppWidgetProvider {
  @Override
  public void onUpdate(
    final Context context,
    final AppWidgetManager manager,
    final int[] ids
  ) {
    update(context, manager, ids);
  }

  public static void update(
    final Context context,
    final AppWidgetManager manager,
    final int[] ids
  ) {
    final SharedPreferences preferences = context.getSharedPreferences(
      "cyraro",
      Context.MODE_PRIVATE
    );
    final boolean running = preferences.getBoolean("focus_running", false);
    // The chronometer counts down to its base on the elapsed-realtime clock, so endAt is moved
    // onto that clock. A paused or stopped session shows the stored remaining, standing still.
    final long left = running
      ? preferences.getLong("focus_end_at", 0L) - System.currentTimeMillis()
      : preferences.getInt("focus_remaining_seconds", 0) * 1000L;
    for (final int id : ids) {
      final RemoteViews views = new RemoteViews(
        context.getPackageName(),
        R.layout.widget_focus
      );
      views.setTextViewText(
        R.id.focus_title,
        preferences.getString("focus_title", "تمرکز")
      );
      views.setChronometer(
        R.id.focus_time,
        SystemClock.elapsedRealtime() + left,
        null,
        running
      );
      // FLAG_UPDATE_CURRENT makes a repeat of this request code and intent reuse one
      // PendingIntent, with its extras replaced by the latest ones.
      views.setOnClickPendingIntent(
        R.id.focus_widget,
        PendingIntent.getActivity(
          context,
          7300,
          new Intent(context, MainActivity.class).putExtra("open_view", "focus"),
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        )
      );
      manager.updateAppWidget(id, views);
    }
  }
}
