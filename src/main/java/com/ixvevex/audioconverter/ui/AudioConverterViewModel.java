package com.ixvevex.audioconverter.ui;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.ixvevex.audioconverter.DurationDataUpdateHolder;

/** Keeps the converter's selected range across configuration changes. */
public class AudioConverterViewModel extends AndroidViewModel {
    private final MutableLiveData<DurationDataUpdateHolder> durationDataUpdates;

    public AudioConverterViewModel(Application application, DurationDataUpdateHolder initial) {
        super(application);
        durationDataUpdates = new MutableLiveData<>(initial);
    }

    public LiveData<DurationDataUpdateHolder> getDurationDataUpdates() {
        return durationDataUpdates;
    }

    public void updateDurationData(DurationDataUpdateHolder holder) {
        durationDataUpdates.setValue(holder);
    }

    public static class Factory implements ViewModelProvider.Factory {
        private final Application application;
        private final DurationDataUpdateHolder initial;

        public Factory(Application application, DurationDataUpdateHolder initial) {
            this.application = application;
            this.initial = initial;
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T extends ViewModel> T create(Class<T> modelClass) {
            return (T) new AudioConverterViewModel(application, initial);
        }
    }
}
