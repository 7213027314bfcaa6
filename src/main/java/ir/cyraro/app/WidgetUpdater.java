/*
 * Refreshes every placed widget. Focus widgets are rebuilt through FocusWidgetProvider.update.
 * Today widgets first have their list data invalidated, so the factory reloads its rows, and then
 * their views are bound again.
 */
package ir.cyraro.app;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;

public final class WidgetUpdater {
  private WidgetUpdater() {}

  public static void updateAll(final Context context) {
    final AppWidgetManager manager = AppWidgetManager.getInstance(context);
    final int[] focusIds = manager.getAppWidgetIds(
      new ComponentName(context, FocusWidgetProvider.class)
    );
    FocusWidgetProvider.update(context, manager, focusIds);
    final int[] todayIds = manager.getAppWidgetIds(
      new ComponentName(context, TodayWidgetProvider.class)
    );
    manager.notifyAppWidgetViewDataChanged(todayIds, R.id.today_list);
    TodayWidgetProvider.update(context, manager, todayIds);
  }
}
