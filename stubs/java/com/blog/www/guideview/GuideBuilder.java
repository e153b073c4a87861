package com.blog.www.guideview;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the guide overlay library's GuideBuilder (the library is not served): collects the
 * target view, the mask's look, the components and the listener, and makes the Guide. The stand-in
 * draws a plain mask: the highlight's corner and whether the mask covers the target are kept but
 * not drawn.
 */
public class GuideBuilder {

    View targetView;
    int alpha = 150;
    int corner;
    boolean overlayTarget;
    boolean outsideTouchable;
    boolean autoDismiss = true;
    final List<Component> components = new ArrayList<>();
    OnVisibilityChangedListener listener;

    public interface OnVisibilityChangedListener {
        void onShown();

        void onDismiss();
    }

    public GuideBuilder setTargetView(View view) {
        targetView = view;
        return this;
    }

    /** The mask's opacity, 0-255. */
    public GuideBuilder setAlpha(int alpha) {
        this.alpha = alpha;
        return this;
    }

    public GuideBuilder setHighTargetCorner(int corner) {
        this.corner = corner;
        return this;
    }

    /** Whether the mask also covers the target (else the target stays uncovered). */
    public GuideBuilder setOverlayTarget(boolean overlay) {
        overlayTarget = overlay;
        return this;
    }

    /** Whether touches on the mask reach the page below. */
    public GuideBuilder setOutsideTouchable(boolean touchable) {
        outsideTouchable = touchable;
        return this;
    }

    /** Whether a tap on the mask dismisses the guide. */
    public GuideBuilder setAutoDismiss(boolean dismiss) {
        autoDismiss = dismiss;
        return this;
    }

    public GuideBuilder setOnVisibilityChangedListener(OnVisibilityChangedListener listener) {
        this.listener = listener;
        return this;
    }

    public GuideBuilder addComponent(Component component) {
        components.add(component);
        return this;
    }

    public Guide createGuide() {
        return new Guide(this);
    }
}
