/*
 * Result page shown after a plain recording. It inflates its layout into itself and sets a fixed
 * tip saying the saved recording goes under the user-center picture-book recordings. It exposes
 * save-and-share and save-and-preview buttons plus a bottom ad.
 */
package com.cyvonex.app_school.picturebookrecord.view;

import android.content.Context;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cyvonex.app_school.R;
import com.cyvonex.app_school.bean.AdInfo;
import com.cyvonex.app_school.view.BottomAdView;

public class RecordFinishView extends FrameLayout{

    private Button shareButton, previewButton;
    private TextView tipText;
    private BottomAdView adView;

    /**
     * Only a Context constructor exists, so this view is created in code, not from XML.
     */
    public RecordFinishView(Context context) {
        super(context);
        init(context);
    }
    
    private void init(Context context) {
        inflate(context, R.layout.layout_record_finish_page, this);

        shareButton = (Button) findViewById(R.id.btnSaveAndShare);
        previewButton = (Button) findViewById(R.id.btnSaveAndPreview);
        tipText = (TextView) findViewById(R.id.tvTip);
        tipText.setText("保存后将储存在\"用户中心-绘本录音\"中");
        adView = (BottomAdView) findViewById(R.id.iv_ad);
    }

    public void setOnSaveAndShareBtnClickListener(OnClickListener listener) {
        shareButton.setOnClickListener(listener);
    }

    public void setOnSaveAndPreviewBtnClickListener(OnClickListener listener) {
        previewButton.setOnClickListener(listener);
    }
    
    /**
     * ad must be non-null; its image and link URLs go to the ad view.
     */
    public void setAd(AdInfo  ad){
        adView.loadAd(ad.getImage_url(), ad.getLink_url());
    }
}
