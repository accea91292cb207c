/*
 * Swaps the widget layout of a check-box preference. Every constructor first lets the superclass
 * read its attributes and then calls chooseWidgetLayout, so the layout picked there replaces any
 * widget layout set from XML. The below11 layout is used when accessibility is on or the platform
 * is older than Honeycomb; otherwise the standard layout is used.
 */
package com.ixvevex.common;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.accessibility.AccessibilityManager;

import com.ixvevex.asr.R;

public class SwitchPreferenceCompact extends CheckBoxPreference {


    public SwitchPreferenceCompact(Context context) {
        super(context);
        chooseWidgetLayout(context);
    }

    public SwitchPreferenceCompact(Context context, AttributeSet attrs) {
        super(context, attrs);
        chooseWidgetLayout(context);
    }

    public SwitchPreferenceCompact(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        chooseWidgetLayout(context);
    }



    /**
     * Needs API 21, where the four-argument superclass constructor first exists.
     */
    @TargetApi(21)
    public SwitchPreferenceCompact(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        chooseWidgetLayout(context);
    }


    /**
     * Must run after super, because setWidgetLayoutResource overwrites what the superclass read
     * from attributes.
     */
    private void chooseWidgetLayout(Context context){

        AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);

        // Accessibility is checked before API level, so even a Honeycomb-or-newer device gets the
        // below11 layout while a service is enabled.
        if(accessibilityManager.isEnabled()){
            setWidgetLayoutResource(R.layout.switch_pereference_compact_layout_below11);
        }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setWidgetLayoutResource(R.layout.switch_pereference_compact_layout);
        }else{
            setWidgetLayoutResource(R.layout.switch_pereference_compact_layout_below11);
        }

    }


}
