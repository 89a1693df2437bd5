/*
 * A process-wide singleton that fans out incoming push messages. onMessage reads the "message"
 * string from the extras Bundle and passes it to every registered listener in turn. Listeners are
 * kept as keys of a ConcurrentHashMap, so adding one twice registers it once, and the set can
 * change while a dispatch is iterating.
 */
package com.fentavik.lib.services;

import android.os.Bundle;

import com.fentavik.lib.MightyLog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GcmDispatcher {
  static final GcmDispatcher mDispatcher = new GcmDispatcher();
  static final String GCM_MESSAGE_EXTRA = "message";

  public static GcmDispatcher instance() {
    return mDispatcher;
  }

  final Map<GcmMessageListener, Integer> mListeners = new ConcurrentHashMap<GcmMessageListener, Integer>();

  public void onMessage(Bundle extras) {
    String message = extras.getString(GCM_MESSAGE_EXTRA);
    MightyLog.g("KABOOM! Message received [%s] ", message);

    for (GcmMessageListener listener : mListeners.keySet()) {
      listener.onMessage(message);
    }
  }

  public void addListener(GcmMessageListener listener) {
    // The Integer value is a placeholder; only the key set matters.
    mListeners.put(listener, 1);
  }

  public void removeListener(GcmMessageListener listener) {
    mListeners.remove(listener);
  }

  public interface GcmMessageListener {
    void onMessage(String message);
  }

  public static class SimpleGcmMessageListener implements GcmMessageListener {
    @Override
    public void onMessage(String message) {

    }
  }
}
