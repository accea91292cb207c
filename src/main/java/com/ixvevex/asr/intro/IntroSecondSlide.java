package com.ixvevex.asr.intro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.ixvevex.asr.R;

/**
 * The second slide of the first-run intro.
 */
public class IntroSecondSlide extends Fragment {

    public static IntroSecondSlide newInstance() {
        return new IntroSecondSlide();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.intro_second_slide, container, false);
    }
}
