/*
 * Draws the today widget and handles taps on its rows. update binds the list to TodayWidgetService
 * and sets a broadcast template that points back at this provider. onReceive stores the tapped
 * habit as both the pending action and the pending widget habit, refreshes the widgets so the row
 * shows toggled, then opens MainActivity on the today view.
 */
package ir.cyraro.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class TodayWidgetProvider extends AppWidgetProvider {
  public static final String ACTION_TOGGLE = "ir.cyraro.app.WIDGET_TOGGLE_HABIT";

  @Override
  public void onUpdate(
    final Context context,
    final AppWidgetManager manager,
    final int[] ids
  ) {
    update(context, manager, ids);
  }

  @Override
  public void onReceive(final Context context, final Intent intent) {
    // super runs first so the standard widget broadcasts still reach onUpdate.
    super.onReceive(context, intent);
    if (!ACTION_TOGGLE.equals(intent.getAction())) return;
    final String habitId = intent.getStringExtra("habit_id");
    // The placeholder row sends an empty id and stops here.
    if (habitId == null || habitId.isEmpty()) return;
    context
      .getSharedPreferences("cyraro", Context.MODE_PRIVATE)
      .edit()
      .putString("pending_action", "toggle-habit:" + habitId)
      .putString("widget_pending_habit", habitId)
      .apply();
    WidgetUpdater.updateAll(context);
    // A receiver has no activity context, so starting the activity needs NEW_TASK.
    context.startActivity(
      new Intent(context, MainActivity.class)
        .putExtra("open_view", "today")
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
    );
  }

  public static void update(
    final Context context,
    final AppWidgetManager manager,
    final int[] ids
  ) {
    for (final int id : ids) {
      final RemoteViews views = new RemoteViews(
        context.getPackageName(),
        R.layout.widget_today
      );
      views.setRemoteAdapter(
        R.id.today_list,
        new Intent(context, TodayWidgetService.class)
          .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
      );
      // This view shows when the factory supplies no rows.
      views.setEmptyView(R.id.today_list, R.id.empty_view);
      // Mutable so each row can fill in its habit id
      views.setPendingIntentTemplate(
        R.id.today_list,
        PendingIntent.getBroadcast(
          context,
          7200,
          new Intent(context, TodayWidgetProvider.class).setAction(ACTION_TOGGLE),
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
        )
      );
      views.setOnClickPendingIntent(
        R.id.today_header,
        PendingIntent.getActivity(
          context,
          7201,
          new Intent(context, MainActivity.class).putExtra("open_view", "today"),
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        )
      );
      manager.updateAppWidget(id, views);
    }
  }
}
