package com.ixvevex.asr.commons;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/** A text field that shows a fixed suffix (such as ".mp3") right after the text the user types. */
public class EditTextWithSuffix extends AppCompatEditText {
    private String suffix = "";

    public EditTextWithSuffix(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        String text = getText() == null ? "" : getText().toString();
        getPaint().setColor(getCurrentHintTextColor());
        canvas.drawText(suffix, getCompoundPaddingLeft() + getPaint().measureText(text), getBaseline(), getPaint());
    }
}
