/*
 * A checkbox preference whose widget layout is fixed at construction. Every constructor calls
 * chooseWidgetLayout, which picks between a fallback layout and the regular switch layout.
 */
package com.ixvevex.asr;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.accessibility.AccessibilityManager;

public class SwitchPreferenceCompact extends CheckBoxPreference {

	public SwitchPreferenceCompact(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		chooseWidgetLayout(context);

	}

	/**
	 * This form only exists on the Lollipop and later superclass, so it can only be used on those
	 * platform versions.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public SwitchPreferenceCompact(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		chooseWidgetLayout(context);
	}

	public SwitchPreferenceCompact(Context context, AttributeSet attrs) {
		super(context, attrs);
		chooseWidgetLayout(context);
	}

	public SwitchPreferenceCompact(Context context) {
		super(context);
		chooseWidgetLayout(context);
	}

	private void chooseWidgetLayout(Context context) {
		AccessibilityManager manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
		boolean isAccessibilityEnabled = manager.isEnabled();
		// For example, API 10 gets the below11 layout, and so does API 21 with an accessibility
		// service on. The choice is not revisited if accessibility is toggled later.
		if (isAccessibilityEnabled || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			setWidgetLayoutResource(R.layout.switch_pereference_compact_layout_below11);
		} else {
			setWidgetLayoutResource(R.layout.switch_pereference_compact_layout);
		}
	}
}
