package com.evrovia.allpointsrewards.core.utility.widget;

/**
 * Receives scroll changes from a CustomScrollView.
 */
public interface ScrollViewListener {

    /**
     * x and y are the new scroll offsets; oldx and oldy are the previous ones.
     */
    void onScrollChanged(CustomScrollView scrollView, int x, int y, int oldx, int oldy);
}
