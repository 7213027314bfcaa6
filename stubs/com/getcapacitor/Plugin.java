// Stand-in for Capacitor's Plugin base class (Capacitor's Android runtime cannot be built here;
// see README). BridgeActivity attaches each registered plugin to itself when it loads.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

public class Plugin {
  private BridgeActivity activity;

  void attach(final BridgeActivity activity) {
    this.activity = activity;
  }

  public Context getContext() {
    return activity;
  }

  public Activity getActivity() {
    return activity;
  }
}
