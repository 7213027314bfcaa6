package ir.cyraro.app;

import android.content.Intent;

import com.getcapacitor.PluginCall;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, run by the README's start command (not by the plain test
 * run): opens MainActivity as the launcher does, with the optional open_view extra, makes one
 * web-layer call through the bridge and prints what it resolved or why it was rejected.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void start() throws Exception {
    final Intent launch = new Intent(Intent.ACTION_MAIN)
      .addCategory(Intent.CATEGORY_LAUNCHER)
      .putExtra("open_view", System.getProperty("view"));
    final MainActivity activity = Robolectric
      .buildActivity(MainActivity.class, launch)
      .setup()
      .get();
    final PluginCall call = activity.call(
      "AppBridge",
      System.getProperty("call", "getFocusState"),
      new JSONObject(System.getProperty("data", "{}"))
    );
    System.out.println(
      call.getRejected() == null
        ? "resolved: " + call.getResolved()
        : "rejected: " + call.getRejected()
    );
  }
}
