/*
 * Keeps one backup zip per account in an Amazon S3 bucket. Reading, writing and an existence check
 * each run on the app's background queue through ThisApp.inBackground and report their result
 * through a Promise. All three build the same object key with s3backupFileName and share one
 * lazily created S3 client. Errors inside the S3 calls are printed and reported as a null backup
 * or false.
 */
package com.fentavik.sync;

import android.text.TextUtils;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.taltalio.lib.CloudStorage;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.OperationQueue;
import com.fentavik.lib.Promise;
import com.fentavik.lib.StreamUtils;
import com.fentavik.lib.ThisApp;
import com.fentavik.lib.Timing;
import com.renvatro.main.SweetBackup;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class AccountS3Service {
    // ========================== Amazon S3 =================================================
    private AmazonS3Client _s3Client;

    /**
     * Built on first use from CloudStorage.one and CloudStorage.two;
     * CloudStorage.useEndpointSetting is applied before the client is returned, and the same
     * client is reused after that.
     */
    protected AmazonS3Client s3Client() {
        if (_s3Client == null) {
            _s3Client = new AmazonS3Client(new BasicAWSCredentials(CloudStorage.one, CloudStorage.two));
            CloudStorage.useEndpointSetting(_s3Client);
        }
        return _s3Client;
    }

    /**
     * Key layout: accountUID "abc" maps to "backups/000/abc.zip" in the bucket named by
     * CloudStorage.three.
     */
    protected String s3backupFileName(String accountUID) {
        return "backups/" + ("000") + "/" + accountUID + ".zip";
    }

    public Promise<SweetBackup.BackupSet> readBackupFromS3(final String accountUID) {
        // Downloads the whole object into memory before resolving. The promise gets a BackupSet
        // wrapping the bytes, or null if the object is missing or any step failed.
        return ThisApp.instance().inBackground(new OperationQueue.BackgroundRunnable<SweetBackup.BackupSet>("Read backup from S3") {

            @Override
            protected void internalRun() {
                byte result[] = null;

                // Started before the request, so the logged duration covers both the network call
                // and the copy.
                Timing timing = new Timing();
                String fileName = s3backupFileName(accountUID);

                try {
                    GetObjectRequest gor = new GetObjectRequest(
                            CloudStorage.three, fileName);

                    S3Object s3Object = s3Client().getObject(gor);
                    InputStream is = s3Object.getObjectContent();

                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    OutputStream os = new BufferedOutputStream(bos);
                    try {
                        StreamUtils.copy(is, os);

                        MightyLog.i(String.format(Locale.getDefault(), "Read from s3 cloud: %s in %d ms", fileName, timing.duration()));

                        result = bos.toByteArray();
                    } finally {
                        os.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (result != null) {
                    SweetBackup.BackupSet backupset = new SweetBackup.BackupSet(result);
                    promise().set(backupset);
                } else {
                    promise().set(null);
                }
            }

        });
    }

    public Promise<Boolean> saveBackupToS3(final String accountUID, final byte[] backupData) {
        // Null data resolves to false at once, without queuing any background work.
        if (backupData == null) {
            return new Promise<Boolean>().set(false);
        }

        return ThisApp.instance().inBackground(new OperationQueue.BackgroundRunnable<Boolean>("Save backup to S3") {

            @Override
            protected void internalRun() {
                boolean result = false;

                Timing timing = new Timing();
                String fileName = s3backupFileName(accountUID);

                try {
                    InputStream is = new BufferedInputStream(
                            new ByteArrayInputStream(backupData));

                    try {
                        ObjectMetadata om = new ObjectMetadata();
                        // Gives S3 the exact size of the uploaded stream, taken from the array.
                        om.setContentLength(backupData.length);

                        PutObjectRequest por = new PutObjectRequest(
                                CloudStorage.three, fileName, is, om);
                        s3Client().putObject(por);

                        MightyLog.i(String.format(Locale.getDefault(), "Saved to s3 cloud: %s in %d ms", fileName, timing.duration()));

                        // Reached only if putObject returned without throwing; any exception keeps
                        // the result false.
                        result = true;
                    } finally {
                        is.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                promise().set(result);
            }

        });
    }

    public Promise<Boolean> isS3BackupAvailable(final String accountUID) {
        // An empty or null UID answers false at once, without contacting S3.
        if (TextUtils.isEmpty(accountUID)) {
            return new Promise<Boolean>().set(false);
        }

        return ThisApp.instance().inBackground(new OperationQueue.BackgroundRunnable<Boolean>("Check S3 Backup exists") {

            @Override
            protected void internalRun() {
                boolean result = false;

                try {
                    // Fetches only the object's metadata, not its content. The SDK throws for a
                    // missing key, so a missing backup lands in the catch block and gives false,
                    // the same answer as a network error.
                    ObjectMetadata objectMetadata = s3Client().getObjectMetadata(
                            CloudStorage.three, s3backupFileName(accountUID));

                    if (objectMetadata != null) {
                        result = true;
                    } else {
                        result = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                promise().set(result);
            }

        });

    }

}
