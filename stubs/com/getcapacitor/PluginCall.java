// Stand-in for Capacitor's PluginCall (Capacitor's Android runtime cannot be built here; see
// README): the JSON data of one web-layer call, and how the plugin settled it.
package com.getcapacitor;

import org.json.JSONObject;

public class PluginCall {
  private final JSONObject data;
  private JSObject resolved;
  private String rejected;

  public PluginCall(final JSONObject data) {
    this.data = data;
  }

  public Integer getInt(final String name) {
    final Object value = data.opt(name);
    return value instanceof Number ? ((Number) value).intValue() : null;
  }

  public String getString(final String name) {
    return getString(name, null);
  }

  public String getString(final String name, final String defaultValue) {
    final Object value = data.opt(name);
    return value instanceof String ? (String) value : defaultValue;
  }

  public Boolean getBoolean(final String name, final Boolean defaultValue) {
    final Object value = data.opt(name);
    return value instanceof Boolean ? (Boolean) value : defaultValue;
  }

  public void resolve(final JSObject value) {
    resolved = value;
  }

  public void reject(final String message) {
    rejected = message;
  }

  /** What the call resolved with, or null. */
  public JSObject getResolved() {
    return resolved;
  }

  /** Why the call was rejected, or null. */
  public String getRejected() {
    return rejected;
  }
}
