/*
 * Checks that MainActivity registers AppBridge before the bridge loads, so a web-layer call
 * reaches it and resolves. With no session started, the focus state reports the default deep-work
 * intent.
 */
package ir.cyraro.app;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void opensAndTheWebLayerReachesAppBridge() throws Exception {
    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertEquals(
      "deep-work",
      activity.call("AppBridge", "getFocusState", new JSONObject()).getResolved().getString("intent")
    );
  }
}
