/*
 * Wraps the target in a new FrameLayout at the target's old place in its parent, then lays white
 * text over it. The position and margin setters only store values, which take effect on the next
 * show(); show() rebuilds the layout params every time. hide() only sets the badge GONE and keeps
 * the frame.
 */
package com.fenvorio.driver2v.widgets;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A small text badge drawn over a target view. The target is moved into a FrameLayout that takes
 * its place, and the badge sits in that frame above it, hidden until show().
 */
public class BadgeView extends TextView {

    private int badgePosition;
    private int horizontalMargin;
    private int verticalMargin;

    public BadgeView(Context context, View target) {
        super(context);
        setTextColor(Color.WHITE);
        setVisibility(View.GONE);

        // The target needs a ViewGroup parent; a null parent makes the indexOfChild call throw.
        ViewGroup parent = (ViewGroup) target.getParent();
        int index = parent.indexOfChild(target);
        // The target is removed before the frame is put in its old index with its old layout
        // params, so the siblings keep their order and the frame fills the target's space.
        parent.removeView(target);
        FrameLayout frame = new FrameLayout(context);
        parent.addView(frame, index, target.getLayoutParams());
        frame.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Added after the target, so the badge is drawn above it.
        frame.addView(this);
    }

    /**
     * 1 top left, 2 top right, 3 bottom left, 4 bottom right, anything else the centre.
     */
    public void setBadgePosition(int position) {
        badgePosition = position;
    }

    public void setBadgeMargin(int horizontal, int vertical) {
        horizontalMargin = horizontal;
        verticalMargin = vertical;
    }

    public void show() {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Example: position 2 with margins (8, 4) gives right and top gravity, 4 above and 8 from
        // the right edge.
        switch (badgePosition) {
            case 1:
                lp.gravity = Gravity.LEFT | Gravity.TOP;
                lp.setMargins(horizontalMargin, verticalMargin, 0, 0);
                break;
            case 2:
                lp.gravity = Gravity.RIGHT | Gravity.TOP;
                lp.setMargins(0, verticalMargin, horizontalMargin, 0);
                break;
            case 3:
                lp.gravity = Gravity.LEFT | Gravity.BOTTOM;
                lp.setMargins(horizontalMargin, 0, 0, verticalMargin);
                break;
            case 4:
                lp.gravity = Gravity.RIGHT | Gravity.BOTTOM;
                lp.setMargins(0, 0, horizontalMargin, verticalMargin);
                break;
            // The centre case leaves the margins at zero, ignoring the stored ones.
            default:
                lp.gravity = Gravity.CENTER;
                break;
        }
        setLayoutParams(lp);
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }
}
