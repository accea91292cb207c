/*
 * Stores one recording's metadata as a Sugar ORM record and offers static queries that list
 * recordings in a chosen order or find rows still awaiting upload to each cloud target. rename
 * keeps the database row and the file on disk in step. It saves the row first, moves the file, and
 * saves again to undo the row change if the move fails. Fields marked @Ignore are excluded from
 * persistence.
 */
package com.ixvevex.asr.model;

import android.content.Context;

import com.ixvevex.asr.AppHelper;
import com.ixvevex.cloud.Cloud;
import com.orm.SugarRecord;
import com.orm.dsl.Ignore;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.io.File;
import java.util.List;

public class RecordingFile extends SugarRecord<RecordingFile> {
	@Ignore
	Context mContext;
    @Ignore
    String tag = this.getClass().getName();
	
	/**
	 * findByName and isExists match on this column, and rename sets it to the new file's name.
	 */
	public String Name;
    public int ListingOrder;
    public String FilePath;
    public int IsImportant;
    public long RecordingDate;
    public long DurationMilliSeconds;
    public String Format;
    public int Bitrate;
    public String Tags;
    public String Note;
    public long Size;
    /**
     * Each sync status holds a Cloud.SYNC_STATUS value, and each tries counter is compared with 11
     * by the matching findPending query.
     */
    public int DrobBoxSyncStatus;
    public int GDriveSyncStatus;
    public int BoxSyncStatus;
    public int AutoEmailStatus;
    public int DrobBoxSyncTries;
    public int GDriveSyncTries;
    public int BoxSyncTries;
    public int AutoEmailTries;

    public RecordingFile(Context context) {
    	super(context);
    	this.mContext=context;
	}

    /**
     * Passes only an order clause to find, so every row comes back with the highest ID first.
     */
    public static <T extends SugarRecord<?>> List<T> listAll(Class<T> type) {
        return find(type, null, null, null, "ID DESC", null);
    }

    public static <T extends SugarRecord<?>> List<T> listAllBySizeASC(Class<T> type) {
        return find(type, null, null, null, "SIZE ASC", null);
    }

    public static <T extends SugarRecord<?>> List<T> listAllByNameASC(Class<T> type) {
        return find(type, null, null, null, "NAME ASC", null);
    }


    /**
     * Returns the first row whose Name equals aName.
     */
    public static RecordingFile findByName(String aName){
        return Select.from(RecordingFile.class).where(Condition.prop("Name").eq(aName)).first();
    }

    /**
     * Any row with this name counts, so rename refuses a name already held by another recording.
     */
    private static boolean isExists(String argFilename){
        return Select.from(RecordingFile.class).where(Condition.prop("Name").eq(argFilename)).list().size()>0;
    }

    // Pending uploads are those still marked PENDING and tried at most 10 times
    public static List<RecordingFile> findPendingDropboxUploads(){
    	return Select.from(RecordingFile.class).where(Condition.prop("DrobBoxSyncStatus").eq(Cloud.SYNC_STATUS.PENDING.getValue()), Condition.prop("DrobBoxSyncTries").lt(11)).list();
    	}

    /**
     * Uses the same pending and tries rule as the Dropbox query, on the Google Drive columns.
     */
    public static List<RecordingFile> findPendingGdriveUploads(){
    	return Select.from(RecordingFile.class).where(Condition.prop("GDriveSyncStatus").eq(Cloud.SYNC_STATUS.PENDING.getValue()),Condition.prop("GDriveSyncTries").lt(11)).list();
    }

    /**
     * Uses the same rule on the Box columns.
     */
    public static List<RecordingFile> findPendingBoxUploads(){
    	return Select.from(RecordingFile.class).where(Condition.prop("BoxSyncStatus").eq(Cloud.SYNC_STATUS.PENDING.getValue()),Condition.prop("BoxSyncTries").lt(11)).list();
    }

    public static List<RecordingFile> findPendingAutoEmailUploads(){

        // Uses the same rule for automatic email, so a row with AutoEmailTries of 10 is returned
        // and one with 11 is not.
        return Select.from(RecordingFile.class).where(Condition.prop("AutoEmailStatus").eq(Cloud.SYNC_STATUS.PENDING.getValue()),Condition.prop("AutoEmailTries").lt(11)).list();
    }

    /**
     * These are the possible outcomes of rename.
     */
    @Ignore
    public enum Renamed {
        NO_CHANGE,
        SUCCESS,
        FILE_EXISTS,
        ERROR
    }

    /**
     * Returns NO_CHANGE for an identical name and FILE_EXISTS if another row already has the name.
     * Otherwise it returns SUCCESS or ERROR depending on the disk move. For example, renaming
     * a.m4a to b.m4a saves the row as b.m4a under the recording directory, then moves the file. If
     * the move fails, the row is saved back as a.m4a.
     */
    public Renamed rename(String argNewName){
        // A null argNewName throws NullPointerException here.
        if (argNewName.equals(this.Name)) {
            AppHelper.Log(tag, "Name hasn't changed. Don't save anything");
            return Renamed.NO_CHANGE;
        } else {
            File oldFile = new File(this.FilePath);
            // The target is always in the recording directory, so a file stored elsewhere is moved
            // there on success.
            File newFile = new File(AppHelper.getRecordingDirectory(), argNewName);
            AppHelper.Log(tag, "Old file: " + oldFile.getAbsolutePath());
            AppHelper.Log(tag, "New file: " + newFile.getAbsolutePath());
            if (!RecordingFile.isExists(argNewName)) {
                AppHelper.Log(tag, "Rename");
                this.Name = newFile.getName();
                AppHelper.Log(tag, "New RecordName: " + newFile.getName());
                this.FilePath = newFile.getAbsolutePath();
                AppHelper.Log(tag, "New RecordFilePath: " + newFile.getAbsolutePath());
                // The row is saved before the disk move, so the rollback below needs a second
                // save.
                this.save();
                boolean res = oldFile.renameTo(newFile);
                if (res) {
                    return Renamed.SUCCESS;
                } else {
                    // Roll the record back to the old file when the rename on disk fails
                    this.Name = oldFile.getName();
                    this.FilePath = oldFile.getAbsolutePath();
                    this.save();
                    return Renamed.ERROR;
                }

            } else {
                return Renamed.FILE_EXISTS;
            }
        }

    }
    @Ignore
    public enum OrderBy {
        NAME,
        SIZE,
        DATE;
    }

    /**
     * Each constant's toString returns its own name, for example DATE_DESC gives "DATE_DESC".
     */
    public enum SortRecordingsBy{
        DATE_ASC ("DATE_ASC"),
        DATE_DESC ("DATE_DESC"),
        NAME_ASC ("NAME_ASC"),
        NAME_DESC ("NAME_DESC"),
        SIZE_ASC ("SIZE_ASC"),
        SIZE_DESC ("SIZE_DESC");

        private final String text;

        private SortRecordingsBy(final String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

}
