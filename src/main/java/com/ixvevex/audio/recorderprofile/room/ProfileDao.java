package com.ixvevex.audio.recorderprofile.room;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import com.ixvevex.audio.recorderprofile.entity.RecordingProfile;

import java.util.List;

@Dao
public interface ProfileDao {

    @Query("SELECT * FROM Profiles ORDER BY profileName")
    LiveData<List<RecordingProfile>> getProfiles();

    @Insert
    long insert(RecordingProfile profile);

    @Delete
    void delete(RecordingProfile profile);
}
