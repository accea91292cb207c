package com.ixvevex.asr;

import android.content.Context;
import android.os.AsyncTask;

import com.ixvevex.asr.model.RecordingFile;
import com.ixvevex.cloud.Cloud;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

/**
 * Rebuilds the recordings table from one folder. It wipes every row first, then re-adds the
 * supported files in the background.
 */
public class DBUpdaterAsync extends AsyncTask<File, Void, Void>
{
	String tag = getClass().getName();
	private AsyncTaskCompleteListener<Void> listener;
	
	public DBUpdaterAsync(Context ctx, AsyncTaskCompleteListener<Void> listener)
	{
		this.listener = listener;

	}

	@Override
	protected void onPreExecute()
	{
		listener.onTaskStart(null);
		AppHelper.Log(tag, "Deleteing all records from DB");		
		// Runs on the main thread before doInBackground. The table ends up empty even when the
		// folder is missing or unreadable.
		RecordingFile.deleteAll(RecordingFile.class);
		AppHelper.Log(tag, "Deleted all recording from DB");
	}

	@Override
	protected Void doInBackground(File ... path)
	{
		// Only the first path is used, and executing with no argument throws
		// ArrayIndexOutOfBoundsException.
		File recording_path = path[0];
		File[] dirFiles = recording_path.listFiles();
		// folder is missing or not readable, nothing to add
		if (dirFiles == null)
			return null;
		// Each file's modified time is read once, so the sort keys cannot change while sorting.
		// The result is oldest first, and equal times keep the listFiles order.
		Pair[] pairs = new Pair[dirFiles.length];
		for (int i = 0; i < dirFiles.length; i++)
			pairs[i] = new Pair(dirFiles[i]);
		// Sort them by 'last modified date' values
		Arrays.sort(pairs);
		// Put the sorted file names in the original array
		for (int i = 0; i < dirFiles.length; i++)
			dirFiles[i] = pairs[i].f;
		
		AppHelper.Log(tag, "Total " + dirFiles.length + " files/folders in the directory");
		
		// Loop through all dirFiles
		for (File f : dirFiles)
		{
			// if file is supported then add it to the db
			if (isFileSupported(f.getAbsolutePath()))
			{

				//add the recording to the db
				AppHelper.Log(tag, "Adding new recording to DB");
				RecordingFile record = new RecordingFile(App.getSugarContext());				
				record.Name = f.getName();
				record.DurationMilliSeconds = AppHelper.getDuration(f, 0);
				record.Size = f.length();
				record.RecordingDate = f.lastModified();
				record.Bitrate = AppHelper.getBitrate(f, 0);
				record.FilePath = f.getAbsolutePath();
				record.Format =  AppHelper.getRecordingFormat(f.getAbsolutePath());
				record.IsImportant = 0;
				record.Note = "";
				record.AutoEmailStatus = Cloud.SYNC_STATUS.NO_STATUS.getValue(); // default status for Cloud services
				record.AutoEmailTries = 0; // default status for Cloud services
				record.DrobBoxSyncStatus = Cloud.SYNC_STATUS.NO_STATUS.getValue();// default status for Cloud services
				record.DrobBoxSyncTries = 0; // default status for Cloud services
				record.GDriveSyncStatus = Cloud.SYNC_STATUS.NO_STATUS.getValue();// default status for Cloud services
				record.GDriveSyncTries = 0; // default status for Cloud services
				record.BoxSyncStatus = Cloud.SYNC_STATUS.NO_STATUS.getValue(); // default status for Cloud services
				record.BoxSyncTries = 0; // default status for Cloud services
				record.ListingOrder = 0; // listing order
				record.Tags = ""; 
				record.save();				
				AppHelper.Log(tag, "Recording " + record.FilePath + " added to db"); 
					
			}

		}
		
		return null;
	}
	

	@Override
	protected void onPostExecute(Void result)
	{
		// The result is always null.
		listener.onTaskComplete(result);
	}
	
	// Pair is a wrapper class that provides standard JAVA "compare"
	// method required for sorting files by last modified dates
	@SuppressWarnings("rawtypes")
	class Pair implements Comparable
	{
		public long t;
		public File f;

		public Pair(File file)
		{
			f = file;
			t = file.lastModified();
		}

		@Override
		public int compareTo(Object o)
		{
			long u = ((Pair) o).t;
			// Returns -1, 0 or 1 instead of casting t - u, which could overflow int for widely
			// separated times.
			return (int) (t < u ? -1
					: t == u ? 0 : 1);
		}
	}
	

	
	/**
	 * Based on file extension return if we support this file or not
	 * 
	 * @param fileName
	 * @return TRUE if supported, false otherwise
	 */
	private boolean isFileSupported(String fileName)
	{	
		
		String[] recording_formats = App.getContext().getResources().getStringArray(R.array.RecordingFormats);
		Boolean ret = false;
			
		for (String format : recording_formats)
		{
			// Locale.ENGLISH avoids locale-specific case mapping, such as the Turkish dotted I.
			// Only the upper-cased name is compared, so array entries must be upper case to match.
			// There is no dot check, so any name ending in those letters counts.
			if (fileName.toUpperCase(Locale.ENGLISH).endsWith(format))
			{
				ret = true;
				break;
			}
		}		

		return ret;					
	}
}
