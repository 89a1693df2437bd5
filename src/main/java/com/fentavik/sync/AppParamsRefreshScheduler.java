/*
 * Downloads the app parameters CSV from an authenticated URL, stores it in settings and then calls
 * AppParamsTaltaLio.refresh. The RepeatingRunnable base gets the last-sync timestamp setting and a
 * one-day interval. internalRun starts readCsv and handles the downloaded text in onReceivedCsv.
 */
package com.fentavik.sync;

import com.taltalio.lib.AppParamsTaltaLio;
import com.taltalio.lib.SettingsNew;
import com.taltalio.lib.SmartStreamBuffer;
import com.taltalio.lib.SmartURLStream;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.OperationQueue;
import com.fentavik.lib.Promise;
import com.fentavik.lib.ThisApp;
import com.fentavik.lib.app.RepeatingRunnable;
import com.fentavik.sync.tasks.SyncConsts;

public class AppParamsRefreshScheduler extends RepeatingRunnable implements SyncConsts {
    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
     */
    static long DAY = 24 * 60 * 60 * 1000;

    public AppParamsRefreshScheduler() {
        super(SettingsNew.lastAppParamsSyncTimestamp(), DAY);
        mIsRunAtInstall = true;
    }

    @Override
    protected void internalRun() {
        MightyLog.g("Started downloading App Params in CSV via SyncAppParams");
        // The download runs in the background; onReceivedCsv runs when the promise resolves.
        readCsv().then(new Promise.PromisedRunnable<String>() {
            @Override
            public void run() {
                onReceivedCsv(promise().get());
            }
        });
    }

    protected void onReceivedCsv(String csv) {
        if (csv != null) {
            // The new CSV is stored before refresh is called; null keeps the previous value and
            // only logs an error.
            SettingsNew.appParams().set(csv);
            AppParamsTaltaLio.refresh();
            MightyLog.g("Received new App Params in CSV via SyncAppParams");
        } else {
            MightyLog.e("Could not read App params from CSV via SyncAppParams");
        }
    }

    public Promise<String> readCsv() {

        return ThisApp.instance().inBackground(new OperationQueue.BackgroundRunnable<String>("Download App Params") {

            @Override
            protected void internalRun() {
                CloudRequest.CloudRequestCredentials credentials = CloudRequest.credentials();

                SmartURLStream stream = new SmartURLStream(credentials.appParamsUrl());
                stream.authenticateWith(credentials.login(), credentials.password());
                // The response is read as plain text, not unzipped.
                stream.setZipped(false);
                SmartStreamBuffer result = stream.readURL();

                if (result != null) {
                    promise().set(result.asString());
                }
            }

        });
    }

}
