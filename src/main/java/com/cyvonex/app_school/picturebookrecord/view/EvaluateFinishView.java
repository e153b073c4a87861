/*
 * Result page shown after an evaluated recording. It inflates its layout into itself and shows a
 * fixed tip saying the saved result goes under the user-center evaluation report. It exposes the
 * score text, the save-and-share and save-and-preview buttons, and a bottom ad.
 */
package com.cyvonex.app_school.picturebookrecord.view;

import android.content.Context;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cyvonex.app_school.R;
import com.cyvonex.app_school.bean.AdInfo;
import com.cyvonex.app_school.view.BottomAdView;

public class EvaluateFinishView extends FrameLayout{

    private TextView tipText;
    private Button shareButton, previewButton;
    private TextView scoreText;
    private BottomAdView adView;

    /**
     * Only a Context constructor exists, so this view is built in code rather than inflated from
     * XML.
     */
    public EvaluateFinishView(Context context) {
        super(context);
        init(context);
    }
    
    private void init(Context context) {
        inflate(context, R.layout.layout_evaluate_finish_page, this);

        shareButton = (Button) findViewById(R.id.btnSaveAndShare);
        previewButton = (Button) findViewById(R.id.btnSaveAndPreview);
        tipText = (TextView) findViewById(R.id.tvTip);
        tipText.setText("保存后将储存在\"用户中心-绘本测评报告\"中");
        scoreText = (TextView) findViewById(R.id.txtScore);
        adView = (BottomAdView) findViewById(R.id.iv_ad);
    }

    public void setOnSaveAndShareBtnClickListener(OnClickListener listener) {
        shareButton.setOnClickListener(listener);
    }

    public void setOnSaveAndPreviewBtnClickListener(OnClickListener listener) {
        previewButton.setOnClickListener(listener);
    }
    
    public void setScore(String value){
        scoreText.setText(value);
    }

    /**
     * ad must be non-null; its image URL and link URL are handed to the ad view.
     */
    public void setAd(AdInfo  ad){
        adView.loadAd(ad.getImage_url(), ad.getLink_url());
    }

}
