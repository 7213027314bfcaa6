package ir.cyraro.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(final Bundle savedInstanceState) {
    // Plugins must be registered before the bridge starts in super.onCreate.
    registerPlugin(AppBridgePlugin.class);
    super.onCreate(savedInstanceState);
  }
}
