/*
 * A text view shown turned a quarter turn: onMeasure measures it with width and height swapped,
 * and onDraw rotates the canvas before drawing the text layout. A bottom vertical gravity from XML
 * selects the rotation that reads bottom to top and is replaced by top; any other gravity reads
 * top to bottom.
 */
package com.ixvevex.asr.commons;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

public class VerticalTextView extends AppCompatTextView {
    public final boolean rotatedText;

    public VerticalTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        final int gravity = getGravity();
        if (Gravity.isVertical(gravity) && (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {
            setGravity((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) | Gravity.TOP);
            rotatedText = false;
        } else {
            rotatedText = true;
        }
    }

    @Override
    public void onDraw(final Canvas canvas) {
        final TextPaint textPaint = getPaint();
        textPaint.setColor(getCurrentTextColor());
        textPaint.drawableState = getDrawableState();

        canvas.save();
        if (rotatedText) {
            // Rotating by 90 degrees about the origin moves the content left of x=0, so it is
            // first shifted right by the full width.
            canvas.translate(getWidth(), 0);
            canvas.rotate(90);
        } else {
            canvas.translate(0, getHeight());
            canvas.rotate(-90);
        }

        // Padding is applied after the rotation, so it is measured in the rotated frame.
        canvas.translate(getCompoundPaddingStart(), getExtendedPaddingTop());
        getLayout().draw(canvas);
        canvas.restore();
    }

    @Override
    public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // The specs are passed swapped and the result is swapped back, so a view 40 wide by 200
        // tall lays out its text as if it were 200 wide.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }
}
