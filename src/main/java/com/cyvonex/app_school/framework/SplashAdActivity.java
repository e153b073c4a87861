/*
 * Shows a cached splash ad image full screen with a skip label that counts down, and closes on the
 * first of: countdown end, skip tap, back key, ad tap, or no cached image. onCreate loads the ad
 * through showSplashAd and then starts the countdown. The countdown's subscription is shared with
 * the ad click handler and onDestroy so either can stop it. Every exit passes through onDestroy,
 * which broadcasts that the splash ad has finished.
 */
package com.cyvonex.app_school.framework;

import com.alibaba.android.arouter.facade.annotation.Route;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.cyvonex.app_school.R;
import com.cyvonex.app_school.ad.cache.SplashAdCache;
import com.cyvonex.app_school.ad.click.RouterCommands;
import com.cyvonex.app_school.analytics.PageViewTracker;
import com.cyvonex.app_school.base.BaseActivity;

import java.io.File;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

@Route(path = "/app/splashad")
public class SplashAdActivity extends BaseActivity {

    /**
     * Skip label: tapping it closes the activity, and the countdown writes the remaining seconds
     * into it.
     */
    private TextView skipText;
    private ImageView adImage;
    /**
     * Set by startCountdown during onCreate and unsubscribed both on ad tap and in onDestroy.
     */
    private Subscription countdownSubscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_ad);

        adImage = (ImageView) findViewById(R.id.layout_ad);
        skipText = (TextView) findViewById(R.id.tv_sec);
        skipText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishSplash();
            }
        });

        // Calling finish() inside showSplashAd only schedules destruction, so the countdown below
        // still starts when no ad is cached and the subscription exists for onDestroy.
        showSplashAd();

        startCountdown(3);
    }


    private void finishSplash() {
        finish();
    }

    /**
     * 开始倒计时
     */
    private void startCountdown(final int seconds) {
    	
        // Emits seconds+1 ticks starting immediately, mapped to a descending count; with 3 the
        // label reads 3, 2, 1, 0 over about three seconds, then completion closes the activity.
        countdownSubscription = Observable.interval(0L, 1L, TimeUnit.SECONDS)
                .take(seconds + 1)
                .map(new Func1<Long, Long>() {
                    @Override
                    public Long call(Long aLong) {
                        return seconds - aLong;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Object>() {
                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onCompleted() {
                        finishSplash();
                    }

                    @Override
                    public void onNext(Object o) {
                        updateSkipText((Long) o);
                    }


                    public void updateSkipText(Long currentSec) {
                        skipText.setText("跳过(" + currentSec + "s)");
                    }

                });
    }


    private void showSplashAd() {
        SplashAdCache adCache = new SplashAdCache(this);
        String imgUrl = adCache.getFilePath();
        if(TextUtils.isEmpty(imgUrl)){
            finishSplash();
            return;
        }


        // Memory and disk caching are off, so the local file is read fresh on each display instead
        // of being served from a cached copy of an older image at the same path.
        Glide.with(this).load(new File(imgUrl))
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(adImage);

        final String adUrl = adCache.getLinkUrl();

        // The tap handler is attached only when a link exists, so an ad without one ignores taps.
        if(!TextUtils.isEmpty(adUrl)){
            adImage.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Stops the countdown first so its completion cannot call finish again after
                    // the link command runs.
                    countdownSubscription.unsubscribe();
    				RouterCommands.executeCommand(adUrl,SplashAdActivity.this);
    	            finish();
                }
            });
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the splash at once and is consumed so it goes no further.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Sent on every exit path, so the receiver for this action learns the splash ad is gone.
        Intent intent = new Intent("com.cyvonex.app_school.framework.mainActivity.receiveSplashAdFinishState");
        sendBroadcast(intent);
        countdownSubscription.unsubscribe();
    }

    @Override
    protected void onResume() {
		super.onResume();
		// Enter and exit tracking are paired across onResume and onPause under the same page name.
		PageViewTracker.trackEnter("splash_ad_view");
	}

	@Override
	protected void onPause() {
		super.onPause();
		PageViewTracker.trackExit("splash_ad_view");
	}

}
