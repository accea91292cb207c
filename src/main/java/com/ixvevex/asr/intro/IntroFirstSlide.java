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
 * The first slide of the first-run intro.
 */
public class IntroFirstSlide extends Fragment {

    public static IntroFirstSlide newInstance() {
        return new IntroFirstSlide();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.intro_first_slide, container, false);
    }
}
