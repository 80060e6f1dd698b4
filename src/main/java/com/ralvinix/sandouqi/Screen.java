package com.ralvinix.sandouqi;

import android.view.View;

/** A top-level screen: its view plus callbacks for being shown and hidden. */
public interface Screen {
    /**
     * view() supplies the screen's content; onShow and onHide mark it becoming visible and hidden.
     */
    View view();
    void onShow();
    void onHide();
}
