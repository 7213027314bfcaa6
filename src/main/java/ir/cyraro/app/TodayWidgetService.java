/*
 * Gives the widget host a TodayWidgetFactory built on the application context.
 */
package ir.cyraro.app;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class TodayWidgetService extends RemoteViewsService {
  @Override
  public RemoteViewsFactory onGetViewFactory(final Intent intent) {
    return new TodayWidgetFactory(getApplicationContext());
  }
}
