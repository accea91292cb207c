/*
 * Supplies the recording list screen with a live list of recordings filtered by tag and ordered by
 * the current sorting style, plus sort summary data. A switchMap over tagId asks
 * RecordingRepository for either all recordings or one tag's recordings, and the mediator
 * recordings republishes whatever that source emits. Changing the sorting style swaps in a new
 * switchMap source. updateRecordings and updateFromItems compute RecordingSortInfo on the disk
 * executor and post it to sortingInfo. Instances are built through Factory because the constructor
 * is private.
 */
package com.ixvevex.asr.activity;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.ixvevex.asr.App;

import java.util.ArrayList;
import java.util.List;

import com.ixvevex.asr.debug.Logger;
import com.ixvevex.asr.model.ListItem;
import com.ixvevex.asr.model.RecordingListItem;
import com.ixvevex.asr.model.RecordingSortInfo;
import com.ixvevex.asr.model.RecordingSortingStyle;
import com.ixvevex.asr.room.entities.RecordingFile;
import com.ixvevex.asr.room.repository.RecordingRepository;

public class RecordingListFragmentViewModel extends AndroidViewModel {

    // MediatorLiveData can observe other LiveData objects and react on their emissions.
    private final MediatorLiveData<List<RecordingFile>> recordings = new MediatorLiveData<>();
    /**
     * Selected tag; -1 makes loadRecordingsForTag run the unfiltered query over every recording.
     */
    private final MutableLiveData<Long> tagId = new MutableLiveData<>();

    private final MutableLiveData<RecordingSortInfo> sortingInfo;
    /**
     * Source currently added to recordings, kept so setSortingStyle can remove it before adding
     * its replacement.
     */
    private LiveData<List<RecordingFile>> recordingsSource;
    private RecordingSortingStyle sortingStyle;

    private RecordingListFragmentViewModel(Application application, RecordingSortingStyle recordingSortingStyle) {
        super(application);
        this.sortingStyle = recordingSortingStyle;
        // tagId starts at -1, so the first load is the unfiltered list.
        tagId.setValue(-1L);
        recordingsSource = createRecordingsSource();
        sortingInfo = new MutableLiveData<>();
        // Initial sort info of (0L, 0) until a list is reported through updateRecordings or
        // updateFromItems.
        sortingInfo.setValue(new RecordingSortInfo(0L, 0));
        recordings.addSource(recordingsSource, recordings::setValue);

    }

    /**
     * Work runs on the diskIO executor, so the result is published with postValue rather than
     * setValue.
     */
    public void updateRecordings(List<RecordingFile> recordingList) {
        ((App) App.getInstance()).getAppExecutors().diskIO().execute(() -> postRecordings(recordingList));

    }

    private void postRecordings(List r) {
        RecordingSortInfo recordingSortInfo = RecordingSortInfo.fromRecordings(r);
        sortingInfo.postValue(recordingSortInfo);
    }

    public void updateFromItems(List<? extends ListItem> listItemList) {
        ((App) App.getInstance()).getAppExecutors().diskIO().execute(() -> extractRecordings(listItemList));
    }

    /**
     * Items that are not RecordingListItem are skipped, so other list entry types do not count
     * toward the sort info.
     */
    private void extractRecordings(List<? extends ListItem> items) {
        List<RecordingFile> recordingList = new ArrayList<>();
        for (ListItem item : items) {
            if (item instanceof RecordingListItem) {
                recordingList.add(((RecordingListItem) item).getRecording());
            }
        }
        RecordingSortInfo recordingSortInfo = RecordingSortInfo.fromRecordings(recordingList);
        sortingInfo.postValue(recordingSortInfo);
    }


    public LiveData<List<RecordingFile>> getRecordings() {
        return recordings;
    }

    public LiveData<RecordingSortInfo> getSortingInfo() {
        return sortingInfo;
    }

    public void setSortingStyle(RecordingSortingStyle recordingSortingStyle) {
        this.sortingStyle = recordingSortingStyle;
        if (App.debug) {
            Logger.log("RecordingListFragmentViewModel", "recordingSortingStyle " + sortingStyle.toString());
        }
        // The old source is removed first; otherwise both the old and the new switchMap results
        // would feed recordings.
        recordings.removeSource(recordingsSource);
        recordingsSource = createRecordingsSource();

        recordings.addSource(recordingsSource, recordings::setValue);
    }


    private LiveData<List<RecordingFile>> createRecordingsSource() {
        // switchMap calls loadRecordingsForTag again each time tagId changes and stops forwarding
        // the previous repository LiveData.
        return Transformations.switchMap(tagId, id -> loadRecordingsForTag(id));
    }

    /**
     * Reads the sortingStyle field at call time, sending -1 to the unfiltered query and any other
     * id to the per-tag query.
     */
    private LiveData loadRecordingsForTag(Long id) {
        if (App.debug) {
            Logger.log("RecordingListFragmentViewModel", "tagId = " + id + " and Sort " + sortingStyle.toString());
        }
        if (id == -1) {
            return RecordingRepository.getInstance().getRecordings(sortingStyle);
        } else {
            return RecordingRepository.getInstance().getRecordingsForTag(id, sortingStyle);
        }
    }

    public void setTagId(Long newTagId) {
        // Setting the same id is ignored, so switchMap does not start a new repository query for
        // an unchanged tag.
        if (tagId.getValue().equals(newTagId)) {
            return;
        }

        tagId.setValue(newTagId);
        if (App.debug) {
            Logger.log("RecordingListFragmentViewModel", "New tagId " + String.valueOf(tagId.getValue()));
        }
    }

    /**
     * Needed because the constructor is private; it passes the stored application and sorting
     * style to every model it creates, whatever modelClass is requested.
     */
    public static class Factory extends ViewModelProvider.NewInstanceFactory {

        private final Application application;
        private final RecordingSortingStyle sortingStyle;


        public Factory(Application application, RecordingSortingStyle sortingStyle) {
            this.application = application;
            this.sortingStyle = sortingStyle;

        }

        @Override
        public <T extends ViewModel> T create(Class<T> modelClass) {
            //noinspection unchecked
            return (T) new RecordingListFragmentViewModel(application, sortingStyle);
        }
    }
}
