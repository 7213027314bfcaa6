// Stand-in for Capacitor's JSObject (Capacitor's Android runtime cannot be built here; see
// README): a JSONObject whose puts chain and throw nothing checked.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {
  @Override
  public JSObject put(final String key, final boolean value) {
    return put(key, (Object) value);
  }

  @Override
  public JSObject put(final String key, final int value) {
    return put(key, (Object) value);
  }

  @Override
  public JSObject put(final String key, final long value) {
    return put(key, (Object) value);
  }

  @Override
  public JSObject put(final String key, final Object value) {
    try {
      super.put(key, value);
    } catch (final JSONException exception) {
      throw new IllegalArgumentException(exception);
    }
    return this;
  }
}
