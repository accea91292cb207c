package com.ixvevex.asr.backup;

import static org.junit.Assert.assertTrue;

import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.os.ParcelFileDescriptor;

import com.ixvevex.asr.App;
import com.ixvevex.asr.AppSettings;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileDescriptor;
import java.util.Arrays;

/** The system's backup transport is played by two small subclasses that keep the one entity in memory. */
@RunWith(RobolectricTestRunner.class)
public class ASRBackupAgentTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String key;
    private byte[] entity;

    @Test
    public void aBackedUpInstallFlagComesBackOnRestore() throws Exception {
        App.getAppSettings().saveSettingBoolean(AppSettings.IS_APP_PREVIOUSLY_INSTALLED, true);
        App.getAppSettings().saveSettingInt("ENCODING_QUALITY", 5);
        try (ParcelFileDescriptor state = ParcelFileDescriptor.open(folder.newFile(), ParcelFileDescriptor.MODE_READ_WRITE)) {
            new ASRBackupAgent().onBackup(null, new BackupDataOutput(new FileDescriptor()) {
                @Override
                public int writeEntityHeader(String header, int dataSize) {
                    key = header;
                    return 0;
                }

                @Override
                public int writeEntityData(byte[] data, int size) {
                    entity = Arrays.copyOf(data, size);
                    return size;
                }
            }, state);
        }
        App.getAppSettings().saveSettingBoolean(AppSettings.IS_APP_PREVIOUSLY_INSTALLED, false);
        try (ParcelFileDescriptor state = ParcelFileDescriptor.open(folder.newFile(), ParcelFileDescriptor.MODE_READ_WRITE)) {
            new ASRBackupAgent().onRestore(new BackupDataInput(new FileDescriptor()) {
                private boolean read;

                @Override
                public boolean readNextHeader() {
                    return !read && (read = true);
                }

                @Override
                public String getKey() {
                    return key;
                }

                @Override
                public int getDataSize() {
                    return entity.length;
                }

                @Override
                public int readEntityData(byte[] data, int offset, int size) {
                    System.arraycopy(entity, 0, data, offset, size);
                    return size;
                }
            }, 1, state);
        }
        assertTrue(App.getAppSettings().getSettingBoolean(AppSettings.IS_APP_PREVIOUSLY_INSTALLED, false));
    }
}
