/*
 * Exposes the AppBridge methods that the web layer calls. Each focus method hands off to
 * TimerController and then resolves with TimerController.state, so the caller sees the session
 * after the change. saveAppState stores the web layer's state string in the cyraro preferences and
 * redraws the widgets. takePendingAction reads, then clears, the action a widget tap left there,
 * together with the view that the launching intent asked for.
 */
package ir.cyraro.app;

import android.content.Context;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * The native calls that the web layer makes: focus sessions, and the hand-over of the app's state
 * and pending action with the widgets.
 */
@CapacitorPlugin(name = "AppBridge")
public class AppBridgePlugin extends Plugin {
  @PluginMethod
  public void startFocus(final PluginCall call) {
    // getInt gives null when the field is absent or is not a number, so a missing, zero or
    // negative duration is rejected before any timer state changes.
    final Integer durationSeconds = call.getInt("durationSeconds");
    if (durationSeconds == null || durationSeconds <= 0) {
      call.reject("durationSeconds must be above 0");
      return;
    }
    // The defaults match those that state() and complete() use.
    TimerController.start(
      getContext(),
      durationSeconds,
      call.getString("title"),
      call.getString("intent", "deep-work"),
      call.getBoolean("soundEnabled", true),
      call.getBoolean("vibrationEnabled", true)
    );
    call.resolve(TimerController.state(getContext()));
  }

  @PluginMethod
  public void pauseFocus(final PluginCall call) {
    TimerController.pause(getContext());
    call.resolve(TimerController.state(getContext()));
  }

  @PluginMethod
  public void finishFocus(final PluginCall call) {
    TimerController.finishEarly(getContext());
    call.resolve(TimerController.state(getContext()));
  }

  @PluginMethod
  public void stopFocus(final PluginCall call) {
    TimerController.stop(getContext());
    call.resolve(TimerController.state(getContext()));
  }

  @PluginMethod
  public void getFocusState(final PluginCall call) {
    call.resolve(TimerController.state(getContext()));
  }

  @PluginMethod
  public void saveAppState(final PluginCall call) {
    final String state = call.getString("state");
    if (state == null) {
      call.reject("state is missing");
      return;
    }
    getContext()
      .getSharedPreferences("cyraro", Context.MODE_PRIVATE)
      .edit()
      .putString("app_state", state)
      .apply();
    // The widgets draw from this stored state, so they are redrawn only after it is written.
    WidgetUpdater.updateAll(getContext());
    call.resolve(new JSObject());
  }

  @PluginMethod
  public void takePendingAction(final PluginCall call) {
    final String view = getActivity().getIntent().getStringExtra("open_view");
    final JSObject value = new JSObject()
      .put(
        "action",
        getContext()
          .getSharedPreferences("cyraro", Context.MODE_PRIVATE)
          .getString("pending_action", "")
      )
      .put("view", view == null ? "" : view);
    // Both keys are cleared after being read, so one tap is handed over once and a second call
    // gets an empty action.
    getContext()
      .getSharedPreferences("cyraro", Context.MODE_PRIVATE)
      .edit()
      .remove("pending_action")
      .remove("widget_pending_habit")
      .apply();
    call.resolve(value);
  }
}
