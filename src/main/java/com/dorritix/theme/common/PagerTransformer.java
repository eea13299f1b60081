/*
 * ViewPager page transformer that fades and shrinks pages as they move away from the centre.
 * onPreTransform first resets rotation, scale and translation, then onTransform sets alpha and
 * scale from position. Subclasses can override either hook.
 */
package com.dorritix.theme.common;

import android.support.v4.view.ViewPager;
import android.view.View;

public class PagerTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View page, float position) {
        onPreTransform(page, position);
        onTransform(page, position);
    }

    protected void onPreTransform(View page, float position) {
        final float width = page.getWidth();

        page.setRotationX(0);
        page.setRotationY(0);
        page.setRotation(0);
        page.setScaleX(1);
        page.setScaleY(1);
        page.setTranslationY(0);
        // With paging enabled, as the default returns, translationX stays 0 and the pager's own
        // scrolling moves the page.
        page.setTranslationX(isPagingEnabled() ? 0f : -width * position);

        if (hideOffscreenPages()) {
            page.setAlpha(position <= -1f || position >= 1f ? 0f : 1f);
        } else {
            page.setAlpha(1f);
        }
    }

    protected void onTransform(View page, float position) {
        if (position <= -1f || position >= 1f) {
            page.setAlpha(0.3f);
            page.setScaleX(0.8f);
            page.setScaleY(0.8f);
        } else if (position == 0f) {
            page.setAlpha(1f);
            page.setScaleX(1f);
            page.setScaleY(1f);
        } else {
            // Example: position 0.5 gives alpha 0.5 and scale 0.8, and position 0.1 gives alpha
            // 0.9 and scale 0.9; alpha never drops below 0.3 and scale never below 0.8.
            page.setAlpha(1 - Math.min(0.7f, Math.abs(position)));
            page.setScaleX(1 - Math.min(0.2f, Math.abs(position)));
            page.setScaleY(1 - Math.min(0.2f, Math.abs(position)));
        }

    }

    protected boolean hideOffscreenPages() {
        return false;
    }

    protected boolean isPagingEnabled() {
        return true;
    }
}
