/*
 * Holds a set of parameter-change listeners and notifies them on the app handler. Each listener
 * receives this Params object in onParamChanged. Repeated notifyParamChanged calls made before the
 * posted run executes collapse into one callback per listener.
 */
package com.fentavik.lib.properties;

import com.fentavik.lib.MightyLog;
import com.fentavik.lib.ThisApp;

public class Params {
  final SetProperty<OnParamChangedListener> mListeners = new SetProperty<OnParamChangedListener>();

  public void initialize() {

  }

  public SetProperty<OnParamChangedListener> listeners() { return mListeners; }

  public void notifyParamChanged() {
    // Removing the pending runnable before posting keeps at most one notification queued, so three
    // quick calls still give a single pass over the listeners.
    ThisApp.handler().removeCallbacks(onNotifyParamChanges);
    ThisApp.handler().post(onNotifyParamChanges);
  }

  final Runnable onNotifyParamChanges = new Runnable() {
    @Override
    public void run() {
      MightyLog.g("Set title: onNotifyParamChanges via Params");
      for (OnParamChangedListener listener : mListeners.get()) {
        listener.onParamChanged(Params.this);
      }
    }
  };

  public interface OnParamChangedListener {
    void onParamChanged(Params params);
  }
}
