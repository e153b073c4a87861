/*
 * Record control that swaps between an idle image and a recording layer holding a sound-intensity
 * bar and a progress ring. startRecording shows the layer and starts the ring with the given
 * duration. stopRecording and showWaiting hide the layer, stop the ring and set different images,
 * and setSoundIntensity forwards levels to the bar. onLayout rescales all three children from the
 * button's smaller side.
 */
package com.cyvonex.app_school.picturebookrecord.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.cyvonex.app_school.R;
import com.cyvonex.config.Logger;

public class RecordButton extends FrameLayout {
    private SoundIntensityView intensityView;
    private CircleProgressView progressView;
    private View recordingView;
    private ImageView recordImage;

    public RecordButton(Context context) {
        super(context);
        init(context);
    }

    public RecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_record_button,this);

        intensityView = (SoundIntensityView) findViewById(R.id.layoutSoundIntensity);
        progressView = (CircleProgressView) findViewById(R.id.layoutProgress);
        recordingView = findViewById(R.id.layoutRecording);
        recordImage = (ImageView) findViewById(R.id.ivRecord);
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        Logger.debug("RecordButton", "onLayout: left: "+left +"  top: "+ top +"  right: "+right+"  bottom: "+ bottom);
        int width = right - left;
        int height = bottom - top;
        // Every child size is a fraction of a 65-unit square on the smaller side; with size 130
        // this gives a bar of 26x46, a top margin of 32, a stroke of 12 and padding of 10.
        int size = Math.min(width, height);

        LayoutParams layoutParams = (LayoutParams) intensityView.getLayoutParams();
        layoutParams.width  = size * 13/65 ;
        layoutParams.height = size * 23/65 ;
        int topMargin = size * 16/65 ;
        // Adds half the extra height, so the bar stays placed relative to a centered square when
        // the button is taller than it is wide.
        topMargin += (height - size) / 2;
        layoutParams.topMargin = topMargin;
        intensityView.setLayoutParams(layoutParams);

        int progressWidth = size * 6/65 ;
        progressView.setProgressWidth(progressWidth);

        int padding = size * 5 / 65;
        recordImage.setPadding(padding, padding, padding, padding);

        // The params are changed before the FrameLayout pass runs, so that pass places the bar
        // with the new margin.
        super.onLayout(changed,left,top,right,bottom);
    }

    public void startRecording(long duration) {
        recordingView.setVisibility(VISIBLE);
        recordImage.setVisibility(GONE);
        progressView.startProgress(duration);
    }

    public void stopRecording() {
        recordingView.setVisibility(GONE);
        // Resets the image, since showWaiting may have left the waiting drawable in place.
        recordImage.setImageResource(R.drawable.record_normal);
        recordImage.setVisibility(VISIBLE);
        progressView.stopProgress();
    }

    public void setSoundIntensity(int value) {
        intensityView.setSoundIntensity(value);
    }

    public void showWaiting() {
        progressView.stopProgress();
        recordingView.setVisibility(GONE);
        recordImage.setImageResource(R.drawable.btn_record_wait);
        recordImage.setVisibility(VISIBLE);
        requestLayout();
    }
}
