package com.ixvevex.audio.recorderprofile;

import androidx.lifecycle.LiveData;

import com.ixvevex.asr.App;
import com.ixvevex.audio.recorderprofile.entity.RecordingProfile;
import com.ixvevex.audio.recorderprofile.room.ProfileDao;
import com.ixvevex.audio.recorderprofile.room.ProfileDatabase;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The stored recording profiles. Reads come as LiveData; writes run on one background thread, as
 * the profile database allows no main-thread queries.
 */
public class RecordingProfileRepository {

    private static RecordingProfileRepository instance;
    private final ProfileDao profileDao;
    private final ExecutorService diskIO = Executors.newSingleThreadExecutor();

    private RecordingProfileRepository(ProfileDao profileDao) {
        this.profileDao = profileDao;
    }

    public static synchronized RecordingProfileRepository getInstance() {
        if (instance == null) {
            instance = new RecordingProfileRepository(ProfileDatabase.getInstance(App.getContext()).profileDao());
        }
        return instance;
    }

    public LiveData<List<RecordingProfile>> getProfiles() {
        return profileDao.getProfiles();
    }

    public void insert(RecordingProfile profile) {
        diskIO.execute(() -> profileDao.insert(profile));
    }

    public void delete(RecordingProfile profile) {
        diskIO.execute(() -> profileDao.delete(profile));
    }
}
