/*
 * Backs up and restores two settings through Android's backup service: the previously-installed
 * flag and ENCODING_QUALITY. onBackup reads both from App.getAppSettings() and writes them as a
 * single entity under APP_DATA_KEY; onRestore reads that entity back in the same order, boolean
 * then int. Both paths end with writeStateFile, which records the same two fields in the new state
 * file, so these fields carry values from the read step to the state write. On restore, only the
 * install flag is written back to settings; the quality value only decides whether that flag is
 * forced on.
 */
package com.ixvevex.asr.backup;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.os.ParcelFileDescriptor;

import com.ixvevex.asr.App;
import com.ixvevex.asr.AppHelper;
import com.ixvevex.asr.AppSettings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class ASRBackupAgent extends BackupAgentHelper {
    String tag = getClass().getName();

    //Key which also identifies our backup
    static final String APP_DATA_KEY = "individual_settings_data";

    //Backup values
    boolean IS_APP_PREVIOUSLY_INSTALLED;
    /**
     * Holds the value read in onBackup or onRestore until writeStateFile records it.
     */
    int ENCODING_QUALITY;


    @Override
    public void onCreate() {
        AppHelper.Log(tag, "onCreate called");
    }

    @Override
    //Backups your app's data. In this case, just two variables
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data,
                         ParcelFileDescriptor newState) throws IOException {
        AppHelper.Log(tag, "onBackup called");
        //Backup IS_APP_PREVIOUSLY_INSTALLED
        IS_APP_PREVIOUSLY_INSTALLED = App.getAppSettings().getSettingBoolean(AppSettings.IS_APP_PREVIOUSLY_INSTALLED, false);
        AppHelper.Log(tag, "onBackup: IS_APP_PREVIOUSLY_INSTALLED=" + IS_APP_PREVIOUSLY_INSTALLED);

        //Backup ENCODING_QUALITY
        ENCODING_QUALITY = App.getAppSettings().getSettingInt("ENCODING_QUALITY", 999);
        AppHelper.Log(tag, "onBackup: ENCODING_QUALITY=" + ENCODING_QUALITY);


        //Actual Backup
        ByteArrayOutputStream bufStream = new ByteArrayOutputStream();
        // DataOutputStream gives a fixed layout: writeBoolean takes 1 byte and writeInt takes 4
        // bytes big-endian, so the entity is 5 bytes, and onRestore must read the values in this
        // order.
        DataOutputStream outWriter = new DataOutputStream(bufStream);

        //Write Boolean: IS_APP_PREVIOUSLY_INSTALLED
        outWriter.writeBoolean(IS_APP_PREVIOUSLY_INSTALLED);

        //Write Integer: ENCODING_QUALITY
        outWriter.writeInt(ENCODING_QUALITY);
        byte[] buffer = bufStream.toByteArray();
        int len = buffer.length;
        // The header must carry the exact byte count that writeEntityData then writes.
        data.writeEntityHeader(APP_DATA_KEY, len);

        //Write to BackupDataOutput data
        data.writeEntityData(buffer, len);

        //Write State File
        writeStateFile(newState);
        AppHelper.Log(tag, "Backup complete");
    }

    @Override
    public void onRestore(BackupDataInput data, int appVersionCode,
                          ParcelFileDescriptor newState) throws IOException {

        AppHelper.Log(tag, "onRestore called");

        // Visits each entity in the restore set, in order.
        while (data.readNextHeader()) {
            final String key = data.getKey();
            final int dataSize = data.getDataSize();

            AppHelper.Log(tag, "onRestore: key=" + key);


            // If the key is ours, we restore.
            if (APP_DATA_KEY.equals(key)) {
                AppHelper.Log(tag, "onRestore: key=" + key + " is know, proccessing");
                byte[] dataBuf = new byte[dataSize];
                // Reads the whole entity, dataSize bytes, into memory before parsing.
                data.readEntityData(dataBuf, 0, dataSize);
                ByteArrayInputStream baStream = new ByteArrayInputStream(dataBuf);
                DataInputStream in = new DataInputStream(baStream);
                //Restore IS_APP_PREVIOUSLY_INSTALLED
                IS_APP_PREVIOUSLY_INSTALLED = in.readBoolean();
                App.getAppSettings().saveSettingBoolean(AppSettings.IS_APP_PREVIOUSLY_INSTALLED, IS_APP_PREVIOUSLY_INSTALLED);
                AppHelper.Log(tag, "onRestore: IS_APP_PREVIOUSLY_INSTALLED=" + IS_APP_PREVIOUSLY_INSTALLED);

                //Restore ENCODING_QUALITY
                ENCODING_QUALITY = in.readInt();
                AppHelper.Log(tag, "onRestore: ENCODING_QUALITY=" + ENCODING_QUALITY);

                // For a quality of 0 to 9, a restored flag of false is still saved as true; for
                // example, quality 5 with flag false leaves the setting true. The default 999
                // keeps the restored flag.
                if (ENCODING_QUALITY >= 0 && ENCODING_QUALITY <= 9) {//Presume valid quality
                    if (!IS_APP_PREVIOUSLY_INSTALLED) {
                        //We only set install flag from backup if it is not set yet
                        //so we only do it once after a new install
                        App.getAppSettings().saveSettingBoolean(AppSettings.IS_APP_PREVIOUSLY_INSTALLED, true);
                    }
                }
                AppHelper.Log(tag, "Restore complete");
            } else {
                // Unknown keys must be skipped so that readNextHeader can move to the next entity.
                data.skipEntityData();
                AppHelper.Log(tag, "skipEntityData() called for key: " + key);
            }
        }
        // Records the fields as they stand after the loop: the last matching entity's values, or
        // the earlier values if no entity matched.
        writeStateFile(newState);
    }

    //Write state file containing backup values
    void writeStateFile(ParcelFileDescriptor stateFile) throws IOException {
        // Writes the same 5-byte layout as the backup entity; closing the DataOutputStream also
        // closes the underlying FileOutputStream.
        FileOutputStream outstream = new FileOutputStream(
                stateFile.getFileDescriptor());
        DataOutputStream out = new DataOutputStream(outstream);
        out.writeBoolean(IS_APP_PREVIOUSLY_INSTALLED);
        out.writeInt(ENCODING_QUALITY);


        out.close();
    }


}
