/*
 * ImageView with a fixed 5:6 shape: after the normal measure pass it resets the height to 1.2
 * times the measured width.
 */
package com.dorritix.theme.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CardImageView extends ImageView{
    public CardImageView(Context context) {
        super(context);
    }

    public CardImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CardImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CardImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, (int)(widthMeasureSpec*1.2f));
        // Example: a measured width of 500 px gives a height of 600 px, whatever height the parent
        // offered.
        setMeasuredDimension(getMeasuredWidth(), (int)(getMeasuredWidth()*1.2f));
    }
}
