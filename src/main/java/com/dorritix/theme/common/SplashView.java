/*
 * Plays a splash animation once attached to a window: after 600 ms the child with id title slides
 * to the top-left and fades, while the child with id color_reveal slides up over 1200 ms. The work
 * is posted so it runs after layout, when positions and getBottom are set. Exceptions during setup
 * are ignored.
 */
package com.dorritix.theme.common;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.dorritix.theme.R;

public class SplashView extends FrameLayout {
    public SplashView(Context context) {
        super(context);
    }

    public SplashView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SplashView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SplashView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Skipped in the layout editor preview, where no animation should run.
        if (isInEditMode()) {
            return;
        }
        try {
            post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The view may be detached before the posted runnable runs, so the reveal
                        // starts only if it is still attached.
                        if (ViewCompat.isAttachedToWindow(SplashView.this)) {
                            createReveal();
                        }
                    }catch (Exception e){}
                }
            });
        } catch (Exception e) {
        }
    }

    private void createReveal() {
        final float density = getResources().getDisplayMetrics().density;
        final int height = getBottom();

        final View colorReveal = findViewById(R.id.color_reveal);
        final View titleView = findViewById(R.id.title);
        final float px8 = 8 * density;

        // The title ends 16 dp from the left at the top; with density 2, a title at x = 100 px
        // gets toX = 68 and lands at x = 32 px.
        final float toX = titleView.getX() - px8*2;
        final float toY = titleView.getY();

        titleView.animate()
            .alpha(0.7f)
            .translationX(-toX )
            .translationY(-toY )
            .setDuration(1200)
            .setStartDelay(600)
            .setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    titleView.setAlpha(0f);
                }
            })
            .start();

        // Slides the reveal up by this view's bottom coordinate less 10 dp (px8 times 1.25), in
        // step with the title.
        colorReveal.animate().translationY( -height+ px8 * 1.25f)
            .setDuration(1200)
            .setStartDelay(600)
            .start();
    }

}
