/*
 * Builds the rows of the today list widget from the JSON app state stored under "app_state". It
 * marks habits completed on lastActiveDate, shows a habit tapped on the widget as toggled, and
 * keeps at most 12 rows. onCreate and onDataSetChanged each reload the rows, the latter after
 * WidgetUpdater invalidates the list. getViewAt renders one row, whose fill-in intent adds
 * habit_id to the broadcast template set by TodayWidgetProvider.
 */
package ir.cyraro.app;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class TodayWidgetFactory implements RemoteViewsService.RemoteViewsFactory {
  private final Context context;
  private final List<Row> rows = new ArrayList<>();

  TodayWidgetFactory(final Context context) {
    this.context = context;
  }

  @Override
  public void onCreate() {
    load();
  }

  @Override
  public void onDataSetChanged() {
    load();
  }

  @Override
  public void onDestroy() {
    rows.clear();
  }

  @Override
  public int getCount() {
    return rows.size();
  }

  @Override
  public RemoteViews getViewAt(final int position) {
    // Positions outside the current rows, as after a reload shrinks the list, get no view.
    if (position < 0 || position >= rows.size()) return null;
    final Row row = rows.get(position);
    final RemoteViews view = new RemoteViews(
      context.getPackageName(),
      R.layout.widget_today_row
    );
    view.setTextViewText(R.id.today_row_title, row.title);
    // Completed rows show a gold check and the rest a muted circle.
    view.setTextViewText(R.id.today_row_check, row.completed ? "✓" : "○");
    view.setInt(
      R.id.today_row_check,
      "setTextColor",
      context.getColor(
        row.completed ? R.color.widget_gold : R.color.widget_muted
      )
    );
    // This is merged into the provider's mutable template. The placeholder row's empty id is
    // dropped by TodayWidgetProvider.onReceive.
    view.setOnClickFillInIntent(
      R.id.today_row,
      new Intent().putExtra("habit_id", row.id)
    );
    return view;
  }

  @Override
  public RemoteViews getLoadingView() {
    // Null makes the host use its default loading view.
    return null;
  }

  @Override
  public int getViewTypeCount() {
    return 1;
  }

  @Override
  public long getItemId(final int position) {
    return rows.get(position).id.hashCode();
  }

  @Override
  public boolean hasStableIds() {
    return true;
  }

  private void load() {
    rows.clear();
    try {
      final String raw = context
        .getSharedPreferences("cyraro", Context.MODE_PRIVATE)
        .getString("app_state", "{}");
      final JSONObject state = new JSONObject(raw);
      final String today = state.optString("lastActiveDate", "");
      final Set<String> completed = new HashSet<>();
      final JSONArray completions = state.optJSONArray("completions");
      if (completions != null) {
        for (int index = 0; index < completions.length(); index++) {
          final JSONObject item = completions.optJSONObject(index);
          // A completion counts only when its dateKey equals lastActiveDate and its mode is not
          // progress.
          if (
            item != null &&
            today.equals(item.optString("dateKey")) &&
            !"progress".equals(item.optString("mode"))
          ) {
            completed.add(item.optString("habitId"));
          }
        }
      }
      final String pending = context
        .getSharedPreferences("cyraro", Context.MODE_PRIVATE)
        .getString("widget_pending_habit", "");
      // A habit just tapped on the widget shows as toggled before the app has processed it.
      if (!pending.isEmpty() && !completed.remove(pending)) completed.add(pending);
      final JSONArray habits = state.optJSONArray("habits");
      // With no habits array there are no rows, and the provider's empty view shows instead.
      if (habits == null) return;
      // The cap of 12 counts only added rows, so skipped archived habits and goal tasks do not use
      // it up.
      for (int index = 0; index < habits.length() && rows.size() < 12; index++) {
        final JSONObject item = habits.optJSONObject(index);
        if (
          item == null ||
          item.optBoolean("archived", false) ||
          "goal".equals(item.optString("taskType"))
        ) {
          continue;
        }
        final String id = item.optString("id");
        rows.add(
          new Row(
            id,
            item.optString("title", "گام امروز"),
            completed.contains(id)
          )
        );
      }
    } catch (final Exception ignored) {
      // Any failure, such as unparsable JSON, leaves a single placeholder row with an empty id.
      rows.add(new Row("", "برای دیدن گام\u200cها، یک\u200cبار اپ را باز کن", false));
    }
  }

  private static class Row {
    final String id;
    final String title;
    final boolean completed;

    Row(final String id, final String title, final boolean completed) {
      this.id = id;
      this.title = title;
      this.completed = completed;
    }
  }
}
