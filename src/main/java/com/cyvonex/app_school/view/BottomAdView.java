/*
 * Shows an advertising image at the bottom, loaded with Glide from a URL. The click and close
 * handlers are attached only in Glide's success callback, so a failed load leaves the image
 * without a click action and the close button as the layout left it. A tap on a loaded image
 * records a click event. If a click URL is present, the tap then runs it through RouterCommands
 * when the network is available, or shows a network-error toast. The close button hides this whole
 * view.
 */
package com.cyvonex.app_school.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.cyvonex.app_school.R;
import com.cyvonex.app_school.ad.NetworkUtils;
import com.cyvonex.app_school.ad.ToastUtil;
import com.cyvonex.app_school.ad.click.RouterCommands;
import com.cyvonex.app_school.analytics.ClickTracker;
import com.cyvonex.app_school.base.BaseApplication;

public class BottomAdView extends FrameLayout{
    private ImageView adImage;
    private View      closeButton;
    private Context   context;

    public BottomAdView(Context context) {
        super(context);
        init(context);
    }

    public BottomAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context){
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.layout_bottom_ad_view, this);
        adImage = (ImageView) findViewById(R.id.img_ad_bottom);
        closeButton =  findViewById(R.id.btn_close);

    }

    /**
     * A null or empty image URL does nothing, and this view stays as it is.
     */
    public void loadAd(final String adImageUrl, final String clickUrl){
        if (!TextUtils.isEmpty(adImageUrl)){
            // The request is tied to the application context, so Glide follows the application
            // lifecycle rather than the hosting screen's.
            Glide.with(BaseApplication.getInstance())
                    .load(adImageUrl)
                    .dontAnimate()
                    .listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            // Returning false leaves failure handling to Glide, and no handlers
                            // are attached.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFirstResource, boolean isFromMemoryCache) {
                            adImage.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The event is recorded on every tap, even when clickUrl is
                                    // empty or the device is offline.
                                    ClickTracker.track(new ClickTracker.ClickEvent("school_app_lookad_click_studyad"));
                                    if (!TextUtils.isEmpty(clickUrl)){
                                        if (NetworkUtils.isNetworkAvailable(context)) {
                                            RouterCommands.executeCommand(clickUrl,context);
                                        } else {
                                            ToastUtil.show(context, context.getString(R.string.network_error));
                                        }
                                    }
                                }
                            });

                            // The close button becomes visible only once an image has loaded.
                            closeButton.setVisibility(VISIBLE);
                            closeButton.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    setVisibility(GONE);
                                }
                            });
                            // Returning false lets Glide put the drawable into adImage itself.
                            return false;
                        }
                    })
                    .into(adImage);
        }
    }


}
