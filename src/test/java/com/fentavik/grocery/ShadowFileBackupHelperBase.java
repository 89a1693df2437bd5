/*
 * Robolectric shadow for FileBackupHelperBase, bound by class name rather than by class literal.
 * Backup writes each existing file as one entity under the matching entry of the parallel keys
 * array; restore drains the entity stream into the file. The old and new state descriptors are
 * never read or written, so every backup writes every file.
 */
package com.fentavik.grocery;

import android.app.backup.BackupDataInputStream;
import android.app.backup.BackupDataOutput;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Stands in for the platform's native half of android.app.backup.FileBackupHelper (libandroid_runtime), which
 * Robolectric leaves empty: on backup, each file becomes one entity of the backup data; on restore, an entity's
 * bytes become the file again. The file-state bookkeeping that skips unchanged files is left out.
 */
@Implements(className = "android.app.backup.FileBackupHelperBase")
public class ShadowFileBackupHelperBase {
    @Implementation
    protected static void performBackup_checked(ParcelFileDescriptor oldState, BackupDataOutput data,
            ParcelFileDescriptor newState, String[] files, String[] keys) throws IOException {
        // files and keys are parallel: keys[i] names files[i]. A missing file is skipped, not
        // written as an empty entity.
        for (int i = 0; i < files.length; i++) {
            File file = new File(files[i]);
            if (!file.exists())
                continue;
            byte[] bytes = Files.readAllBytes(file.toPath());
            // The header carries the same length as the data that follows, in the order
            // BackupDataOutput expects.
            data.writeEntityHeader(keys[i], bytes.length);
            data.writeEntityData(bytes, bytes.length);
        }
    }

    @Implementation
    protected boolean writeFile(File f, BackupDataInputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reading stops at the first read that returns zero or -1, and the whole entity is
        // buffered before the file is opened.
        for (int n; (n = in.read(buffer)) > 0; )
            bytes.write(buffer, 0, n);
        // Parent directories are created so a restore into a fresh data directory succeeds;
        // mkdirs' result is ignored.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(bytes.toByteArray());
        }
        return true;
    }
}
