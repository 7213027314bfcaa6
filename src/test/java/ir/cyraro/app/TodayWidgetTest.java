/*
 * Tests the today widget from saved app state to pending action. saveAppState stores a JSON state
 * and redraws the widget, and TodayWidgetService's factory turns that state into rows. A tapped
 * row leaves a toggle request in the preferences and opens MainActivity; takePendingAction then
 * hands the request to the web layer and clears it. The widget manager builds new views on every
 * update, so a redraw shows up as a new view object.
 */
package ir.cyraro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.TextView;

import com.getcapacitor.JSObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class TodayWidgetTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final SharedPreferences preferences = app.getSharedPreferences("cyraro", Context.MODE_PRIVATE);
  private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
  private MainActivity activity;
  private int widget;

  @Before
  public void open() {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    widgets.setAlwaysRecreateViewsDuringUpdate(true);
    widget = widgets.createWidget(TodayWidgetProvider.class, R.layout.widget_today);
  }

  private JSObject call(final String method, final JSONObject data) throws Exception {
    return activity.call("AppBridge", method, data).getResolved();
  }

  private void save(final String state) throws Exception {
    call("saveAppState", new JSONObject().put("state", state));
  }

  /** The list as the launcher gets it from the app's service. */
  private RemoteViewsFactory factory() {
    // Builds a new service and factory on each call, and runs onCreate as the launcher would
    // before asking for rows.
    final RemoteViewsFactory factory = Robolectric
      .buildService(TodayWidgetService.class)
      .create()
      .get()
      .onGetViewFactory(new Intent());
    factory.onCreate();
    return factory;
  }

  private View row(final RemoteViewsFactory factory, final int position) {
    // apply inflates the row's RemoteViews into a real view, so its text and colour can be read.
    return factory.getViewAt(position).apply(app, null);
  }

  private static TextView text(final View view, final int id) {
    return view.findViewById(id);
  }

  /** Taps a row of the placed widget's list, so the list's template is filled in by the row. */
  private void tap(final RemoteViews row) {
    final ListView list = widgets.getViewFor(widget).findViewById(R.id.today_list);
    // As the launcher's adapter marks each row that it gets from the service.
    ReflectionHelpers.callInstanceMethod(
      row,
      "addFlags",
      ClassParameter.from(int.class, ReflectionHelpers.getStaticField(RemoteViews.class, "FLAG_WIDGET_IS_COLLECTION_CHILD"))
    );
    final View view = row.apply(app, list);
    // A one-row adapter holds the applied row. The list is then measured and laid out, so it has a
    // child view for performItemClick to click.
    list.setAdapter(
      new BaseAdapter() {
        public int getCount() { return 1; }
        public Object getItem(final int position) { return null; }
        public long getItemId(final int position) { return position; }
        public View getView(final int position, final View convert, final ViewGroup parent) { return view; }
      }
    );
    list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 400, 400);
    list.performItemClick(list.getChildAt(0), 0, 0);
    // Lets the started activity and any posted work run before the asserts.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static String state() throws Exception {
    // The state holds an archived habit, a goal, and fourteen plain habits h1 to h14. h1 is done
    // on the active date, h2 has a progress entry on that date, and h3 was done the day before.
    final JSONArray habits = new JSONArray()
      .put(new JSONObject().put("id", "old").put("title", "old").put("archived", true))
      .put(new JSONObject().put("id", "goal").put("title", "goal").put("taskType", "goal"));
    for (int index = 1; index <= 14; index++) {
      habits.put(new JSONObject().put("id", "h" + index).put("title", "habit " + index));
    }
    final JSONArray completions = new JSONArray()
      .put(new JSONObject().put("habitId", "h1").put("dateKey", "2026-12-16"))
      .put(new JSONObject().put("habitId", "h2").put("dateKey", "2026-12-16").put("mode", "progress"))
      .put(new JSONObject().put("habitId", "h3").put("dateKey", "2026-12-15"));
    return new JSONObject()
      .put("lastActiveDate", "2026-12-16")
      .put("habits", habits)
      .put("completions", completions)
      .toString();
  }

  @Test
  public void savedStateListsTodaysHabitsAndRefreshesTheWidget() throws Exception {
    final View before = widgets.getViewFor(widget);
    save(state());
    // Saving redrew the widget; with views recreated on each update, the view object changes.
    assertNotSame(before, widgets.getViewFor(widget));
    final RemoteViewsFactory factory = factory();
    // Only twelve rows appear, though there are fourteen plain habits. The archived habit and the
    // goal are left out, and the list ends at habit 12.
    assertEquals(12, factory.getCount());
    for (int position = 0; position < 12; position++) {
      final View row = row(factory, position);
      // Only h1 counts as done: neither h2's progress entry nor h3's entry from the day before
      // does.
      final boolean done = position == 0;
      assertEquals("habit " + (position + 1), text(row, R.id.today_row_title).getText().toString());
      assertEquals(done ? "✓" : "○", text(row, R.id.today_row_check).getText().toString());
      assertEquals(
        app.getColor(done ? R.color.widget_gold : R.color.widget_muted),
        text(row, R.id.today_row_check).getCurrentTextColor()
      );
    }
  }

  @Test
  public void unreadableStateShowsOneHintRowAndNoHabitsShowsTheEmptyView() throws Exception {
    save("not json");
    RemoteViewsFactory factory = factory();
    // Unreadable state gives one hint row with item id 0, not an empty list.
    assertEquals(1, factory.getCount());
    assertEquals(0L, factory.getItemId(0));
    // Tapping the hint row, whose habit id is empty, changes nothing.
    tap(factory.getViewAt(0));
    assertFalse(preferences.contains("pending_action"));
    assertNull(shadowOf(app).getNextStartedActivity());

    save("{}");
    factory = factory();
    // Readable state without habits gives no rows, so the list falls back to its empty view.
    assertEquals(0, factory.getCount());
    final View view = widgets.getViewFor(widget);
    assertSame(view.findViewById(R.id.empty_view), ((ListView) view.findViewById(R.id.today_list)).getEmptyView());
  }

  @Test
  public void rowTapAsksTheAppToToggleAndOpensToday() throws Exception {
    save(state());
    tap(factory().getViewAt(1));
    // The tap stores the toggle request and the habit id, and the row shows h2 as done before the
    // app has handled anything.
    assertEquals("toggle-habit:h2", preferences.getString("pending_action", null));
    assertEquals("h2", preferences.getString("widget_pending_habit", null));
    assertEquals("✓", text(row(factory(), 1), R.id.today_row_check).getText().toString());
    // A tap on a habit done today un-completes it, and the row shows that at once.
    tap(factory().getViewAt(0));
    assertEquals("toggle-habit:h1", preferences.getString("pending_action", null));
    assertEquals("○", text(row(factory(), 0), R.id.today_row_check).getText().toString());
    // Each of the two taps started an activity; the first one is dropped and the second is
    // checked.
    shadowOf(app).getNextStartedActivity();
    Intent opened = shadowOf(app).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    assertEquals("today", opened.getStringExtra("open_view"));

    // A tap on the header also opens MainActivity on the today view.
    widgets.getViewFor(widget).findViewById(R.id.today_header).performClick();
    opened = shadowOf(app).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    assertEquals("today", opened.getStringExtra("open_view"));
  }

  @Test
  public void takePendingActionHandsOverTheTapAndTheOpenedViewThenClears() throws Exception {
    save(state());
    tap(factory().getViewAt(2));
    // A new activity is built from the intent the tap started, so getIntent carries open_view
    // today, as on a real launch.
    activity = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    final JSObject taken = call("takePendingAction", new JSONObject());
    assertEquals("toggle-habit:h3", taken.getString("action"));
    assertEquals("today", taken.getString("view"));
    assertFalse(preferences.contains("pending_action"));
    assertFalse(preferences.contains("widget_pending_habit"));
    // The request was cleared, so a second take gets an empty action.
    assertEquals("", call("takePendingAction", new JSONObject()).getString("action"));
  }
}
