/*
 * Saves the app's model tables as a zip of CSV files and restores them, either as a local file or
 * as one object per account in Amazon S3. Creating a backup serialises each model in the inherited
 * model list into a CSV entry, holds the instant-sync lock while doing so, then writes the bytes
 * to a file and optionally uploads them. Restoring reads each zip entry back into rows, hands them
 * to a lazily built BackupManager, and then asks that manager to apply them. The last backup name
 * and the account UID are instance state that the create and restore entry points set before
 * calling the shared path-based methods. Static helpers list, sort, name and date-stamp the
 * timestamped automatic backups in the external backup folder.
 */
package com.fentavik.sync;

import android.content.ContentValues;
import android.os.Environment;
import android.text.TextUtils;

import au.com.bytecode.opencsv.CSVReader;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.fentavik.grocery.db.AbsMigrator;
import com.fentavik.grocery.db.DataSet;
import com.fentavik.grocery.R;
import com.fentavik.grocery.models.AccountModel;
import com.fentavik.grocery.models.BaseModel;
import com.fentavik.grocery.ui.FormatHelper;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Rx;
import com.fentavik.lib.StreamUtils;
import com.fentavik.lib.ThisApp;
import com.fentavik.lib.Timing;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class BackupToSDCardManager extends AbsMigrator {

    /**
     * Fixed short name used by internal storage and by the no-argument restore; it also matches
     * the generic zip pattern but not the automatic-backup pattern.
     */
    static final String BACKUP_NAME = "backup.zip";
    static final String BACKUP_NAME_MASK = "mg-backup-%s.zip";
    /**
     * Group 1 captures the timestamp in the BACKUP_NAME_DATE_MASK layout, so a name built from
     * BACKUP_NAME_MASK always matches this pattern.
     */
    static final String BACKUP_NAME_PATTERN = "^mg-backup-(\\d{8}-\\d{6})\\.zip$";
    private static final String BACKUP_NAME_DATE_MASK = "yyyyMMdd-HHmmss";

    /**
     * Holds a short name for folder backups but a full path for internal-storage backups,
     * depending on which entry point set it.
     */
    private String _backupName;
    private AmazonS3Client _s3Client;
    /**
     * When non-empty at backup time, the created bytes are also uploaded to S3 under this
     * account's key.
     */
    private String _accountUID;
    private BackupManager _backupManager;
    static final String CSV_FILE_SUFFIX = ".csv";
    static final String ZIP_FILE_PATTERN = "^.+\\.zip$";

    /**
     * Adds AccountModel to the inherited model list, so it becomes one CSV entry in every backup.
     */
    public BackupToSDCardManager() {
        _models.add(new AccountModel());
    }

    /**
     * Falls back to BACKUP_NAME when no backup has been created or restored on this instance yet.
     */
    public String getLastBackupName() {
        if (_backupName == null) {
            _backupName = BACKUP_NAME;
        }
        return _backupName;
    }

    /**
     * Built once and reused, so the records populated for every zip entry in a restore accumulate
     * in the same manager before its restoreBackup runs.
     */
    public BackupManager backupManager() {
        if (_backupManager == null) {
            _backupManager = new BackupManager();
            _backupManager.allowAccountModel();
            _backupManager.setAllowKeepingSyncReferences(true);
        }
        return _backupManager;
    }

    public String accountUID() {
        return _accountUID;
    }

    public void setAccountUID(String value) {
        _accountUID = value;
    }

    /**
     * Builds the automatic name from the current time, for example mg-backup- followed by an
     * eight-digit date, a dash and a six-digit time.
     */
    public boolean createBackup() {
        SimpleDateFormat sdf = new SimpleDateFormat(BACKUP_NAME_DATE_MASK, Locale.US);
        String fname = sdf.format(new Date());
        String name = String.format(BACKUP_NAME_MASK, fname);

        // Keep at most five automatic backups; the oldest ones are at the end of the sorted list
        List<String> backupNames = readBackupFiles(true);
        // Deleting while five or more remain leaves at most four, so the new backup brings the
        // total back to five at most.
        while (backupNames.size() >= 5) {
            String deletedBackupName = backupNames.remove(backupNames.size() -1);
            deleteBackup(deletedBackupName);
        }

        // Overwrites any account set earlier, so automatic backups upload only when the active
        // owner has an auto-backup account.
        _accountUID = AccountModel.getActiveOwnerAutoBackupAccount();
        return createBackup(name);
    }

    public static String getInternalBackupStorageShortFileName() {
        return BACKUP_NAME;
    }

    /**
     * The list is sorted newest automatic backup first, so index zero is the latest one; null when
     * none exist.
     */
    public static String getLastBackupFileName() {
        List<String> backupNames = readBackupFiles(true);
        if (!backupNames.isEmpty()) {
            return BackupToSDCardManager.getFullBackupName(backupNames.get(0));
        }
        return null;
    }

    public static String getInternalBackupStoragePathFileName() {
        return ThisApp.context().getFilesDir() + File.separator + BACKUP_NAME;
    }

    /**
     * Stores the full path in _backupName, unlike createBackup(String), which stores only the
     * short name.
     */
    public boolean createBackupInternalStorage() {
        String fileName = BackupToSDCardManager.getInternalBackupStoragePathFileName();
        this._backupName = fileName;
        return createBackupWithPathName(fileName);
    }

    public boolean createBackup(String backupName) {
        _backupName = backupName;
        // The folder path already ends with a separator, so the name is appended directly.
        String backupFileName = BackupToSDCardManager.getBackupFolderPath() + backupName;
        return createBackupWithPathName(backupFileName);
    }

    /**
     * Returns true only when the local file was written; the S3 upload is attempted even if that
     * write failed, and its outcome does not affect the result.
     */
    protected boolean createBackupWithPathName(String backupFileName) {
        boolean result = false;

        MightyLog.i("MGBackupManager: Started creating backup: " + backupFileName);

        try {
            byte[] backupData = createBackupWithStream();
            if (backupData == null) {
                MightyLog.i("ERROR: Backup data is NULL");
                return result;
            } else {
                try {
                    File file = new File(backupFileName);
                    StreamUtils.createFile(file);
                    OutputStream stream = new BufferedOutputStream(new FileOutputStream(file));
                    InputStream byteInputStream = new BufferedInputStream(new ByteArrayInputStream(backupData));
                    try {
                        // The finally closes both streams even if the copy throws; the exception
                        // is then caught below and result stays false.
                        StreamUtils.copy(byteInputStream, stream);
                    } finally {
                        stream.close();
                        byteInputStream.close();
                    }
                    result = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The upload uses the same in-memory bytes, so the zip is built only once for both
                // destinations.
                if (!TextUtils.isEmpty(accountUID())) {
                    saveBackupToS3(accountUID(), backupData);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            MightyLog.i("MGBackupManager: There was error creating backup: " + backupFileName);
            return result;
        }

        MightyLog.i("MGBackupManager: Finished creating backup: " + backupFileName);
        return result;
    }

    /**
     * Builds the whole zip in memory; the instant-sync lock is taken first and always released in
     * the finally, so syncing cannot change tables mid-export.
     */
    protected byte[] createBackupWithStream() throws IOException {
        byte[] result = null;
        InstantSyncThread.waitForInstantSyncLock();
        ByteArrayOutputStream byteStream = null;
        OutputStream stream = null;
        try {
            byteStream = new ByteArrayOutputStream();
            stream = new BufferedOutputStream(byteStream);
            ZipOutputStream zipOutputStream = null;
            try {
                zipOutputStream = new ZipOutputStream(new BufferedOutputStream(stream));
                try {
                    // Each model becomes one entry named after its class, e.g. AccountModel yields
                    // AccountModel.csv, which restore maps back to the table name.
                    for (BaseModel model : _models) {
                        String tableName = model.getClass().getSimpleName();
                        String replaceFile = tableName + CSV_FILE_SUFFIX;
                        String formatTable = formatTableDataForBackup(model);
                        byte[] data = formatTable.getBytes();
                        ZipEntry zipEntry = new ZipEntry(replaceFile);
                        zipOutputStream.putNextEntry(zipEntry);
                        zipOutputStream.write(data);
                        zipOutputStream.closeEntry();
                    }
                } finally {
                    // Closing the zip stream writes its central directory; the bytes must be read
                    // only after this and the outer close, or the archive would be incomplete.
                    zipOutputStream.close();
                }
            } finally {
                stream.close();
            }
            result = byteStream.toByteArray();
        } finally {
            byteStream.close();
            String accountUID = AccountModel.getAnyAccountID();
            // Records success only when the bytes were produced; an exception leaves result null,
            // so the status is stored as failed.
            AccountModel.updateBackupStatus(accountUID, result != null);
            InstantSyncThread.unlockInstantSync();
        }
        return result;
    }

    public boolean restoreBackup() {
        return restoreBackup(BACKUP_NAME);
    }

    public boolean restoreBackupInternalStorage() {
        String backupFilePathName = BackupToSDCardManager.getInternalBackupStoragePathFileName();
        this._backupName = backupFilePathName;
        return restoreBackupWithPathName(backupFilePathName);
    }

    public boolean restoreBackup(String backupName) {
        _backupName = backupName;
        String backupFileName = BackupToSDCardManager.getBackupFolderPath() + backupName;
        return restoreBackupWithPathName(backupFileName);
    }

    /**
     * Returns false only on an IOException; the file stream is closed by restoreBackupWithStream.
     */
    protected boolean restoreBackupWithPathName(String backupFilePathName) {
        MightyLog.i("MGBackupManager: Started restoring backup: " + backupFilePathName);

        File file = new File(backupFilePathName);
        try {
            InputStream stream = new FileInputStream(file);
            restoreBackupWithStream(stream);
        } catch (IOException e) {
            e.printStackTrace();
            MightyLog.i("MGBackupManager: Error restoring backup: " + backupFilePathName);
            return false;
        }

        MightyLog.i("MGBackupManager: Finished restoring backup: " + backupFilePathName);

        return true;
    }

    /**
     * Closes the given stream itself; callers may close it again. Status is saved as successful
     * only if every entry was read and the manager's restore finished.
     */
    protected void restoreBackupWithStream(InputStream stream) throws IOException {
        boolean status = false;
        InstantSyncThread.waitForInstantSyncLock();
        ZipInputStream zipInputStream = null;
        try {
            zipInputStream = new ZipInputStream(new BufferedInputStream(stream));
            try {
                ZipEntry zipEntry = null;
                while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                    // Each entry is buffered fully into memory before decoding, since CSVReader
                    // needs the whole text of that entry.
                    ByteArrayOutputStream bufferStream = new ByteArrayOutputStream();
                    StreamUtils.copy(zipInputStream, bufferStream);
                    String filename = zipEntry.getName();
                    byte[] fileData = bufferStream.toByteArray();

                    // Decodes with the platform default charset, matching getBytes in
                    // formatTableDataForBackup.
                    String contentString = new String(fileData);
                    // Removes every occurrence of .csv, not only a trailing one, so
                    // AccountModel.csv becomes AccountModel.
                    String tableName = filename.replace(CSV_FILE_SUFFIX, "");
                    List<ContentValues> recordsValues = readCSVRows(contentString);

                    saveRowsInBackupRecords(tableName, recordsValues);
                }
            } finally {
                zipInputStream.close();
                stream.close();
            }
            // Runs only after all entries were populated; an exception in any entry skips it and
            // the status is saved as failed.
            backupManager().restoreBackup();
            status = true;
        } finally {
            String accountUID = AccountModel.getAnyAccountID();
            AccountModel.updateBackupStatus(accountUID, status);
            InstantSyncThread.unlockInstantSync();
        }
    }

    private void saveRowsInBackupRecords(String tablename, List<ContentValues> recordsValues) {
        MightyLog.i("Populating table: " + tablename);
        backupManager().populateBackupRecords(tablename, recordsValues);
    }

    /**
     * Returns false if either building the zip or the upload fails; backup status is still updated
     * by createBackupWithStream.
     */
    public boolean createBackupAtS3(String accountUID) {
        boolean result = false;
        byte[] stream = null;
        try {
            stream = createBackupWithStream();
            result = saveBackupToS3(accountUID, stream);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Any failure, including a null array, is caught and gives false; the content length is set
     * from the array so the client knows the size up front.
     */
    public boolean saveBackupToS3(String accountUID, byte[] stream) {
        Timing timing = new Timing();
        String filename = s3backupFileName(accountUID);
        boolean result = false;
        try {
            ObjectMetadata metadata = new ObjectMetadata();
            metadata.setContentLength(stream.length);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(stream);
            InputStream bufferedStream = new BufferedInputStream(byteStream);
            try {
                PutObjectRequest request = new PutObjectRequest("taltalio", filename, bufferedStream, metadata);
                s3Client().putObject(request);
                MightyLog.i(String.format(Locale.getDefault(), "Saved to s3 cloud: %s in %d ms", filename, timing.duration()));
            } finally {
                bufferedStream.close();
                byteStream.close();
            }
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns false when the download yields null or restoring throws; the stream is closed both
     * here and inside restoreBackupWithStream.
     */
    public boolean restoreBackupFromS3(String accountUID) {
        boolean result = false;
        byte[] fileData = readBackupFromS3(accountUID);
        if (fileData != null) {
            try {
                InputStream stream = new BufferedInputStream(new ByteArrayInputStream(fileData));
                try {
                    restoreBackupWithStream(stream);
                } finally {
                    stream.close();
                }
                result = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Returns null on any exception, including a missing object, so callers cannot tell a network
     * error from an absent backup.
     */
    public byte[] readBackupFromS3(String accountUID) {
        Timing timing = new Timing();
        String filename = s3backupFileName(accountUID);
        try {
            GetObjectRequest request = new GetObjectRequest("taltalio", filename);
            S3Object object = s3Client().getObject(request);
            InputStream stream = object.getObjectContent();
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            OutputStream outStream = new BufferedOutputStream(byteStream);
            try {
                StreamUtils.copy(stream, outStream);

                MightyLog.i(String.format(Locale.getDefault(), "Read from s3 cloud: %s in %d ms", filename, timing.duration()));
                return byteStream.toByteArray();
            } finally {
                outStream.close();
                byteStream.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Any exception from the metadata request, including the object not existing, results in
     * false.
     */
    public boolean isS3BackupAvailable(String accountUID) {
        boolean result = false;
        try {
            ObjectMetadata objectMetadata = s3Client().getObjectMetadata("taltalio", s3backupFileName(accountUID));
            if (objectMetadata != null) {
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Created lazily on first use and cached for the life of this instance.
     */
    protected AmazonS3Client s3Client() {
        if (_s3Client == null) {
            _s3Client = new AmazonS3Client(new BasicAWSCredentials("YOUR_AWS_ACCESS_KEY_ID", "YOUR_AWS_SECRET_KEY"));
        }
        return _s3Client;
    }

    /**
     * One key per account, e.g. backups/000/abc.zip for account abc, so every upload replaces that
     * account's previous cloud backup.
     */
    protected String s3backupFileName(String accountUID) {
        return "backups/" + "000/" + accountUID + ".zip";
    }

    /**
     * The first CSV line gives the keys; each later line becomes one ContentValues. A short row
     * stops at its last value and extra values beyond the titles are dropped, e.g. titles a,b,c
     * with row 1,2 gives a=1, b=2.
     */
    private List<ContentValues> readCSVRows(String data) {
        List<ContentValues> result = new ArrayList<ContentValues>();

        ByteArrayInputStream stream = new ByteArrayInputStream(data.getBytes());
        InputStreamReader inputReader = new InputStreamReader(stream);

        CSVReader reader = new CSVReader(inputReader);
        try {
            // The first line holds the column names
            String[] titles = new String[0];
            String[] nextLine;
            int index = 0;
            while ((nextLine = reader.readNext()) != null) {
                if (index == 0) {
                    titles = nextLine;
                } else {
                    ContentValues recordValues = new ContentValues();
                    for (int titleIndex = 0; titleIndex < titles.length; titleIndex++) {
                        String title = titles[titleIndex];
                        if (titleIndex < nextLine.length) {
                            String value = nextLine[titleIndex];
                            recordValues.put(title, value);
                        } else {
                            break;
                        }
                    }

                    result.add(recordValues);
                }
                index++;
            }

        } catch (Exception e) {
            // A parse error stops reading, and the rows gathered so far are still returned.
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Produces a header line of column names followed by one quoted line per record, joined with
     * newline and no trailing newline.
     */
    private String formatTableDataForBackup(BaseModel model) {
        List<String> strings = new ArrayList<String>();
        DataSet dataset = model.openAllRecords();
        try {
            String[] titles = dataset.columns();
            String titlesLine = formatCSVrow(titles);
            strings.add(titlesLine);
            while (dataset.moveToNext()) {
                String line = formatCSVrow(dataset.row());
                strings.add(line);
            }
        } finally {
            // The dataset is closed even if reading a row throws.
            dataset.close();
        }
        String result = TextUtils.join("\n", strings);
        return result.toString();
    }

    /**
     * The boolean returned by File.delete is ignored, so a missing or locked file fails silently.
     */
    public void deleteBackup(String backupFileName) {
        String filePath = BackupToSDCardManager.getBackupFolderPath() + backupFileName;
        File file = new File(filePath);
        file.delete();
    }

    /**
     * Writes one table as a plain, unzipped CSV into the backup folder and logs the full contents;
     * IO errors are only printed.
     */
    public void backupTable(BaseModel model, String name) {
        File file = new File(BackupToSDCardManager.getBackupFolderPath() + name);
        try {
            StreamUtils.createFile(file);
            OutputStream stream = new FileOutputStream(file);
            try {
                String data = formatTableDataForBackup(model);
                stream.write(data.getBytes());
                MightyLog.i(name + ": " + data);
            } finally {
                stream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns only file names, not paths; a missing or unreadable folder gives an empty list
     * because listFiles returns null.
     */
    public static List<String> readBackupFiles(final boolean isAutoBackupOnly) {
        List<String> result = new ArrayList<String>();

        File folder = new File(BackupToSDCardManager.getBackupFolderPath());
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (!file.isDirectory()) {
                    String fileName = file.getName();
                    if (isBackup(fileName) && (!isAutoBackupOnly || isAutoBackup(fileName))) {
                        result.add(fileName);
                    }
                }
            }

            // Automatic backups come first, newest first; other backups follow in name order
            Collections.sort(result, new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {

                    // Automatic backups sort before all others; two automatic names compare in
                    // reverse, and because their timestamp text orders like the time, the newest
                    // comes first; other names sort ascending ignoring case.
                    int res = -1;

                    if (TextUtils.equals(lhs, rhs)
                            || lhs == null
                            || rhs == null) {
                        res = 0;
                    } else if (isAutoBackup(lhs) && !isAutoBackup(rhs)) {
                        res = -1;
                    } else if (!isAutoBackup(lhs) && isAutoBackup(rhs)) {
                        res = 1;
                    } else {
                        boolean reverse = isAutoBackup(lhs) && isAutoBackup(rhs);
                        res = lhs.compareToIgnoreCase(rhs) * (reverse ? -1 : 1);
                    }

                    return res;
                }
            });
        }

        return result;
    }

    /**
     * Only an automatic backup at index zero gets the "last backup" title, which relies on the
     * newest-first order from readBackupFiles; other automatic backups show their formatted date
     * and the rest keep their file name.
     */
    public static List<String> formatBackupNames(List<String> backupNames) {
        List<String> result = new ArrayList<String>();
        int index = 0;
        for (String name : backupNames) {
            String title = name;
            if (isAutoBackup(name) && index == 0) {
                title = Rx.string(R.string.title_last_backup);
            } else if (isAutoBackup(name)) {
                Date date = extractDateFromAutoBackupName(name);
                if (date != null) {
                    title = FormatHelper.formatDateTime(date);
                }
            }
            result.add(title);
            index++;
        }
        return result;
    }

    /**
     * Requires both the name pattern and a successful date parse, so a matching name whose digits
     * do not parse is not treated as automatic.
     */
    public static boolean isAutoBackup(String name) {
        Pattern pattern = Pattern.compile(BACKUP_NAME_PATTERN);
        Matcher matcher = pattern.matcher(name);
        boolean result = matcher.matches();

        if (result) {
            Date date = extractDateFromAutoBackupName(name);
            result = date != null;
        }

        return result;
    }

    /**
     * Returns null when the name does not match or the timestamp cannot be parsed; the parse error
     * is deliberately swallowed.
     */
    public static Date extractDateFromAutoBackupName(String name) {
        Date result = null;

        Pattern pattern = Pattern.compile(BACKUP_NAME_PATTERN);
        Matcher matcher = pattern.matcher(name);
        if (matcher.matches()) {
            String datestring = matcher.group(1);
            SimpleDateFormat formatter = new SimpleDateFormat(BACKUP_NAME_DATE_MASK, Locale.getDefault());
            try {
                result = formatter.parse(datestring);
            } catch (ParseException e) {
            }
        }

        return result;
    }

    /**
     * Any name ending in .zip with at least one character before it counts, e.g. backup.zip
     * matches but .zip alone does not.
     */
    public static boolean isBackup(String name) {
        Pattern pattern = Pattern.compile(ZIP_FILE_PATTERN);
        Matcher matcher = pattern.matcher(name);
        boolean result = matcher.matches();
        return result;
    }

    /**
     * Wraps every field in double quotes and doubles inner quotes, so a value 5"x becomes "5""x";
     * the given array is changed in place.
     */
    private String formatCSVrow(String[] row) {
        for (int i = 0; i < row.length; i++) {
            String str = row[i];
            str = str.replace("\"", "\"\"");
            str = '"' + str + '"';
            row[i] = str;
        }
        return TextUtils.join(",", row);
    }

    /**
     * Always ends with a slash, which callers rely on when appending a file name.
     */
    public static String getBackupFolderPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar + "Android/data/" + ThisApp.context().getPackageName() + "/backup/";
    }

    public static String getFullBackupName(String backupName) {
        return getBackupFolderPath() + backupName;
    }
}
