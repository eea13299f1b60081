/*
 * Glide bitmap transformation that returns a blurred, half-size copy of each loaded image.
 * transform copies the source into a mutable ARGB_8888 bitmap and scales it by BITMAP_SCALE. It
 * then runs the RenderScript intrinsic blur into a second bitmap, destroys the allocations and
 * recycles the intermediates. The source bitmap itself is left for Glide.
 */
package com.dorritix.theme.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

public class BlurTransform extends BitmapTransformation {
    /**
     * Example: a 1080x1920 source is blurred and returned at 540x960; outWidth and outHeight are
     * not used.
     */
    private static final float BITMAP_SCALE = 0.5f;
    private RenderScript mRenderScript;
    private int radius = 22;

    public BlurTransform(Context context) {
        super(context);
        // One RenderScript context is made per instance, from the application context, and every
        // transform call reuses it.
        mRenderScript = RenderScript.create(context.getApplicationContext());
    }
    @Override
    public Bitmap transform(BitmapPool pool, Bitmap source, int outWidth, int outHeight) {

        int width = source.getWidth();
        int height = source.getHeight();

        int scaledWidth = Math.round(width * BITMAP_SCALE);
        int scaledHeight = Math.round(height * BITMAP_SCALE);

        Bitmap in = source.copy(Bitmap.Config.ARGB_8888, true);

        Bitmap inputBitmap = Bitmap.createScaledBitmap(in, scaledWidth, scaledHeight, false);
        Bitmap outputBitmap = Bitmap.createBitmap(inputBitmap);

        ScriptIntrinsicBlur intrinsicBlur = ScriptIntrinsicBlur.create(mRenderScript, Element.U8_4(mRenderScript));
        Allocation tmpIn = Allocation.createFromBitmap(mRenderScript, inputBitmap);
        Allocation tmpOut = Allocation.createFromBitmap(mRenderScript, outputBitmap);

        intrinsicBlur.setRadius(radius);
        intrinsicBlur.setInput(tmpIn);
        intrinsicBlur.forEach(tmpOut);

        // The blurred pixels are copied back into outputBitmap before the allocations are
        // destroyed.
        tmpOut.copyTo(outputBitmap);
        tmpIn.destroy();
        tmpOut.destroy();
        intrinsicBlur.destroy();

        in.recycle();
        inputBitmap.recycle();

        return outputBitmap;
    }

    @Override
    public boolean equals(Object o) {
        // Every instance compares equal and shares one id, so Glide treats all of them as the same
        // transformation when caching.
        return o instanceof BlurTransform;
    }

    @Override
    public String getId() {
        return "BlurTransform_getId";
    }
}
