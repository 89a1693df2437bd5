/*
 * Registers and unregisters this device with Google Cloud Messaging. The blocking calls run on an
 * OperationQueue, and results come back as Promises. The UntilSuccess methods wrap the OrFail ones
 * and retry after a fixed delay until they get a usable result or reach the attempt limit. When
 * isGcmAvailable is false, every public path returns a promise that is already set: an empty id
 * for register and true for unregister, so callers can chain on it without special cases.
 */
package com.fentavik.lib.services;

import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.fentavik.lib.GenericUtils;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.OperationQueue;
import com.fentavik.lib.Promise;
import com.fentavik.lib.ThisApp;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class GcmService {
  static final GcmService mInstance = new GcmService();
  OperationQueue mQueue = new OperationQueue();
  /**
   * Delay of 3000 ms between one failed attempt and the next.
   */
  public static final long RETRY_REGISTRATION_MS = TimeUnit.SECONDS.toMillis(3);
  /**
   * The limit is checked against the count before it increments. The first attempt plus three
   * retries therefore means at most four calls: failures at counts 0, 1 and 2 retry, and the
   * fourth failure (count 3) settles the result.
   */
  public static final long RETRY_ATTEMPTS = 3;

  public static GcmService instance() {
    return mInstance;
  }

  private GcmService() {
  }

  OperationQueue queue() {
    return mQueue;
  }

  public Promise<String> registerUntilSuccess(final String senderId) {
    // Returning an already-set empty id means callers treat unavailable GCM the same way as a
    // final failure.
    if (!isGcmAvailable())
      return new Promise<String>().set("");

    final Promise<String> result = new Promise<String>();
    result.setName("GCM Register until success");

    // The counter is shared by every retry run of the Runnable below, so the limit spans the whole
    // loop and not a single attempt.
    final AtomicInteger count = new AtomicInteger();
    final Runnable runnable = new Runnable() {
      public void run() {
        // Retries re-run this whole registration attempt
        final Runnable retry = this;
        registerOrFail(senderId).then(new Promise.PromisedRunnable<String>() {
          @Override
          public void run() {
            String regId = promise().get();

            // A null or empty id counts as a failure; once the limit is reached, the empty value
            // is passed on as the final result.
            if (TextUtils.isEmpty(regId) && count.getAndIncrement() < RETRY_ATTEMPTS) {
              // The delayed post re-runs this Runnable on the handler, which queues a fresh
              // registerOrFail.
              ThisApp.handler().postDelayed(retry, RETRY_REGISTRATION_MS);
            }
            else {
              result.set(regId);
            }
          }
        });

      }
    };
    // The first attempt starts at once on the calling thread; only the retries go through the
    // handler.
    runnable.run();

    return result;
  }

  Promise<String> registerOrFail(final String senderId) {
    if (!isGcmAvailable())
      return new Promise<String>().set("");

    return queue().run(new OperationQueue.BackgroundRunnable<String>("Register for GCM") {
      @Override
      protected void internalRun() {
        try {
          GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(ThisApp.context());
          // gcm.register blocks on network I/O, which is why it runs inside a BackgroundRunnable.
          String regId = gcm.register(senderId);
          promise().set(regId);
        }
        catch (IOException ex) {
          MightyLog.i("GcmService: Register Exception:" + ex.getMessage());
        }
      }
    });
  }

  private boolean isGcmAvailable() {
    if (!GenericUtils.isCompatibleWithApi(8))
      return false;

    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(ThisApp.context());
    return resultCode == ConnectionResult.SUCCESS;
  }

  /**
   * True while the shared queue is not empty, which also covers pending unregister operations.
   */
  public boolean isRegistering() {
    return !queue().isEmpty();
  }

  public Promise<Boolean> unregisterUntilSuccess() {
    if (!isGcmAvailable())
      return new Promise<Boolean>().set(true);

    final Promise<Boolean> result = new Promise<Boolean>();
    final AtomicInteger count = new AtomicInteger();

    final Runnable runnable = new Runnable() {
      public void run() {
        // Retries re-run this whole unregistration attempt
        final Runnable retry = this;
        unregisterOrFail().then(new Promise.PromisedRunnable<Boolean>() {
          @Override
          public void run() {
            Boolean success = promise().get();

            // Only a false outcome is retried, under the same limit of four attempts and the same
            // delay as registration.
            if (!success && count.getAndIncrement() < RETRY_ATTEMPTS) {
              ThisApp.handler().postDelayed(retry, RETRY_REGISTRATION_MS);
            }
            else {
              result.set(success);
            }
          }
        });

      }
    };
    runnable.run();

    return result;
  }

  Promise<Boolean> unregisterOrFail() {
    if (!isGcmAvailable())
      return new Promise<Boolean>().set(true);

    return queue().run(new OperationQueue.BackgroundRunnable<Boolean>("Unregister from GCM") {
      @Override
      protected void internalRun() {
        try {
          GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(ThisApp.context());
          gcm.unregister();

          // Reports the outcome as a Boolean so the retry loop in unregisterUntilSuccess can
          // decide whether to run again.
          promise().set(true);
        }
        catch (IOException ex) {
          MightyLog.i("GcmService: Unregister Exception:" + ex.getMessage());
          // False here is what triggers a retry in unregisterUntilSuccess.
          promise().set(false);
        }
      }
    });
  }
}
