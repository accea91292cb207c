/*
 * Keeps a rolling bar graph of recent volume samples, with the newest sample at the right.
 * addSample turns each raw sample into an EnvelopePoint, trims the queue to a capacity derived
 * from the view's width, and requests a redraw. onDraw then paints one vertical line every two
 * pixels, oldest at the left. onSizeChanged sets pointCapacity, so until the view has been sized
 * the capacity is zero and each added sample is dropped again at once.
 */
package com.ixvevex.asr.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.ixvevex.asr.R;

import java.util.LinkedList;

public class VolumeEnvelopeView extends View {

    /**
     * Oldest point sits at the head and newest at the tail; trimming removes from the head.
     */
    public final LinkedList<EnvelopePoint> points;
    public Paint paint;
    /**
     * Number of 2-pixel columns that fit between the start and end padding.
     */
    public int pointCapacity;
    public int color;
    public int alternateColor;

    public VolumeEnvelopeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.pointCapacity = 0;
        this.points = new LinkedList<>();
        // This runs before the attributes are read because initPaint resets both colors; the
        // reverse order would overwrite the XML values.
        this.initPaint();
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.VolumeEnvelopeView);
        setEnvelopeAlternateColor(a.getColor(R.styleable.VolumeEnvelopeView_envelopeAlternateColor, Integer.MIN_VALUE));
        setEnvelopeColor(a.getColor(R.styleable.VolumeEnvelopeView_envelopeColor, Color.BLACK));
        a.recycle();
    }

    public void clear() {
        this.points.clear();
        this.invalidate();
    }

    public final void initPaint() {
        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        this.paint.setColor(Color.BLACK);
        setEnvelopeColor(Color.BLACK);
        setEnvelopeAlternateColor(Integer.MIN_VALUE);

    }

    /**
     * A zero sample repeats the last point, the same object with the same silent flag, and is
     * ignored when the queue is empty. Other samples are scaled by their square root divided by a
     * fixed constant. The loop keeps size below pointCapacity: with capacity 5, a fifth point
     * makes size 5, the head is removed, and 4 points remain.
     */
    public void addSample(int sample, boolean isSilentPoint) {
        if (sample != 0) {
            final EnvelopePoint p = new EnvelopePoint((float) Math.sqrt(sample) / 164.31981f, isSilentPoint);
            this.points.add(p);
        } else if (!this.points.isEmpty()) {
            this.points.add(this.points.getLast());
        }

        while (this.points.size() >= this.pointCapacity && !this.points.isEmpty()) {
            this.points.remove();
        }
        this.invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The starting x right-aligns the points: capacity 5 with 4 points gives (5-4)*2-2 = 0, so
        // lines fall at x 0, 2, 4 and 6.
        int xTrue = (this.pointCapacity - this.points.size()) * 2 - 2;
        // yHalf scales amplitude to the padded half height, while height is the unpadded vertical
        // centre.
        int yHalf = ((getHeight() - this.getPaddingBottom() - this.getPaddingTop()) / 2);
        int height = (getHeight() / 2);
        for (EnvelopePoint p : this.points) {
            // silent parts are drawn without amplitude
            final int amplitude = p.isSilent() ? 0 : (int) (yHalf * p.getAmplitude());
            this.paint.setColor(p.isSilent() ? alternateColor : color);
            // The extra pixel below the centre means a zero amplitude still draws a 1-pixel mark.
            canvas.drawLine(
                    (float) xTrue,
                    (float) (height - amplitude),
                    (float) xTrue,
                    (float) (height + 1 + amplitude),
                    this.paint
            );
            xTrue = xTrue + 2;
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Example: width 200 with 10 padding on each side gives (200-20)/2 = 90 columns.
        this.pointCapacity = (w - this.getPaddingStart() - this.getPaddingEnd()) / 2;
    }

    public void setEnvelopeAlternateColor(int alternateColor) {
        this.alternateColor = alternateColor;
    }

    public void setEnvelopeColor(int color) {
        this.color = color;
    }

    public static class EnvelopePoint {
        public final float amplitude;
        public final boolean isSilent;

        public EnvelopePoint(float amplitude, boolean isSilent) {
            this.amplitude = amplitude;
            this.isSilent = isSilent;
        }

        public float getAmplitude() {
            return amplitude;
        }

        public boolean isSilent() {
            return isSilent;
        }
    }
}
