/*
 * A frame that inflates the page layout, which holds an image, a loading overlay and a network
 * error overlay. Callers set the image and show or hide each overlay independently. Showing one
 * overlay does not hide the other.
 */
package com.cyvonex.app_school.picturebook;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.cyvonex.app_school.R;

/**
 * 绘本中Page中的图片组件</br>
 */
public class PagerImageView extends FrameLayout {

    private ImageView pagerImage;
    private View errorLayout;
    private View loadingLayout;

    public PagerImageView(Context context) {
        super(context);
        // inflate attaches the layout to this frame, so the findViewById lookups below must come
        // after it.
        inflate(context, R.layout.layout_img_pager, this);
        pagerImage = (ImageView) findViewById(R.id.iv_pager_img);
        errorLayout = findViewById(R.id.error_net_layout);
        loadingLayout = findViewById(R.id.loading_layout);
    }

    public void setPagerImage(Drawable pagerImage) {
        this.pagerImage.setImageDrawable(pagerImage);
    }

    public void showLoading() {
        loadingLayout.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        loadingLayout.setVisibility(View.GONE);
    }

    public void showErrorLayout() {
        errorLayout.setVisibility(View.VISIBLE);
    }

    public void hideErrorLayout() {
        errorLayout.setVisibility(View.GONE);
    }

    /**
     * Returns the error view itself, so callers can attach listeners to it directly.
     */
    public View getmErrorLayout() {
        return errorLayout;
    }

}
