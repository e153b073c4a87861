package com.blog.www.guideview;

import android.view.LayoutInflater;
import android.view.View;

/**
 * Stand-in for the guide overlay library's Component (the library is not served): one view the
 * overlay shows beside its target. Anchor and fit position are the library's; the stand-in places
 * each view below the target, moved by the offsets (dp).
 */
public interface Component {

    View getView(LayoutInflater inflater);

    int getAnchor();

    int getFitPosition();

    int getXOffset();

    int getYOffset();
}
