/*
 * A horizontal scroll view that forwards each scroll position change to one optional
 * ScrollViewListener, passing itself with the new and old x and y offsets. Setting a listener
 * replaces the previous one, and null stops forwarding.
 */
package com.evrovia.allpointsrewards.core.utility.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class CustomScrollView extends HorizontalScrollView {

    private ScrollViewListener scrollListener = null;

    public CustomScrollView(Context context) {
        super(context);
    }

    public CustomScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewListener(final ScrollViewListener scrollViewListener) {
        this.scrollListener = scrollViewListener;
    }

    @Override
    protected void onScrollChanged(final int x, final int y, final int oldX, final int oldY) {
        // The superclass handles the change first; the listener is called only when one is set.
        super.onScrollChanged(x, y, oldX, oldY);
        if (scrollListener != null) {
            scrollListener.onScrollChanged(this, x, y, oldX, oldY);
        }
    }
}
