/*
 * Lists the recordings stored in the database and lets the user play, share, rename, delete and
 * upload them, with a small in-screen player driven through a bound playback service. Loading runs
 * in LoadRecordingsTask, whose result rebuilds the RecordingsAdapter and the count and size
 * totals. The loadingfileTaskFinished flag stops a list load or a database rescan from starting
 * while another is running, and searchDisabled hides the search item during that time. Every
 * playback call goes through mpInterface, which is set only after the service connection reports
 * in, while a Handler keeps re-posting a job that moves the seek bar and the time text. Ticking
 * rows opens a contextual action mode for deleting or sharing several recordings at once.
 */
package com.ixvevex.asr.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ixvevex.asr.App;
import com.ixvevex.asr.AppHelper;
import com.ixvevex.asr.AppSettings;
import com.ixvevex.asr.AsyncTaskCompleteListener;
import com.ixvevex.asr.DBUpdaterAsync;
import com.ixvevex.asr.MDSInterface;
import com.ixvevex.asr.MultiCheckBoxTickListener;
import com.ixvevex.asr.PlayButtonClickListener;
import com.ixvevex.asr.R;
import com.ixvevex.asr.adapter.RecordingsAdapter;
import com.ixvevex.asr.model.RecordingFile;
import com.ixvevex.asr.service.MDService;
import com.ixvevex.cloud.Cloud;
import com.qfs.uploader.QFSUploader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.entity.mime.content.FileBody;

/**
 * Holds the list, the player strip and the ad banner. Almost all fields are read and written on
 * the main thread; SORT_BY is the exception, since LoadRecordingsTask.doInBackground also reads
 * it.
 */
public class RecordingsActivity extends SherlockFragmentActivity {
	/**
	 * Log tag taken from the runtime class name.
	 */
	String tag = getClass().getName();
    // Media Player
    RelativeLayout recording_player_holder;
    TextView playedTime;
    TextView record_name;
    SeekBar player_seekbar;
    ImageView play_btn, pause_btn, ff_btn, rew_btn, stop_btn;

    // GUI
    ListView recordingsListView;
    SearchView searchView;
    MenuItem searchItem;
    Context mContext;
    /**
     * Starts true, so the search item stays hidden until the first list load finishes;
     * onPrepareOptionsMenu reads it after each menu invalidation.
     */
    Boolean searchDisabled = true;
    /**
     * Gate shared by loadList and refreshDB. A list load or a rescan sets it to false and sets it
     * back to true when done. While it is false, new requests are dropped rather than queued.
     */
    Boolean loadingfileTaskFinished = true;
    /**
     * The open contextual action mode, or null when none is shown. hideShowDeleteMultipleButton
     * reuses it so that further ticks do not open a second mode.
     */
    private ActionMode mMode;

    // Settings
    boolean isProInstalled;

    // AdMob
    AdView adView;
    LinearLayout adViewHolder;
    
    //Mds Interface
    private MDSInterface mpInterface;

    //Seek Bar
    int newPlayerPosition = 0;
    /**
     * While this is true, the seek bar job shows lastDurationBeforePause instead of asking the
     * service for a position.
     */
    Boolean isPauseButtonPressed = false;
    int lastDurationBeforePause = 0;
    
    //service binded
    boolean mIsBound = false;
    /**
     * Result of the bindService request. It lets unbindServ unbind even when onServiceConnected
     * never ran and mIsBound is still false.
     */
    private boolean mBindRequested = false;

    /**
     * Count and byte total of the last loaded list, written by LoadRecordingsTask.onPostExecute.
     */
    int total_items_value = 0;
    long total_items_size_value = 0;
    /**
     * Human-readable free space, computed once in setupGUI and shown after the slash in the size
     * text.
     */
    private String totalSpaceAvailable = "0";
    //keep track of recordings duration to make a cool seek bar
    int currentRecordingsDuration = 0;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The language is applied first, ahead of super.onCreate and the layout inflation.
        App.setLanguage(this, App.getLanguage());
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call has to stay above
        // it.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        AppHelper.setActivityOrientation(this, App.getAppSettings().getSettingBoolean("ALWAYS_PORTRAIT", false));
        setContentView(R.layout.activity_recordings);
        // The title-bar spinner stays off until a load or rescan turns it on.
        getSherlock().setProgressBarIndeterminateVisibility(false);
        if (App.getAppSettings().getSettingBoolean("KEEP_SCREEN_ON", true))
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Show the Up button in the action bar.
        mContext = this;
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        //Check whether the pro version is installed
        isProInstalled = AppHelper.checkProLicenceInstaled(AppSettings.PRO_PACKAGE_NAME, this);

        //set sortby value used in onPrepareOptionsMenu to check the appropriate menu

        SORT_BY = App.getAppSettings().getSettingString("SORT_RECORDINGS_BY", RecordingFile.SortRecordingsBy.DATE_DESC.toString());

        //scan dir for recordings if first time

        boolean everRefreshedDB = App.getAppSettings().getSettingBoolean("HAS_EVER_REFRESHED_DB", false);
        // The first run triggers a rescan. If the rescan listener's onTaskStart has already
        // cleared loadingfileTaskFinished, the loadList call inside setupGUI is skipped, and
        // onTaskComplete fills the list instead.
        if (!everRefreshedDB) {
        	AppHelper.Log(tag, "Recordings folder never scanned. Probabbly first run. Scaning...");
            refreshDB();

        }


        //Load everything else
        setupGUI();
        // Only the widget's play action is recognised here, and it is logged.
        Intent lastIntent = getIntent();
        if (lastIntent != null) {
            String action = lastIntent.getAction();
            if (action != null) {
                if (action.equals("com.ixvevex.asr.widget.RecordWidget.PLAY")) {
                	AppHelper.Log(tag, "Received play request action from widget. Find and play last recording");
                }
            }

        }

    }
    /**
     * Holds the name of one SortRecordingsBy value. It must be set before the first loadList,
     * because the loader and setSortByMenuChecked call equals on it. Any value other than NAME_ASC
     * or SIZE_ASC falls back to date order.
     */
    String SORT_BY;

    @Override
    public void onStart() {
        super.onStart();
        // The first start binds the service. Later starts, with the service already bound, cancel
        // the playing notification that onStop may have posted, because the screen is visible
        // again.
        if(!mIsBound){
        	bindService();
        }else{
        	try {
				mpInterface.cancelNotificationExternal();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
        }
    	//Start Google Analytics
    	Tracker t = ((App) App.getContext()).getTracker();
    	// Set screen name.
    	t.setScreenName(getClass().getCanonicalName());
    	// Send a screen view.
    	t.send(new HitBuilders.AppViewBuilder().build());
    }
    
    @Override
    public void onStop() {
        super.onStop();
    	AppHelper.Log(tag, "Pausing activity");
    	try {
			// mpInterface stays null until the service connects, so this check keeps onStop from
			// failing on an early exit.
			if(mpInterface!=null){
				if(mpInterface.isPlaying()){
					showPlayingNotification();
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Posts the service's notification. The intent uses CLEAR_TOP with SINGLE_TOP, so tapping the
     * notification brings back the running instance of this screen instead of stacking a new one.
     */
    private void showPlayingNotification(){
    	//Show recording service notification in NotificationManager
        String recorderText = RecordingsActivity.this.getString(R.string.notification_ticker_playing);
        int icon = R.drawable.notification_playing;
        //Intent if user click on notification button
        Intent notificationIntent = new Intent(RecordingsActivity.this, RecordingsActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        try {
			mpInterface.showNotificationExternal(notificationIntent, recorderText, icon);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = true;
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up is routed through onBackPressed, so it gets the same keep-playing-or-finish
                // handling.
                onBackPressed();
                break;
            case R.id.menu_select_all:
                // Ticks every row, then opens the action mode (which also stops playback) and puts
                // the tick count in its title.
                if (adapter != null) {
                    adapter.selectAll(true);
                    hideShowDeleteMultipleButton(true);
                    if (mMode != null) {
                        mMode.setTitle(String.valueOf(adapter.getCheckedItemCount()));
                    }
                }
                break;
            case R.id.menu_refresh:
                refreshDB();
                break;

            case R.id.menu_buy:
                AppHelper.buyMeIntent(mContext);
                break;
            // Each sort choice sets the field before loadList, because the loader reads it, and
            // then saves the choice. If a load is already running, loadList does nothing, so the
            // new order shows only at the next load.
            case R.id.menu_sort_by_date:
                SORT_BY = RecordingFile.SortRecordingsBy.DATE_DESC.toString();
                App.getAppSettings().saveSettingString("SORT_RECORDINGS_BY", RecordingFile.SortRecordingsBy.DATE_DESC.toString());
                loadList();
                break;
            case R.id.menu_sort_by_name:
                SORT_BY = RecordingFile.SortRecordingsBy.NAME_ASC.toString();
                App.getAppSettings().saveSettingString("SORT_RECORDINGS_BY", RecordingFile.SortRecordingsBy.NAME_ASC.toString());
                loadList();
                break;
            case R.id.menu_sort_by_size:
                SORT_BY = RecordingFile.SortRecordingsBy.SIZE_ASC.toString();
                App.getAppSettings().saveSettingString("SORT_RECORDINGS_BY", RecordingFile.SortRecordingsBy.SIZE_ASC.toString());
                loadList();
                break;

            default:
                // Do not consume the event if it is not handled here.
                returnValue = super.onOptionsItemSelected(item);
                break;
        }

        return returnValue;
    }

    /**
     * Does nothing while a load or rescan is running. The rescan starts only when the recording
     * directory is writable; otherwise a toast is shown.
     */
    private void refreshDB() {
        if (loadingfileTaskFinished) {
            File recordingDirectory = AppHelper.getRecordingDirectory();
            if (recordingDirectory.canWrite()) {
                // The listener is told when the scan starts and when it completes; see
                // DBUpdaterTaskCompleteListener.
                new DBUpdaterAsync(RecordingsActivity.this, new DBUpdaterTaskCompleteListener()).execute(AppHelper.getRecordingDirectory());
            } else {
                Toast.makeText(App.getContext(), R.string.unableto_write_storage, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * A null query becomes the empty string. It goes to the adapter's filter, which fails if no
     * list has loaded yet; both query listeners catch that failure.
     */
    private void search(String query) {
        query = (query == null) ? "" : query;
        adapter.getFilter().filter(query.toString());
    }

    RecordingsAdapter adapter;


    private void setupGUI() {
        // Free space is read only once, here. Later totals reuse the string, so it does not change
        // after deletes until the screen is created again.
        long totalSpaceInLong = AppHelper.getTotalAvaliableSpaceOfPath(AppHelper.getRecordingDirectory().getAbsolutePath());
        totalSpaceAvailable = AppHelper.humanReadableByteCount(totalSpaceInLong, true);
        total_items = (TextView) findViewById(R.id.total_items);
        total_items_size = (TextView) findViewById(R.id.total_items_size);
        // 536870912 bytes is 512 MiB. When less free space than that remains, the size text turns
        // red.
        if (totalSpaceInLong < 536870912) {
            total_items_size.setTextColor(Color.RED);
        }
        recordingsListView = (ListView) findViewById(R.id.recordingsListView);
        recordingsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // While the adapter is not in checkbox mode, a tap opens the options dialog. In
                // checkbox mode a tap toggles that row's tick and updates the action mode title.
                if (!adapter.listviewShouldMarkCheckbox) {
                    RecordingFile f = (RecordingFile) parent.getItemAtPosition(position);
                    showOptionsDialog(f);
                } else {
                    adapter.toggleCheckBox(position, view);
                    if (mMode != null) {
                        mMode.setTitle(String.valueOf(adapter.getCheckedItemCount()));
                    }

                }

            }
        });
        // Returning false leaves long presses unconsumed, so they trigger nothing here.
        recordingsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                return false;
            }
        });
        loadList();
        setupMediaPlayer();
        //AdMob
        loadAdvert();
    }


    /**
     * The adapter calls this when ticks change: show opens or closes the action mode, and the
     * count becomes its title.
     */
    MultiCheckBoxTickListener multiCheckBoxTick = new MultiCheckBoxTickListener() {
        @Override
        public void onMultiCheckBoxTick(boolean show, int checkboxcount) {
            hideShowDeleteMultipleButton(show);

            if (mMode != null) {
                mMode.setTitle(String.valueOf(checkboxcount));
            }



        }
    };

    TextView total_items;
    TextView total_items_size;

    /**
     * Repeated calls made while a load is running are dropped, so a burst of calls starts at most
     * one task.
     */
    private void loadList() {
        if (loadingfileTaskFinished) {
            new LoadRecordingsTask().execute();
        }


    }




    /**
     * Adds up each recording's Size field. For example, sizes 1000, 2500 and 500 give 4000; an
     * empty list gives 0.
     */
    private long calculateSize(List<RecordingFile> lst) {
        long size = 0;
        for (RecordingFile f : lst) {
            size = size + f.Size;
        }
        return size;
    }

    @Override
    public boolean onSearchRequested() {
        searchItem.expandActionView();
        return false;
    }



    /**
     * After confirmation this stops the player if it holds this file, removes the local file and
     * the database row, reloads the list, and asks Cloud to delete the remote copies by the same
     * path.
     */
    private void deleteRecord(final RecordingFile rf) {

    	
        new AlertDialog.Builder(mContext)
                .setTitle(R.string.delete)
                .setMessage(R.string.delete_single)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    	File file = new File(rf.FilePath);
						//stop playing if it is this file
                    	try {
							// If nothing has been played yet, currentlyPlayingFile is null and
							// this line throws. The catch absorbs that, so the deletion still goes
							// ahead.
							boolean equals =currentlyPlayingFile.equals(rf.FilePath);
							if ((mpInterface.isPaused() || mpInterface.isPlaying())  & equals){
								stopPlaying();
                            }
						} catch (Exception e) {
							e.printStackTrace();
						}
                        // The result of delete is not checked, so the row is removed even when the
                        // file stays on disk.
                        if (file.exists()) {
                            file.delete();
                        }
                        rf.delete();
                        loadList();
                        // The File object still carries the path after the local delete, which is
                        // all these remote deletes are given.
                        Cloud.deleteDropbox(file);
                        Cloud.deleteGoogleDrive(file);
                        
                    }
                }
        )
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .show();

    }



    /**
     * onPreExecute and onPostExecute run on the main thread, and only doInBackground runs the
     * database query off it. The flags set here are the same ones that
     * DBUpdaterTaskCompleteListener uses.
     */
    private class LoadRecordingsTask extends AsyncTask<Void, Void, List<RecordingFile>> {
        @Override
        protected void onPreExecute() {
            getSherlock().setProgressBarIndeterminateVisibility(true);
            searchDisabled = true;
            // On SDK 8 and above, invalidating the menu re-runs onPrepareOptionsMenu so the search
            // item hides while loading.
            if (Build.VERSION.SDK_INT > 7) {
                supportInvalidateOptionsMenu();
            }
            loadingfileTaskFinished = false;

        }

        protected List<RecordingFile> doInBackground(Void... params) {

            // NAME_ASC lists by name and SIZE_ASC by size; anything else, DATE_DESC included, uses
            // listAll. For example, SORT_BY equal to SIZE_ASC.toString() takes the second branch.
            List<RecordingFile> result = (SORT_BY.equals(RecordingFile.SortRecordingsBy.NAME_ASC.toString())) ? RecordingFile.listAllByNameASC(RecordingFile.class) : (SORT_BY.equals(RecordingFile.SortRecordingsBy.SIZE_ASC.toString())) ? RecordingFile.listAllBySizeASC(RecordingFile.class) : RecordingFile.listAll(RecordingFile.class);

            return result;
        }

        @Override
        protected void onPostExecute(List<RecordingFile> lst) {
            // A new adapter is built on every load, so earlier ticks and any search filter are
            // dropped. Its tick and play listeners must be attached again each time.
            adapter = new RecordingsAdapter(mContext, lst);
            recordingsListView.setAdapter(adapter);
            adapter.setCheckBoxCheckedListener(multiCheckBoxTick);
            adapter.setPlayButtonListener(playButtonClicked);
            getSherlock().setProgressBarIndeterminateVisibility(false);
            // The totals cover the whole loaded list, not the rows left visible by a search.
            total_items_value = lst.size();
            total_items_size_value = calculateSize(lst);

            total_items.setText(String.valueOf(total_items_value));
            // Reads as the size of the listed recordings, a slash, then the free space computed in
            // setupGUI.
            total_items_size.setText(AppHelper.humanReadableByteCount(total_items_size_value, true) + " / " + totalSpaceAvailable);
            searchDisabled = false;
            // The gate reopens only after the views are updated, and the menu is then invalidated
            // so search shows again.
            loadingfileTaskFinished = true;
            if (Build.VERSION.SDK_INT > 7) {
                supportInvalidateOptionsMenu();
            }

        }
    }
/**
 * MEDIA PLAYER AREA
 */
    String currentlyPlayingFile;
    /**
     * Holds the recording's Name, which is shown as the player title.
     */
    String currentlyPlayingPhone;

    /**
     * Rewind and fast-forward jump 10000 ms, that is 10 seconds.
     */
    int rew_ff_skip_milliseconds = 10000;

    /**
     * Created in setupMediaPlayer; it is null before that runs.
     */
    Handler handleSeekBarUpdate = null;
    /**
     * Runs on the main thread. It skips updates while the user drags the bar; when paused it shows
     * the stored position, otherwise the service's current position. It re-posts itself 1 ms later
     * only while the service reports playing, so the loop ends when playback pauses or stops. The
     * play button and showAudioPlayer start it again.
     */
    final Runnable handleSeekBarUpdateJob = new Runnable() {
        public void run() {

            if (!seekBarTouchingProgress) {
            	try {
            		
            		   if (isPauseButtonPressed) {
                           player_seekbar.setProgress(lastDurationBeforePause);
                           playedTime.setText(AppHelper.getPlayedTime(lastDurationBeforePause, currentRecordingsDuration));
                       }else{
                           int cp =  mpInterface.getCurrentPosition();
                           player_seekbar.setProgress(cp);
                           playedTime.setText(AppHelper.getPlayedTime(cp, currentRecordingsDuration));
                       }
            		
            		
				} catch (Exception e) {
					lastDurationBeforePause = 0;
                    recording_player_holder.setVisibility(View.GONE);
                    Toast.makeText(mContext, R.string.error, Toast.LENGTH_SHORT).show();
                    handleSeekBarUpdate.removeCallbacks(handleSeekBarUpdateJob);
                    e.printStackTrace();
				}
            }
           

            try {
				if (mpInterface.isPlaying()){
                    handleSeekBarUpdate.postDelayed(handleSeekBarUpdateJob, 1);
                }
			} catch (Exception e) {
				Toast.makeText(mContext, R.string.error, Toast.LENGTH_SHORT).show();
                handleSeekBarUpdate.removeCallbacks(handleSeekBarUpdateJob);
                e.printStackTrace();
			}

           

        }
    };
    /**
     * Registered in onResume for the action "1" and unregistered in onPause. When such a broadcast
     * arrives, the player is hidden.
     */
    private BroadcastReceiver playingFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context con, Intent intent) {
            String action = intent.getAction();

            if ("1".equals(action)) {
                hideAudioPlayer();
            }

        }
    };


    /**
     * Play buttons in the rows go through choosePlayer, just like the dialog's Play item.
     */
    PlayButtonClickListener playButtonClicked = new PlayButtonClickListener() {
        @Override
        public void onPlayButtonClick(RecordingFile rf) {
            choosePlayer(rf);
            AppHelper.Log(tag, "Play button clicked");
        }
    };



    //Rename a recording file.
    private void showRenameMenu(RecordingFile record) {
        // Renames the recording. Only the base name is edited, and the extension is added back on
        // save.
        final RecordingFile finalRecord = record;
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        final EditText input = new EditText(this);
        input.setSingleLine();
        final String ext = AppHelper.getFileExtSimple(record.Name);
        // Removes ".ext" to get the editable name. For example, "call.mp3" with ext "mp3" becomes
        // "call".
        final String name_without_ext = record.Name.replace("." + ext, "");
        input.setText(name_without_ext);
        alert.setTitle(R.string.file_name);
        alert.setView(input);

        alert.setPositiveButton(getResources().getString(R.string.save),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Trims the text, then turns each character that is not a word character,
                        // whitespace, hyphen or underscore into "-". For example, "Bob's call!"
                        // becomes "Bob-s call-". Empty input keeps the old base name.
                        String result = (input.getText().toString().trim()).replaceAll("[^\\w\\s\\-\\_]", "-");

                        if (result == null || result.equals(""))
                            result = name_without_ext;

                        // The original extension is always appended again, so the user cannot
                        // change it.
                        String new_name = result + "." + ext;
                        AppHelper.Log(tag, "new_name: " + new_name);
                        RecordingFile.Renamed renamed = finalRecord.rename(new_name);


                        // NO_CHANGE counts as success. The keyboard is hidden explicitly before
                        // the dialog closes.
                        if (renamed == RecordingFile.Renamed.SUCCESS || renamed == RecordingFile.Renamed.NO_CHANGE) {
                            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                            adapter.notifyDataSetChanged();
                        } else if (renamed == RecordingFile.Renamed.FILE_EXISTS) {
                            Toast.makeText(mContext, R.string.cant_rename_file_exists, Toast.LENGTH_SHORT).show();
                            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                            // The dialog reopens for the same record so that another name can be
                            // typed. An ERROR result only shows a toast.
                            showRenameMenu(finalRecord);
                        } else if (renamed == RecordingFile.Renamed.ERROR) {
                            Toast.makeText(mContext, R.string.cant_rename_failed, Toast.LENGTH_SHORT).show();
                        }

                    }
                });
        AlertDialog dialog = alert.create();
        // The keyboard is tied to the dialog's window, so it goes away when the dialog closes.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.show();
        // Selecting on focus and then requesting focus leaves the whole name selected, so typing
        // replaces it.
        input.setSelectAllOnFocus(true);
        input.requestFocus();

    }

    /**
     * Works only when AppHelper.isOnline reports a connection; otherwise a toast is shown. After
     * confirmation it wraps the file in a FileBody and runs the uploader, but only when
     * allowUploadBySize accepts the length against the limit.
     */
    protected void showUploadandShare(final RecordingFile rf) {


        if (AppHelper.isOnline(mContext)) {
            new AlertDialog.Builder(mContext).setMessage(R.string.web_service_info)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()

                            {
                                public void onClick(DialogInterface dialog, int id) {
                                    QFSUploader post = new QFSUploader(mContext, RecordingsActivity.class, rf.Name);
                                    post.fileBody = new FileBody(new File(rf.FilePath));
                                    // The limit is 50,000,000 bytes, a decimal 50 MB.
                                    long MAX_FILE_SIZE = 50000000;

                                    if (AppHelper.allowUploadBySize(post.fileBody.getContentLength(), MAX_FILE_SIZE)) {
                                        post.execute();
                                    } else {
                                        // The max_file_size string is a format pattern; its
                                        // placeholder gets the human-readable limit.
                                        String maxSizeMsg = String.format(getString(R.string.max_file_size), AppHelper.humanReadableByteCount(MAX_FILE_SIZE, true));
                                        Toast.makeText(mContext, maxSizeMsg, Toast.LENGTH_LONG).show();
                                    }

                                }
                            }

                    )
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener()

                            {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            }

                    ).

                    show();
        } else {
            Toast.makeText(mContext, R.string.internet_conn_needed, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Creates the Handler and binds the player views and their listeners. It must run before any
     * playback, and setupGUI calls it once.
     */
    private void setupMediaPlayer() {

        handleSeekBarUpdate = new Handler();

    	recording_player_holder = (RelativeLayout) findViewById(R.id.recording_player_holder);
        record_name = (TextView) findViewById(R.id.playingRecordingName);
        playedTime = (TextView) findViewById(R.id.playedTime);

        pause_btn = (ImageView) findViewById(R.id.recording_player_pause_button);
        pause_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            try {
            	// The position is taken before pausing, so the seek bar job can keep showing it
            	// while playback is paused.
            	lastDurationBeforePause = mpInterface.getCurrentPosition();
				mpInterface.pause();
                isPauseButtonPressed = true;
                pause_btn.setVisibility(View.INVISIBLE);
                play_btn.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				e.printStackTrace();
			}
          }
        });

        play_btn = (ImageView) findViewById(R.id.recording_player_play_button);
        play_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
					mpInterface.resume();
					// Restarts the update loop, which stopped re-posting itself once the service
					// no longer reported playing.
					handleSeekBarUpdate.postDelayed(handleSeekBarUpdateJob, 1);
					isPauseButtonPressed = false;
					play_btn.setVisibility(View.INVISIBLE);
					pause_btn.setVisibility(View.VISIBLE);
				} catch (Exception e) {
					e.printStackTrace();
				}
            }
        });
        stop_btn = (ImageView) findViewById(R.id.recording_player_stop_button);
        stop_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                stopPlaying();
            }
        });

        player_seekbar = (SeekBar) findViewById(R.id.recording_player_seek_bar);
        player_seekbar.setClickable(false);


        player_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user seek. The setProgress calls from the update job and from
                // the skip buttons arrive with fromUser false. The last dragged position is kept
                // for the ACTION_UP seek.
                if (fromUser) {
                    try {
						mpInterface.seekTo(progress);
						newPlayerPosition = progress;
						playedTime.setText(AppHelper.getPlayedTime(newPlayerPosition, currentRecordingsDuration));
					} catch (Exception e) {
						e.printStackTrace();
					}
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                // While this is true, the update job leaves the bar and the time text alone, so
                // the thumb does not jump under the finger.
                seekBarTouchingProgress = true;
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                seekBarTouchingProgress = false;
            }
        });

        // When not playing, returning true swallows the touch, so a paused or stopped player's bar
        // cannot be dragged. While playing, false lets the SeekBar handle the drag, and lifting
        // the finger seeks again to newPlayerPosition.
        player_seekbar.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent motion) {
                boolean result = true;
                try {
					if (mpInterface.isPlaying()) {
					    result = false;
					    switch (motion.getAction()) {
					        case MotionEvent.ACTION_UP:
					            try {
									mpInterface.seekTo(newPlayerPosition);
									playedTime.setText(AppHelper.getPlayedTime(newPlayerPosition, currentRecordingsDuration));
								} catch (RemoteException e) {
									e.printStackTrace();
								}
					            break;
					    }
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}

                return result;
            }
        });
        rew_btn = (ImageView) findViewById(R.id.recording_player_rew_button);
        rew_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
					int currentPos = mpInterface.getCurrentPosition();
					// Clamped at 0. For example, at 4000 ms a 10000 ms skip gives -6000, which
					// becomes 0.
					int goToPos = currentPos - rew_ff_skip_milliseconds;
					if (goToPos < 0)
					    goToPos = 0;
					// The log shows whole seconds through integer division.
					AppHelper.Log("rew_btn", "seek to " + goToPos / 1000);
					mpInterface.seekTo(goToPos);
					newPlayerPosition = goToPos;
					player_seekbar.setProgress(goToPos);
					playedTime.setText(AppHelper.getPlayedTime(newPlayerPosition, currentRecordingsDuration));
				} catch (Exception e) {
					e.printStackTrace();
				}
            }
        });
        ff_btn = (ImageView) findViewById(R.id.recording_player_ff_button);
        ff_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppHelper.Log("ff_btn", "click");

                try {
					int currentPos = mpInterface.getCurrentPosition();
					// Clamped to the duration. For example, at 55000 of 60000 ms a skip gives
					// 65000, which becomes 60000.
					int goToPos = currentPos + rew_ff_skip_milliseconds;

					if (goToPos > currentRecordingsDuration)
					    goToPos = currentRecordingsDuration;

					AppHelper.Log("rew_btn", "seek to " + goToPos / 1000);
					mpInterface.seekTo(goToPos);
					newPlayerPosition = goToPos;
					player_seekbar.setProgress(goToPos);

					playedTime.setText(AppHelper.getPlayedTime(newPlayerPosition, currentRecordingsDuration));
				} catch (Exception e) {
					e.printStackTrace();
				}
            }
        });

    }
    
    /**
     * Stops playback, clears the stored pause position and hides the player. If the service call
     * throws, the player stays visible.
     */
    private void stopPlaying() {
    	try {
			mpInterface.stop();
			lastDurationBeforePause=0;
	    	recording_player_holder.setVisibility(View.GONE);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

    }

    /**
     * Show the audio player
     *
     * @param rf recording to play
     */
    private void showAudioPlayer(final RecordingFile rf) {
        // Remembers the file and its name, shows the pause button, and starts playback. The
        // duration is read after playFile and set as the seek bar maximum, so progress values are
        // milliseconds. The update loop starts at the end.
        currentlyPlayingFile = rf.FilePath;
        currentlyPlayingPhone = rf.Name;
        play_btn.setVisibility(View.INVISIBLE);
        recording_player_holder.setVisibility(View.VISIBLE);
        record_name.setText(currentlyPlayingPhone);
        try {
			pause_btn.setVisibility(View.VISIBLE);
			mpInterface.playFile(currentlyPlayingFile);
			player_seekbar.setProgress(0);
			currentRecordingsDuration = mpInterface.getDuration();
			player_seekbar.setMax(currentRecordingsDuration);
			isPauseButtonPressed = false;
			handleSeekBarUpdate.postDelayed(handleSeekBarUpdateJob, 1);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
    }

    /**
     * True while the user holds the seek bar thumb, set by the seek bar's tracking callbacks.
     */
    Boolean seekBarTouchingProgress = false;


    /**
     * The item order sets the switch indices: 0 play, 1 share, 2 rename, 3 delete.
     */
    public void showOptionsDialog(final RecordingFile rf) {



        CharSequence[] items = {getString(R.string.play), getString(R.string.share), getString(R.string.rename), getString(R.string.delete)};

        AlertDialog.Builder optionsdialog = new AlertDialog.Builder(mContext);
        optionsdialog.setTitle(rf.Name);
        optionsdialog.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        choosePlayer(rf);
                        break;
                    case 1:
                        // share a single recording
                        try {
                            Intent sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
                            String body = rf.Name + "\n" + AppHelper.humanReadableByteCount(rf.Size, true);

                            sendIntent.putExtra(Intent.EXTRA_TEXT, body);
                            sendIntent.putExtra(Intent.EXTRA_STREAM,

                                    Uri.parse("file://" + rf.FilePath));
                            sendIntent.setType("audio/*");
                            // Any exception while starting the chooser shows the no_app_found
                            // toast.
                            startActivity(Intent.createChooser(sendIntent, getString(R.string.share)));
                        } catch (Exception e) {
                            Toast.makeText(mContext, R.string.no_app_found, Toast.LENGTH_LONG).show();
                        }

                        break;
                    case 2:
                        showRenameMenu(rf);
                        break;
                    case 3:
                        deleteRecord(rf);
                        break;
                }
            }
        }).show();

    }

    /**
     * USE_INTERNAL_PLAYER defaults to true and selects the in-screen player. Otherwise an
     * ACTION_VIEW intent is sent with the MIME type found from the lower-cased name.
     */
    private void choosePlayer(final RecordingFile rf) {
        if (App.getAppSettings().getSettingBoolean("USE_INTERNAL_PLAYER", true)) {
            showAudioPlayer(rf);
        } else { //play using an external app

            try {


                Uri intentUri = Uri.parse("file://" + rf.FilePath);
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(intentUri, AppHelper.getMime(rf.Name.toLowerCase(Locale.getDefault())));
                startActivity(intent);

            } catch (Exception e) {
                Toast.makeText(mContext, R.string.no_app_found, Toast.LENGTH_SHORT).show();
            }

        }
    }


    /**
     * Registers the playback receiver. If the service is connected but neither playing nor paused,
     * for example because playback ended while the screen was away, the player is hidden.
     */
    @Override
    protected void onResume() {
        IntentFilter ifs = new IntentFilter();
        ifs.addAction("1");
        registerReceiver(playingFinishedReceiver, ifs);
        
        if(mpInterface!=null){
        	try {
				if (!mpInterface.isPlaying() && !mpInterface.isPaused()){
					hideAudioPlayer();
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
        }
        
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

	@Override
    protected void onPause() {
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, so the call is wrapped.
		try{
			unregisterReceiver(playingFinishedReceiver);
		}catch(Exception e){
			e.printStackTrace();
		}
        
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }



    private ServiceConnection mConnection = new ServiceConnection() {

        // Turns the binder into the MDSInterface proxy; from here on, calls that check for null
        // reach the service.
        public void onServiceConnected(ComponentName className, IBinder service) {

            mpInterface = MDSInterface.Stub.asInterface(service);
            mIsBound = true;
        }

        public void onServiceDisconnected(ComponentName className) {
        	// Clearing the interface makes the null checks in onStop, onResume and onBackPressed
        	// skip the service.
        	mpInterface = null;
            mIsBound = false;
        }
    };

    private void bindService() {
    	AppHelper.Log(tag, "Connecting to player service");
        // BIND_AUTO_CREATE creates the service if it is not running. The boolean result is what
        // unbindServ checks.
        mBindRequested = bindService(new Intent(mContext, MDService.class), mConnection, Context.BIND_AUTO_CREATE);
    }


    /**
     * The ad is destroyed before super.onDestroy, and the service is unbound afterwards.
     */
    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
        AppHelper.Log(tag, "Destroy called");
        unbindServ();
    }

    private void unbindServ() {
        // Unbinds at most once. mConnection is set to null afterwards, so a later call skips the
        // unbind even though mBindRequested stays true.
        if (mIsBound || mBindRequested) {
        	AppHelper.Log(tag, "Service was binded");
            if (mConnection != null) {
            	AppHelper.Log(tag, "mConnection was NOT null");
                unbindService(mConnection);
                AppHelper.Log(tag, "service is unbinded");
                mIsBound = false;
                mConnection = null;
            }
        }
    }
    


    /**
     * MainActivity is always started. While playing, the task moves to the background so playback
     * continues. A paused player is stopped and its update loop removed before finishing. Without
     * a connected service, the screen just finishes.
     */
    @Override
    public void onBackPressed() {

    	AppHelper.Log(tag, "Back pressed");
        startActivity(new Intent(mContext, MainActivity.class));
    	
        if(mpInterface!=null){
        	try {
				if(mpInterface.isPlaying()){
					moveTaskToBack(true);
					AppHelper.Log(tag, "Playing move back");
				}else{
					
		        	if(mpInterface.isPaused()){
		        		mpInterface.stop();
		        		handleSeekBarUpdate.removeCallbacks(handleSeekBarUpdateJob);
		        	}

					AppHelper.Log(tag, "Not playing finish()");
					finish();
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
        }  else{
        	finish();
        }
    }
    
    /**
     * Resets the controls and the duration to the state that showAudioPlayer starts from.
     */
    private void hideAudioPlayer() {
        recording_player_holder.setVisibility(View.GONE);
        pause_btn.setVisibility(View.VISIBLE);
        play_btn.setVisibility(View.INVISIBLE);
        player_seekbar.setProgress(0);
        currentRecordingsDuration=0;

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.recordings, menu);


        // The search view is set up only on SDK 8 and above; onPrepareOptionsMenu hides the item
        // below that.
        if (Build.VERSION.SDK_INT > 7) {

            searchItem = (MenuItem) menu.findItem(R.id.menu_Search);
            searchView = (SearchView) searchItem.getActionView();

            searchView.setIconifiedByDefault(true);

            searchView.setQueryHint(getString(R.string.menu_Search_Hint));
            searchView.setOnQueryTextListener(queryTextListener);
            searchView.setOnCloseListener(searchOncloseListener);

        }
        return true;
    }

    /**
     * Both callbacks filter on every change. Any exception, such as a missing adapter, is caught
     * and ignored.
     */
    SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
        public boolean onQueryTextChange(String newText) {

            try {
                search(newText);
            } catch (Exception e) {
            }
            return true;
        }

        public boolean onQueryTextSubmit(String query) {
            try {
                search(query);
            } catch (Exception e) {
            }
            return true;
        }
    };

    /**
     * Returning false keeps SearchView's default close handling, which clears the query and
     * collapses the field.
     */
    SearchView.OnCloseListener searchOncloseListener = new SearchView.OnCloseListener() {

        @Override
        public boolean onClose() {

            return false;
        }
    };

    /**
     * Runs after each invalidation. Search is hidden below SDK 8 and during loads, and the buy
     * item is hidden once the pro package is found.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menu_Search = (MenuItem) menu.findItem(R.id.menu_Search);
        if (Build.VERSION.SDK_INT < 8) {
            menu_Search.setVisible(false);
        } else {
            menu_Search.setVisible(!searchDisabled);
        }
        MenuItem menu_buy = (MenuItem) menu.findItem(R.id.menu_buy);
        if (isProInstalled) {
            menu_buy.setVisible(false);
        }

        setSortByMenuChecked(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Exactly one sort item is checked. Any SORT_BY other than NAME_ASC or SIZE_ASC checks date.
     */
    private void setSortByMenuChecked(Menu menu) {
    	AppHelper.Log(SORT_BY, "SortBy is: " + SORT_BY);
        MenuItem sort_by_date = (MenuItem) menu.findItem(R.id.menu_sort_by_date);
        MenuItem sort_by_name = (MenuItem) menu.findItem(R.id.menu_sort_by_name);
        MenuItem sort_by_size = (MenuItem) menu.findItem(R.id.menu_sort_by_size);
        if (SORT_BY.equals(RecordingFile.SortRecordingsBy.NAME_ASC.toString())) {
            sort_by_name.setChecked(true);

        } else if (SORT_BY.equals(RecordingFile.SortRecordingsBy.SIZE_ASC.toString())) {
            sort_by_size.setChecked(true);
        } else {
            sort_by_date.setChecked(true);

        }
    }





    /**
     * Runs the contextual bar opened by hideShowDeleteMultipleButton, with delete and share
     * actions for the ticked rows.
     */
    private final class ModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate our menu from a resource file
            getSupportMenuInflater().inflate(R.menu.contextual_actions, menu);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu was not changed.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Closing the mode, whether by the user or by mMode.finish, unticks every row. mMode
            // is cleared only if it is this same mode.
            if (adapter != null)
                adapter.selectAll(false);
            if (mode == mMode) {
                mMode = null;
            }
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.cab_action_delete:
                    deleteMultiple();
                    break;
                case R.id.cab_action_share:
                    sharedMultiple();
                    break;

                default:
                    mode.finish();
                    break;
            }

            return true;
        }
    }

    /**
     * Walks positions from last to first, so the streams and the text follow reverse list order.
     * checkBoxState is indexed by adapter position. The ticks are cleared and the mode closed even
     * when no app takes the share.
     */
    private void sharedMultiple() {
        // share with multiple recordings
        Intent intentb = new Intent();
        intentb.setAction(Intent.ACTION_SEND_MULTIPLE);
        intentb.setType("audio/*");

        intentb.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
        String body = "";
        ArrayList<Uri> uris = new ArrayList<Uri>();
        int itemCount = adapter.getCount();
        for (int i = itemCount - 1; i >= 0; i--) {
            if (adapter.checkBoxState.get(i)) {
                RecordingFile rf = adapter.getItem(i);

                File file = new File(rf.FilePath);
                Uri u = Uri.fromFile(file);
                uris.add(u);
                body += rf.Name + "\n" + AppHelper.humanReadableByteCount(rf.Size, true) + "\n-----\n";

            }
        }
        intentb.putExtra(Intent.EXTRA_TEXT, body);
        intentb.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

        try {
            startActivity(Intent.createChooser(intentb, getString(R.string.share)));
        } catch (Exception e) {
            Toast.makeText(mContext, R.string.no_app_found, Toast.LENGTH_SHORT).show();
        }
        adapter.clearCheckBoxState();
        hideShowDeleteMultipleButton(false);

    }

    private void deleteMultiple() {
        AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
        alert.setTitle(getString(R.string.delete));
        // The helper's count decides the message: more than one ticked row gets the plural
        // wording.
        int howManyRecordingsSelected = AppHelper.hasSparseBooleanArrayGotMorethanOneTrue(adapter.checkBoxState);
        if (howManyRecordingsSelected > 1) {
            alert.setMessage(R.string.delete_multiple);
        } else {
            alert.setMessage(R.string.delete_single);
        }
        alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                int itemCount = adapter.getCount();
                // Positions stay valid during the loop because the adapter is rebuilt only by
                // loadList after it.
                for (int i = itemCount - 1; i >= 0; i--) {
                    if (adapter.checkBoxState.get(i)) {
                        RecordingFile rf = adapter.getItem(i);
                        try {
                            File file = new File(rf.FilePath);
                            if (file.exists()) {
                                file.delete();
                            }
                            Cloud.deleteDropbox(file);
                            Cloud.deleteGoogleDrive(file);
                        } catch (Exception e) {
                            // A failure here shows a toast, but the database row below is still
                            // removed.
                            Toast.makeText(mContext, R.string.recording_cannot_be_deleted, Toast.LENGTH_SHORT).show();
                        }

                        rf.delete(); //Delete from DB


                    }
                }

                adapter.clearCheckBoxState();
                hideShowDeleteMultipleButton(false);
                loadList();
            }
        });
        alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                adapter.clearCheckBoxState();
                hideShowDeleteMultipleButton(false);
                dialog.cancel();
            }
        });
        alert.show();
    }

    /**
     * With true, this opens the action mode if none is open and stops any playback, which avoids a
     * recording being deleted while it plays. With false, it finishes the mode, and
     * onDestroyActionMode then unticks the rows and clears mMode.
     */
    private void hideShowDeleteMultipleButton(boolean b) {
        if (b) {


            if (mMode == null) {
                mMode = (ActionMode) startActionMode(new ModeCallback());

            }

            try {
				// A null mpInterface throws here, and the catch absorbs it.
				if (mpInterface.isPaused() || mpInterface.isPlaying()) {
				    stopPlaying();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}


        } else {
            if (mMode != null) {
                mMode.finish();
            }
        }
    }

    /**
     * ADS START
     */
    private void loadAdvert() {
        //not pro
        if (!isProInstalled) {
            // The banner is built and an ad requested only when the pro package is not installed.
            setupAdvert();
            if (adView != null) {
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
            }
        }
    }

    /**
     * Creates a smart-banner AdView in code, puts it inside the holder layout, and sets the unit
     * ID from resources. The listener's callbacks are empty.
     */
    private void setupAdvert() {
        adViewHolder = (LinearLayout) findViewById(R.id.admobAdViewHolder);
        adView = new AdView(this);
        adView.setAdUnitId(getString(R.string.admob_publisher_id));
        adView.setAdSize(AdSize.SMART_BANNER);
        adViewHolder.addView(adView);
        adView.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
            }

        });


    }
    /**
     * ADS END
     */

    public class DBUpdaterTaskCompleteListener implements AsyncTaskCompleteListener<Void> {
        /**
         * Locks out loads and search while the rescan runs, using the same flags as
         * LoadRecordingsTask.
         */
        @Override
        public void onTaskStart(Void result) {
            getSherlock().setProgressBarIndeterminateVisibility(true);
            searchDisabled = true;
            loadingfileTaskFinished = false;
            Toast.makeText(mContext, R.string.updating_recording_db, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onTaskComplete(Void result) {
            // The gate is reopened before loadList, or the reload would be dropped. Saving
            // HAS_EVER_REFRESHED_DB stops onCreate from rescanning on later starts.
            searchDisabled = false;
            loadingfileTaskFinished = true;
            loadList();
            getSherlock().setProgressBarIndeterminateVisibility(false);
            Toast.makeText(mContext, R.string.updating_recording_db_done, Toast.LENGTH_SHORT).show();
            App.getAppSettings().saveSettingBoolean("HAS_EVER_REFRESHED_DB", true);
        }
    }

}
