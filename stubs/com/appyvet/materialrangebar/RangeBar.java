package com.appyvet.materialrangebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for the material range bar library (not served on Maven Central): a bar of whole ticks
 * from tickStart to tickEnd with a left and a right pin; dragging moves the nearer pin, and each
 * change is told to the listener with the pins' indices and values.
 */
public class RangeBar extends View {
    public interface OnRangeBarChangeListener {
        void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue);
    }

    public interface IRangeBarFormatter {
        String format(String value);
    }

    public interface PinTextFormatter {
        String getText(String value);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float tickStart;
    private float tickEnd = 5;
    private int left;
    private int right = 5;
    private OnRangeBarChangeListener listener;
    private IRangeBarFormatter formatter;
    private PinTextFormatter pinTextFormatter;

    public RangeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTickStart(float tickStart) {
        this.tickStart = tickStart;
        setPins(0, ticks());
    }

    public void setTickEnd(float tickEnd) {
        this.tickEnd = tickEnd;
        setPins(0, ticks());
    }

    public void setOnRangeBarChangeListener(OnRangeBarChangeListener listener) {
        this.listener = listener;
    }

    public void setFormatter(IRangeBarFormatter formatter) {
        this.formatter = formatter;
    }

    public void setPinTextFormatter(PinTextFormatter pinTextFormatter) {
        this.pinTextFormatter = pinTextFormatter;
    }

    public void setRangePinsByValue(float leftPinValue, float rightPinValue) {
        setPins(Math.round(leftPinValue - tickStart), Math.round(rightPinValue - tickStart));
    }

    private int ticks() {
        return Math.max(0, (int) (tickEnd - tickStart));
    }

    private void setPins(int leftIndex, int rightIndex) {
        left = Math.max(0, Math.min(leftIndex, ticks()));
        right = Math.max(left, Math.min(rightIndex, ticks()));
        invalidate();
        if (listener != null) {
            listener.onRangeChangeListener(this, left, right, value(left), value(right));
        }
    }

    private String value(int index) {
        String value = String.valueOf((int) (tickStart + index));
        return formatter == null ? value : formatter.format(value);
    }

    private float x(int index) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        return getPaddingLeft() + (ticks() == 0 ? 0 : width * index / (float) ticks());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getWidth() == 0) return false;
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int index = Math.round((event.getX() - getPaddingLeft()) * ticks() / (float) Math.max(1, width));
        if (Math.abs(index - left) <= Math.abs(index - right)) setPins(index, right);
        else setPins(left, index);
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) (56 * getResources().getDisplayMetrics().density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cy = getHeight() * 0.6f;
        float radius = getHeight() / 8f;
        paint.setStrokeWidth(radius / 3);
        paint.setColor(Color.GRAY);
        canvas.drawLine(x(0), cy, x(ticks()), cy, paint);
        paint.setColor(isEnabled() ? Color.rgb(0, 150, 136) : Color.DKGRAY);
        canvas.drawLine(x(left), cy, x(right), cy, paint);
        canvas.drawCircle(x(left), cy, radius, paint);
        canvas.drawCircle(x(right), cy, radius, paint);
        paint.setTextSize(radius * 1.6f);
        paint.setTextAlign(Paint.Align.CENTER);
        label(canvas, pin(left), x(left), cy - radius * 1.5f);
        label(canvas, pin(right), x(right), cy - radius * 1.5f);
    }

    /** A pin's label above it, kept whole inside the bar at either end. */
    private void label(Canvas canvas, String text, float x, float y) {
        float half = paint.measureText(text) / 2;
        canvas.drawText(text, Math.max(half, Math.min(getWidth() - half, x)), y, paint);
    }

    private String pin(int index) {
        String value = value(index);
        return pinTextFormatter == null ? value : pinTextFormatter.getText(value);
    }
}
