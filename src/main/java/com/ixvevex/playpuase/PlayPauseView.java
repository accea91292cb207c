/*
 * Renders a round play/pause button as a FrameLayout that paints a filled circle and draws a
 * PlayPauseDrawable icon on top. The circle uses playColor while the drawable is in play state and
 * pauseColor otherwise. Toggling either jumps to the other state or runs one AnimatorSet that
 * blends the colour through the COLOR property alongside the drawable's own animator. The view
 * measures itself square, clips to an oval from API 21, and keeps the play state across
 * instance-state saves via SavedState.
 */
package com.ixvevex.playpuase;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Property;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.ixvevex.asr.R;

public class PlayPauseView extends FrameLayout {
    public static String TAG = "PlayPauseView";
    /**
     * This property lets ObjectAnimator drive setColor, so every animation frame stores the colour
     * and calls invalidate.
     */
    public static final Property<PlayPauseView, Integer> COLOR = new Property<PlayPauseView, Integer>(Integer.class, "color") {
        @Override
        public void set(PlayPauseView object, Integer value) {
            object.setColor(value);
        }

        @Override
        public Integer get(PlayPauseView object) {
            return object.getColor();
        }
    };
    public final Paint paint = new Paint();
    public final int playColor;
    public final int pauseColor;
    public final PlayPauseDrawable playPauseDrawable;
    public int width;
    public int height;
    public AnimatorSet animatorSet;
    /**
     * The colour the circle is painted with, which may lie between playColor and pauseColor while
     * an animation runs.
     */
    public int color;

    public PlayPauseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Load attributes
        final TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.PlayPauseView, 0, 0);

        final int drawableColor;
        try {
            // If an attribute is absent, the defaults are blue for play, cyan for pause and white
            // for the icon.
            playColor = a.getColor(R.styleable.PlayPauseView_playColor, Color.BLUE);
            pauseColor = a.getColor(R.styleable.PlayPauseView_pauseColor, Color.CYAN);
            drawableColor = a.getColor(R.styleable.PlayPauseView_drawableColor, Color.WHITE);

        } finally {
            // Recycling in finally returns the TypedArray even if reading a colour throws.
            a.recycle();
        }

        playPauseDrawable = new PlayPauseDrawable(drawableColor);

        // setup must run after playPauseDrawable is assigned, because it registers this view as
        // the drawable's callback.
        setup(context);
    }

    public void setPlaying(boolean isPlay) {
        Log.d(TAG, "change isPlay: " + isPlay);

        // This always animates, and it does nothing when the view is already in the requested
        // state.
        toggle(isPlay, true);
    }

    public void toggle(boolean isPlay, boolean withAnim) {
        Log.d(TAG, "change withAnim isPlay: " + isPlay);

        // For example, setPlaying(true) on a view that is already playing returns here without
        // restarting any animation.
        if (playPauseDrawable.isPlay() == isPlay) {
            return;
        }
        toggle(withAnim);
    }


    public final void setup(Context context) {
        // A ViewGroup skips onDraw by default, so without this the circle would never be painted.
        this.setWillNotDraw(false);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);

        // The callback routes the drawable's invalidation requests to this view; verifyDrawable
        // accepts them.
        playPauseDrawable.setCallback(this);

        color = playColor;
    }


    /**
     * Sets the icon and the circle colour at once, without animation.
     */
    public final void initState(boolean isPlay) {
        Log.d(TAG, "initStatus isPlay: " + isPlay);

        if (isPlay) {
            playPauseDrawable.setPlay();
            setColor(playColor);
        } else {
            playPauseDrawable.setPause();
            setColor(pauseColor);
        }
    }

    public boolean isPlaying() {
        return playPauseDrawable.isPlay();
    }

    public void toggle() {
        Log.d(TAG, "Toggle");
        toggle(true);
    }

    public void toggle(boolean withAnim) {
        Log.d(TAG, "Toggle withAnim");
        if (withAnim) {
            if (animatorSet != null) {
                // Cancelling the previous set stops two animations from writing the colour at the
                // same time.
                animatorSet.cancel();
            }
            animatorSet = new AnimatorSet();

            final boolean isPlaying = playPauseDrawable.isPlay();
            // The target colour belongs to the state being entered: a playing view fades toward
            // pauseColor.
            final int newColor = isPlaying ? pauseColor : playColor;

            final ObjectAnimator colorAnimator = ObjectAnimator.ofInt(this, COLOR, newColor);
            colorAnimator.setEvaluator(new ArgbEvaluator());

            final Animator playPauseAnim = playPauseDrawable.getPausePlayAnimator();

            animatorSet.setInterpolator(new DecelerateInterpolator());
            // Both animators share the 200 ms duration and the decelerating interpolator set on
            // the AnimatorSet.
            animatorSet.setDuration(200);
            animatorSet.playTogether(colorAnimator, playPauseAnim);
            animatorSet.start();

        } else {
            // Without animation, the view jumps straight to the opposite state.
            initState(!playPauseDrawable.isPlay());
            invalidate();
        }
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setColor(color);
        // The radius is half the shorter side; for example, a 120x80 view gets a circle of radius
        // 40 centred at (60, 40).
        final float radius = (float) Math.min(width, height) / 2;
        canvas.drawCircle((float) width / 2f, (float) height / 2f, radius, paint);
        // The icon is drawn after the circle so that it sits on top.
        playPauseDrawable.draw(canvas);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Step 1: The minimum of our width and height requests
        int size = Math.min(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        // Step 2: Set the dimensions using makeMeasureSpec
        int finalMeasureSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
        setMeasuredDimension(finalMeasureSpec, finalMeasureSpec);
    }


    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // The cast assumes the state came from this view's onSaveInstanceState.
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());

        Log.d("PlayPauseView", "onRestoreInstanceState init as isPlay: " + ss.isPlaying);
        // Restoring applies the saved state without animation.
        initState(ss.isPlaying);
        invalidate();
    }

    @Override
    public Parcelable onSaveInstanceState() {

        Log.d("PlayPauseView", "onSaveInstanceState save as isPlay: " + playPauseDrawable.isPlay());
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        ss.isPlaying = playPauseDrawable.isPlay();
        return ss;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The icon's bounds cover the whole view, so the drawable places itself within the full
        // square.
        playPauseDrawable.setBounds(0, 0, w, h);
        width = w;
        height = h;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The oval outline, together with clipToOutline, clips the view's drawing to a circle
            // the size of the view.
            setOutlineProvider(new ViewOutlineProvider() {
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setOval(0, 0, view.getWidth(), view.getHeight());
                }
            });
            setClipToOutline(true);
        }
    }

    @Override
    public boolean verifyDrawable(Drawable who) {
        // Accepting our own drawable lets its invalidateSelf calls and animations redraw this
        // view.
        return who == playPauseDrawable || super.verifyDrawable(who);
    }


    public static class SavedState extends BaseSavedState {
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        public boolean isPlaying;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        public SavedState(Parcel in) {
            super(in);
            // Reads must follow the order used in writeToParcel: the superclass state first, then
            // a single byte where 1 means playing.
            this.isPlaying = in.readByte() > 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeByte((byte) (this.isPlaying ? 1 : 0));
        }
    }
}
