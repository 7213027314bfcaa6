// Stand-in for Capacitor's BridgeActivity (Capacitor's Android runtime cannot be built here; see
// README). No WebView and no web assets: the plugins registered before super.onCreate are loaded
// on create, and call() plays the web layer's side of the bridge.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class BridgeActivity extends Activity {
  private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
  private final Map<String, Plugin> plugins = new HashMap<>();

  public void registerPlugin(final Class<? extends Plugin> pluginClass) {
    pluginClasses.add(pluginClass);
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    for (final Class<? extends Plugin> pluginClass : pluginClasses) {
      try {
        final Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
        plugin.attach(this);
        plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
      } catch (final ReflectiveOperationException exception) {
        throw new IllegalStateException(exception);
      }
    }
  }

  /** Calls the plugin method that the web layer names, with its JSON data; returns the call. */
  public PluginCall call(final String pluginName, final String methodName, final JSONObject data)
    throws ReflectiveOperationException {
    final Plugin plugin = plugins.get(pluginName);
    if (plugin == null) throw new ClassNotFoundException(pluginName);
    final Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
    if (!method.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException(methodName);
    final PluginCall call = new PluginCall(data);
    method.invoke(plugin, call);
    return call;
  }
}
