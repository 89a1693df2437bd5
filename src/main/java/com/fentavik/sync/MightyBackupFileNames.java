/*
 * Builds backup file names and folder paths on external storage, lists and sorts existing backups,
 * turns auto-backup names into display dates, writes byte arrays to files and moves the legacy
 * backup folder. A file is an auto backup only when its name matches the mg-backup pattern and its
 * timestamp parses. readBackupFiles keeps only .zip names and puts auto backups first, newest
 * first. getLastBackupPathName and formatBackupNames rely on that order by treating the entry at
 * index 0 as the latest backup. Every folder path ends with a slash, so formatFullPathName only
 * concatenates.
 */
package com.fentavik.sync;

import android.os.Environment;
import android.text.TextUtils;

import com.fentavik.grocery.GroceryProvider;
import com.fentavik.grocery.R;
import com.fentavik.grocery.ui.FormatHelper;
import com.fentavik.lib.GenericUtils;
import com.fentavik.lib.Rx;
import com.fentavik.lib.StreamUtils;
import com.fentavik.lib.ThisApp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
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

public class MightyBackupFileNames {
	public String getLastBackupPathName() {
		@SuppressWarnings( "all" )
		List<String> autoBackups = readBackupFiles(true, getBackupFolderPath());
		// After sorting, the first entry is the newest auto backup. The method returns null when
		// the folder is missing or holds no auto backup.
		return !autoBackups.isEmpty() ? formatFullPathName(autoBackups.get(0)) : null;
		
	}

	public String getBackupAgentFileName() {
		return BACKUP_NAME;
	}
	
	/**
	 * createTempFile gives a unique name in the cache directory, starting with "backup-" and
	 * ending with ".zip". On IOException the method returns null, so callers must check for it.
	 */
	public File getTempFile() {
		File outputDir = ThisApp.context().getCacheDir();
		File file = null;
		try {
			file = File.createTempFile("backup-", ".zip", outputDir);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return file;
	}
	
	public String getBackupAgentPathFileName() {
		return ThisApp.context().getFilesDir() + File.separator + getBackupAgentFileName();
	}
	
	public String formatBackupFileName() {
		// The mask produces eight digits, a dash and six digits, which is exactly what
		// BACKUP_NAME_PATTERN captures, so the new name is recognised as an auto backup. Locale.US
		// keeps the digits ASCII.
		SimpleDateFormat f = new SimpleDateFormat(BACKUP_NAME_DATE_MASK, Locale.US);
		String currentDateTime = f.format(new Date());
		String backupName = String.format(BACKUP_NAME_MASK, currentDateTime);
		return backupName;
	}
	
	public String formatUpgradeBackupFileName() {
		int currentVersionCode = GenericUtils.getManifestVersionCode();
		// The name is the version string, the manifest version code and a fixed number, joined
		// into "upgrade-to-<version>.<code>.187.zip". It ends in .zip, so isBackup accepts it, but
		// it does not match the auto-backup pattern.
		String backupName = String.format(UPGRADE_BACKUP_FILE_NAME_MASK, 
				Rx.string(R.string.digits_app_version), currentVersionCode, 187);
		return backupName;
	}
	
	public String formatS3TestFileName() {
		// The mask has no format specifiers, so String.format returns it unchanged; the result is
		// a path in the current backup folder.
		String filename = String.format(S3_TEST_RESTORE_FILENAME);
		return formatFullPathName(filename);
	}
	
	public List<String> readBackupFiles(boolean isAutoBackupOnly) {
		return readBackupFiles(isAutoBackupOnly, getBackupFolderPath());
	}
	
	public List<String> readBackupFiles(boolean isAutoBackupOnly, String directory) {
		List<String> result = new ArrayList<String>();
		File dir = new File(directory);
		@SuppressWarnings( "all" )
		File[] files = dir.listFiles();
		if ( files != null ) {
			for ( File file : files ) {
				if ( !file.isDirectory() ) {
					String fileName = file.getName();
					if ( isBackup(fileName)
						&& ( !isAutoBackupOnly || isAutoBackup(fileName) ) ) {
						result.add(fileName);
					}
				}
			}
			// auto backups first, newest first; other backups after them in name order
			Collections.sort(result, new Comparator<String>() {
				@SuppressWarnings( "all" )
				public int compare(String s1, String s2) {
					// For two auto backups the case-insensitive comparison is negated. The
					// timestamps are fixed width, so text order equals time order, and negating it
					// puts "mg-backup-...-120000.zip" before "mg-backup-...-080000.zip".
					return (TextUtils.equals(s1, s2)) || s1 == null || s2 == null ? 0
						: isAutoBackup(s1) && !isAutoBackup(s2) ?  -1
						: !isAutoBackup(s1) && isAutoBackup(s2) ? 1
						: s1.compareToIgnoreCase(s2) * ((isAutoBackup(s1) && isAutoBackup(s2)) ? -1 : 1);
				}
			});
			
		}
		
		return result;
	}
	
	public List<String> formatBackupNames(List<String> backups) {
		List<String> result = new ArrayList<String>();
		// index counts every entry, so the "last backup" title is added only when the very first
		// entry is an auto backup, as readBackupFiles arranges.
		int index = 0;
		for ( String fileName : backups ) {
			String friendlyName = fileName;
			if ( isAutoBackup(fileName) ) {
				Date date = extractDateFromAutoBackupName(fileName);
				if ( date != null ) friendlyName = FormatHelper.formatDateTime(date);
				if ( index == 0 ) friendlyName = Rx.string(R.string.title_last_backup) + "\n" + friendlyName;
			}
			
			result.add(friendlyName);
			index++;
		}
		
		return result;
	}
	
	public boolean isAutoBackup(String fileName) {
		// Both checks must pass: the name must match the regex and the timestamp must parse.
		// Because SimpleDateFormat is lenient by default, out-of-range fields such as month 13
		// roll over instead of failing.
		Pattern p = Pattern.compile(BACKUP_NAME_PATTERN);
		Matcher m = p.matcher(fileName);
		boolean b = m.matches();
		if ( b ) {
			b = extractDateFromAutoBackupName(fileName) != null;
		}
		return b;
	}
	
	public Date extractDateFromAutoBackupName(String fileName) {
		Date result = null;
		Pattern p = Pattern.compile(BACKUP_NAME_PATTERN);
		Matcher m = p.matcher(fileName);
		if ( m.matches() ) {
			String datepart = m.group(1);
			DateFormat df = new SimpleDateFormat(BACKUP_NAME_DATE_MASK, Locale.getDefault());
			try {
				result = df.parse(datepart);
			} catch(ParseException e) {
				//unparsable date: null is returned
			}
		}
		return result;
	}
	
	public boolean isBackup(String fileName) {
		// Matches any name ending in lowercase ".zip" with at least one character before it, so
		// ".zip" alone and "X.ZIP" are rejected.
		Pattern p = Pattern.compile(ZIP_FILE_PATTERN);
		Matcher m = p.matcher(fileName);
		boolean b = m.matches();
		return b;
	}
	
	public String formatFullPathName(String backupFileName) {
		// No separator is added because getBackupFolderPath already ends with "/".
		return getBackupFolderPath() + backupFileName;
	}

	public String formatFullPathName(String directory, String backupFileName) {
		return directory + backupFileName;
	}
	
	public String getBackupFolderPath() {
		// Resolves to <external root>/Android/backup/<package>/files/. upgradeToNewBackupPath
		// creates this folder or moves the old one here.
		return Environment.getExternalStorageDirectory().getAbsolutePath()
			+ File.separatorChar +"Android/backup/" + ThisApp.context().getPackageName() + "/files/";
	}
	
	public String getOldBackupFolderPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath()
			+ File.separatorChar +"Android/data/" + ThisApp.context().getPackageName() + "/backup/";
	}
	
	/**
	 * This method and the three after it build the same old and new layouts for the full and free
	 * package names supplied by GroceryProvider, rather than for the running package.
	 */
	public String getBackupFolderPathFullOld() {
		return Environment.getExternalStorageDirectory().getAbsolutePath()
			+ File.separatorChar +"Android/data/" + GroceryProvider.getPackageNameFull() + "/backup/";
	}

	public String getBackupFolderPathFullNew() {
		return Environment.getExternalStorageDirectory().getAbsolutePath()
			+ File.separatorChar +"Android/backup/" + GroceryProvider.getPackageNameFull() + "/files/";
	}

	public String getBackupFolderPathFreeOld() {
		return Environment.getExternalStorageDirectory().getAbsolutePath()
			+ File.separatorChar +"Android/data/" + GroceryProvider.getPackageNameFree() + "/backup/";
	}

	public String getBackupFolderPathFreeNew() {
		return Environment.getExternalStorageDirectory().getAbsolutePath()
			+ File.separatorChar +"Android/backup/" + GroceryProvider.getPackageNameFree() + "/files/";
	}
	
	/**
	 * true is returned only after the copy finishes and both streams close without an exception.
	 * Any failure, including while creating the file, is printed and gives false.
	 */
	public boolean saveFileToSDCard(String filePathName, byte [] data) {
		@SuppressWarnings("all")
		boolean saved = false;
		try {
			File file = new File(filePathName);
			StreamUtils.createFile(file);
			OutputStream fos = new BufferedOutputStream(new FileOutputStream(file));
			InputStream is = new BufferedInputStream(new ByteArrayInputStream(data));
			try {
                StreamUtils.copy(is, fos);
            } finally {
    			fos.close();
    			is.close();
            }
            saved = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return saved;
	}
	
	public void deleteBackup(String backupName) {
		String backupFilePathName = getBackupFolderPath() + backupName;
		File file = new File(backupFilePathName);
		// The result of delete is ignored, so a missing file passes silently.
		file.delete();
	}
	
	//moves backups from the old folder under Android/data/ to the folder under Android/backup/
	public void upgradeToNewBackupPath() {
		@SuppressWarnings( "all" )
		File oldPath = new File(getOldBackupFolderPath());
		@SuppressWarnings( "all" )
		File newPath = new File(getBackupFolderPath());
		// When the new folder already exists nothing is done, even if the old folder still exists.
		if ( !newPath.exists() ) { //indicates that the backup folder isn't created yet
			if ( !oldPath.exists() ) { //there's no legacy backup folder, create backup folder
				newPath.mkdirs(); 
			} else {
				// The parent directories must exist first, because renameTo does not create
				// missing parents.
				newPath.getParentFile().mkdirs();
				oldPath.renameTo(newPath);
			}
		}
	}
	
	
	static final String BACKUP_NAME_MASK = "mg-backup-%s.zip";
	static final String UPGRADE_BACKUP_FILE_NAME_MASK = "upgrade-to-%s.%d.%d.zip";
	static final String BACKUP_NAME_PATTERN = "^mg-backup-(\\d{8}-\\d{6})\\.zip$";
	static final String ZIP_FILE_PATTERN = "^.+\\.zip$";
	private static final String BACKUP_NAME_DATE_MASK = "yyyyMMdd-HHmmss";
	static final String BACKUP_NAME = "backup.zip";
	protected static final String S3_TEST_RESTORE_FILENAME = "mg-test-restore-s3.zip";
}
