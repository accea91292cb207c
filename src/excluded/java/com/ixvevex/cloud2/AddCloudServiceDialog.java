/*
 * Shows a bottom-sheet list of service providers and hands the chosen one to a listener supplied
 * by the caller. showProviderPicker builds the sheet and applies the light-theme window background
 * through applyWindowBackground. It then inflates the sheet layout and wires a RecyclerView whose
 * adapter calls onProviderSelected when an item is clicked. That method passes the provider on and
 * then closes the sheet. The context and listener are fixed at construction and shared by every
 * picker shown from the same instance.
 */
package com.ixvevex.cloud2;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvevex.asr.R;

import java.util.List;

import unnamed.AppSettings;
import unnamed.BottomSheetDialog;
import unnamed.BottomSheetLayoutListener;
import unnamed.DefaultItemAnimator;
import unnamed.DefaultLifecycleObserver;
import unnamed.ServiceProvider;
import unnamed.ServiceProviderAdapter;

public class AddCloudServiceDialog implements DefaultLifecycleObserver {
    public Context context;
    /**
     * Receives the provider picked in any sheet this object shows.
     */
    public ServiceProviderAdapter.OnProviderClickListener providerListener;


    public AddCloudServiceDialog(Context context, ServiceProviderAdapter.OnProviderClickListener providerListener) {
        this.context = context;
        this.providerListener = providerListener;
    }

    /**
     * The listener runs before dismiss, so if it throws, the sheet stays open.
     */
    public void onProviderSelected(BottomSheetDialog bottomSheetDialog, ServiceProvider cloudServiceProvider) {
        providerListener.onProviderClick(cloudServiceProvider);
        bottomSheetDialog.dismiss();
    }

    /**
     * Changes the window only on API 28 and above, and only when the dark-theme setting is off;
     * that setting defaults to true, so when no value is stored the system background is kept.
     */
    public final void applyWindowBackground(Dialog dialog) {
        if (Build.VERSION.SDK_INT >= 28) {
            boolean dark_theme = AppSettings.getInstance().getBoolean(AppSettings.Key.DARK_THEME, true);
            if (!dark_theme) {
                Window window = dialog.getWindow();
                if (window != null) {
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    window.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                    // Transparent layer on top, white layer starting at the display height
                    GradientDrawable gradientDrawable = new GradientDrawable();
                    GradientDrawable gradientDrawable2 = new GradientDrawable();
                    gradientDrawable2.setShape(GradientDrawable.RECTANGLE);
                    gradientDrawable2.setColor(Color.WHITE);
                    Drawable[] layers = {gradientDrawable, gradientDrawable2};
                    LayerDrawable layerDrawable = new LayerDrawable(layers);
                    // The white layer starts heightPixels below the top of the window background;
                    // for example, with heightPixels 2000 the top 2000 px show only the
                    // transparent layer.
                    layerDrawable.setLayerInsetTop(1, displayMetrics.heightPixels);
                    window.setBackgroundDrawable(layerDrawable);
                }
            }
        }
    }


    public void showProviderPicker(List<ServiceProvider> providers) {
        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(context);
        // Runs before the content is set and before show, so the background is in place for the
        // first frame.
        applyWindowBackground(bottomSheetDialog);
        View view = LayoutInflater.from(context).inflate(R.layout.cloud2_add_servicebottomsheet, null);
        // The listener is attached before setContentView, so it is already registered when the
        // sheet's first layout pass runs.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new BottomSheetLayoutListener(this, view, bottomSheetDialog));
        bottomSheetDialog.setContentView(view);
        bottomSheetDialog.setCancelable(true);
        bottomSheetDialog.setCanceledOnTouchOutside(true);
        RecyclerView listView = view.findViewById(R.id.recordingProfilesRecycler);
        listView.setLayoutManager(new LinearLayoutManager(context));
        listView.setItemAnimator(new DefaultItemAnimator());
        // The lambda captures this particular sheet, so a pick always dismisses the sheet it came
        // from.
        ServiceProviderAdapter.OnProviderClickListener providerClickListener = provider -> onProviderSelected(bottomSheetDialog, provider);
        ServiceProviderAdapter adapter = new ServiceProviderAdapter(providers, providerClickListener);
        listView.setAdapter(adapter);

        // Shown last, so the list already has its adapter when the sheet appears.
        bottomSheetDialog.show();
    }
}
