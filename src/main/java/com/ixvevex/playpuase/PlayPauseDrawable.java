package com.ixvevex.playpuase;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/** The icon of PlayPauseView: a play triangle while isPlay, two pause bars otherwise. */
public class PlayPauseDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean play = true;

    public PlayPauseDrawable(int color) {
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
    }

    public boolean isPlay() {
        return play;
    }

    public void setPlay() {
        play = true;
        invalidateSelf();
    }

    public void setPause() {
        play = false;
        invalidateSelf();
    }

    /** Flips the icon when the animation ends. */
    public Animator getPausePlayAnimator() {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (play) setPause(); else setPlay();
            }
        });
        return animator;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float size = Math.min(b.width(), b.height()) / 3f;
        float cx = b.exactCenterX();
        float cy = b.exactCenterY();
        if (play) {
            Path path = new Path();
            path.moveTo(cx - size / 2, cy - size / 2);
            path.lineTo(cx + size / 2, cy);
            path.lineTo(cx - size / 2, cy + size / 2);
            path.close();
            canvas.drawPath(path, paint);
        } else {
            canvas.drawRect(cx - size / 2, cy - size / 2, cx - size / 6, cy + size / 2, paint);
            canvas.drawRect(cx + size / 6, cy - size / 2, cx + size / 2, cy + size / 2, paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
