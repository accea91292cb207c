/*
 * A SurfaceView that turns its WaveformView XML attributes for stroke colour, width and
 * antialiasing into a Paint at construction.
 */
package com.ixvevex.asr;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.SurfaceView;

import java.util.LinkedList;

public class WaveformView extends SurfaceView {
    private final Paint _paint;
    /**
     * Static, so it is shared by every instance and holds the colour of the most recently
     * constructed view.
     */
    private static int _strokeColor = Color.BLACK;




    public WaveformView(final Context context, final AttributeSet attrs, final int i) {
        super(context, attrs, i);

        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.WaveformView);
        final LinkedList<Float> values = new LinkedList<>();

        _paint = new Paint();
        _paint.setStyle(Paint.Style.STROKE);
        _strokeColor = typedArray.getColor(R.styleable.WaveformView_waveformStrokeColor, Color.BLACK);
        _paint.setColor(_strokeColor);
        // Read as an integer. The default of 0 gives Paint's hairline stroke, one pixel wide at
        // any scale.
        _paint.setStrokeWidth(typedArray.getInteger(R.styleable.WaveformView_waveformStrokeWidth, 0));
        _paint.setAntiAlias(typedArray.getBoolean(R.styleable.WaveformView_waveformAntialias, true));

        final int fillColor = typedArray.getColor(R.styleable.WaveformView_waveformFillColor, Color.TRANSPARENT);

        // Comes after every attribute read, since a recycled TypedArray must not be used again.
        typedArray.recycle();
    }

    /**
     * Passes 0 as the default style attribute, so only the XML attributes and their fallbacks
     * apply.
     */
    public WaveformView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }


}
