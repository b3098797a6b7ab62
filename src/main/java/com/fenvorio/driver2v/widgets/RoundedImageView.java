/*
 * Clips each draw of the image to a circular path rebuilt from the view's current size before the
 * ImageView draws.
 */
package com.fenvorio.driver2v.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that draws its image inside the largest circle the view holds.
 */
public class RoundedImageView extends ImageView {

    /**
     * Reused across draws so onDraw allocates nothing.
     */
    private final Path circle = new Path();

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        circle.reset();
        // For a 200 by 120 view the circle sits at (100, 60) with radius 60, so the sides of the
        // wider image are cut.
        circle.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        canvas.clipPath(circle);
        super.onDraw(canvas);
    }
}
