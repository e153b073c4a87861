/*
 * Runs a full-screen gift-opening sequence. bindData starts the intro: looping frame animations, a
 * spinning background and a sound. loadPicture instead jumps straight to the opened state. A tap
 * on the gift or its button plays the opening frames and flies four pieces outward, after which a
 * detail section with a picture and a claim button can be scrolled into view. Claiming sends a
 * request to a path taken from the bound JSON. Success hands the image URL to GetGiftListener, and
 * failure shows a GetGiftDialogView with a message. Boolean fields coordinate the stages: finished
 * and claimed end the two idle frame loops, canClickGift makes opening happen once, and
 * imageLoading with scrollPending defer a detail scroll until the picture arrives.
 */
package com.cyvonex.app_school.view;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import okhttp3.RequestBody;
import okhttp3.MediaType;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.cyvonex.app_school.R;
import com.cyvonex.app_school.analytics.ClickTracker;
import com.cyvonex.app_school.bean.ErrorMessage;
import com.cyvonex.app_school.config.AppConfig;
import com.cyvonex.app_school.net.ApiClient;
import com.cyvonex.app_school.api.MainApi;
import com.cyvonex.app_school.network.subscriber.ApiSubscriber;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscription;

public class GiftsView extends LinearLayout {

    private Context context;
    /**
     * Set once the gift is opened or the view is closed. playGift2Animation checks it before each
     * round, so the idle loop ends at its next round.
     */
    private boolean finished;
    private MediaPlayer player;
    private RelativeLayout layoutContainer;
    private ImageView logoImage;
    private ImageView gift1Image;
    private ImageView gift2Image;
    private ImageView gift3Image;
    private ImageView gift4Image;
    private ImageView dan1Image;
    private ImageView dan2Image;
    private ImageView dan3Image;
    private ImageView dan4Image;
    private ImageView bgImage;
    private ImageView danClickImage;
    private Button getButton;
    private LinearLayout titleLayout;
    private TextView getText;
    private LinearLayout detailLayout;
    private MyScrollView scrollView;
    private ImageView pictureImage;
    private Button bottomGetButton;
    private LinearLayout bottomGetLayout;
    private LinearLayout bottomBandarLayout;
    private GetGiftDialogView dialogView;
    private ImageView closeImage;
    private View loadingView;

    private int screenWidth;
    private int screenHeight;
    /**
     * Cleared by openGift and showGiftDirect, so the gift can be opened only once.
     */
    private boolean canClickGift = true;
    private String imageUrl;
    private GetGiftListener getGiftListener;
    private OnCloseListener closeListener;
    /**
     * Relative path read from the bound JSON. requestGift appends it to AppConfig.campusApiUrl.
     */
    private String claimUrl;
    private Handler callbackHandler;
    /**
     * Holds the two-second dialog-hide runnables, so cancelCallbacks can drop them when the dialog
     * is dismissed early.
     */
    private Handler delayHandler = new Handler();
    /**
     * Kept so that onDetachedFromWindow can unsubscribe a claim request that is still in flight.
     */
    private Subscription request;
    /**
     * Ends the gift-4 loop in playGift4Animation. It is set on close, on a successful claim, and
     * when the success dialog is tapped.
     */
    private boolean claimed;
    /**
     * Despite its name, setting this to true is what lets the user scroll. The scroll view's touch
     * listener returns !touchBlocked, so while it is false every touch is consumed before
     * ScrollView sees it. openGift and showGiftDirect set it to unlock scrolling.
     */
    private boolean touchBlocked = false;
    /**
     * Stays true until a Glide target in bindData or loadPicture receives the picture. While it is
     * true, a detail tap only sets scrollPending.
     */
    private boolean imageLoading = true;
    private boolean scrollPending = false;
    private TextView agreeText;
    private TextView agreeLabel;
    private boolean agreed = false;
    /**
     * Bottom edge of the close icon. The scroll listener compares it with scrollY to decide when
     * to switch to the white icon.
     */
    private int closeBottom;
    /**
     * The most recent background spin set, kept so it can be cancelled on close or detach and
     * restarted on reattach.
     */
    private AnimatorSet spinAnimator;

    public GiftsView(Context context) {
        super(context);
        this.context = context;
        initViews();
        bindListeners();
    }

    public GiftsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
        bindListeners();
    }

    public GiftsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
        bindListeners();
    }

    private void initViews() {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // These give the display size in pixels for the current orientation. Both values drive the
        // container size, the piece offsets and the scroll thresholds.
        screenWidth = wm.getDefaultDisplay().getWidth();
        screenHeight = wm.getDefaultDisplay().getHeight();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.layout_gifts, this);
        layoutContainer = (RelativeLayout) findViewById(R.id.layout_container);
        ViewGroup.LayoutParams params = layoutContainer.getLayoutParams();
        // Forces landscape proportions: width takes the larger dimension and height the smaller.
        // For example, a 1080×1920 portrait screen gives a 1920×1080 container.
        params.width = screenWidth > screenHeight ? screenWidth : screenHeight;
        params.height = screenHeight < screenWidth ? screenHeight : screenWidth;
        layoutContainer.setLayoutParams(params);

        logoImage = (ImageView) findViewById(R.id.iv_logo);
        gift1Image = (ImageView) findViewById(R.id.iv_gift_01);
        gift2Image = (ImageView) findViewById(R.id.iv_gift_02);
        gift3Image = (ImageView) findViewById(R.id.iv_gift_03);
        gift4Image = (ImageView) findViewById(R.id.iv_gift_04);
        dan1Image = (ImageView) findViewById(R.id.iv_dan_01);
        dan2Image = (ImageView) findViewById(R.id.iv_dan_02);
        dan3Image = (ImageView) findViewById(R.id.iv_dan_03);
        dan4Image = (ImageView) findViewById(R.id.iv_dan_04);
        bgImage = (ImageView) findViewById(R.id.iv_bg);
        danClickImage = (ImageView) findViewById(R.id.iv_dan_click);
        getButton = (Button) findViewById(R.id.btn_get);
        titleLayout = (LinearLayout) findViewById(R.id.tv_title);
        getText = (TextView) findViewById(R.id.tv_get);
        detailLayout = (LinearLayout) findViewById(R.id.layout_detial);
        scrollView = (MyScrollView) findViewById(R.id.layout_scroll);
        pictureImage = (ImageView) findViewById(R.id.iv_picture);
        bottomGetButton = (Button) findViewById(R.id.btn_get_bottom);
        bottomGetLayout = (LinearLayout) findViewById(R.id.layout_get_bottom);
        bottomBandarLayout = (LinearLayout) findViewById(R.id.layout_bottom_bandar);
        // The floating bottom claim bar starts hidden. The scroll listener shows it once the
        // content has scrolled past half a screen height.
        bottomGetLayout.setVisibility(GONE);
        dialogView = (GetGiftDialogView) findViewById(R.id.layout_dialog);
        closeImage = (ImageView) findViewById(R.id.mCloseGiftImg);
        agreeText = (TextView) findViewById(R.id.tv_agree);
        agreeLabel = (TextView) findViewById(R.id.tv_text_agree);
        loadingView = findViewById(R.id.loading_layout);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // getBottom comes from the last layout pass, so this value is 0 until the close icon has
        // been laid out at least once.
        closeBottom = closeImage.getBottom();
    }

    private void bindListeners() {

        closeImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing hides the whole view and sets both loop flags so neither frame loop
                // schedules another round. It then stops the background spin before notifying
                // closeListener, which must already be set.
                setVisibility(GONE);
                finished = true;
                claimed = true;
                if (spinAnimator != null) {
                    spinAnimator.cancel();
                }
                closeListener.onClosed();
            }
        });

        danClickImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The gift image and the get button open the gift through the same canClickGift
                // guard, so only the first tap on either one takes effect.
                if (canClickGift) {
                    openGift();
                }

            }
        });

        getButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (canClickGift) {
                    openGift();
                }
            }
        });

        detailLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // While the picture is still loading, this shows the spinner and records the
                // request. The Glide callback then performs the scroll once the image is set.
                if (imageLoading) {
                    // Scroll once the picture has finished loading
                    loadingView.setVisibility(VISIBLE);
                    scrollPending = true;
                } else {
                    // Scrolling down by one screen height brings the detail section below the gift
                    // into view.
                    scrollView.smoothScrollTo(0, screenHeight);
                }
                ClickTracker.track(new ClickTracker.ClickEvent("school_app_gift_check_details_click"));
            }
        });

        scrollView.setOnScrollChangeListener(new MyScrollView.OnScrollChangeListener() {
            @Override
            public void onScroll(MyScrollView view, int scrollX, int scrollY, int oldx, int oldy) {
                // For example, on a 1920-pixel-tall screen the bottom claim bar appears once
                // scrollY passes 960 and hides again below that.
                if (scrollY > screenHeight / 2) {
                    bottomGetLayout.setVisibility(VISIBLE);
                } else {
                    bottomGetLayout.setVisibility(GONE);
                }

                // The white close icon is used only while scrollY exceeds both oldx and
                // screenHeight minus closeBottom. For example, with screenHeight 1920 and
                // closeBottom 200, scrollY must pass 1720.
                if (scrollY > oldx && scrollY > (screenHeight - closeBottom)) {
                    closeImage.setImageResource(R.drawable.gift_close_white);
                } else {
                    closeImage.setImageResource(R.drawable.close_button_selector);
                }

            }
        });

        bottomGetButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The spinner stays up until one of requestGift's callbacks hides it.
                loadingView.setVisibility(VISIBLE);
                requestGift();
            }
        });

        dialogView.setOnClickBg(new GetGiftDialogView.OnGiftDialogListener() {
            @Override
            public void onClaim() {
                // Tapping outside the success dialog counts as taking the gift. It ends the gift-4
                // loop, passes imageUrl to getGiftListener and drops any pending hide runnables.
                claimed = true;
                dialogView.setVisibility(GONE);
                getGiftListener.onGetGift(imageUrl);
                cancelCallbacks();
            }

            @Override
            public void onClose() {
                // For a failure dialog, tapping outside only hides it and cancels the timed hide,
                // so the two-second runnable cannot fire later.
                dialogView.setVisibility(GONE);
                cancelCallbacks();
            }
        });

        scrollView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning true consumes the touch, which keeps the ScrollView from scrolling
                // until touchBlocked becomes true.
                return !touchBlocked;
            }
        });

        agreeText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checkbox and its label toggle the same flag. The bottom claim button is
                // enabled only while the flag is true, and its selected state mirrors the flag.
                agreed = !agreed;
                agreeText.setSelected(agreed);
                bottomGetButton.setEnabled(agreed);

            }
        });

        agreeLabel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                agreed = !agreed;
                agreeText.setSelected(agreed);
                bottomGetButton.setEnabled(agreed);
            }
        });

    }

    private void playSound() {
        // Each call creates a new player. The completion listener releases it and clears the
        // field, so the sound plays once per call.
        player = new MediaPlayer();
        AssetFileDescriptor afd = null;
        try {
            // Closing the asset descriptor in the finally block right after setDataSource is
            // allowed, because MediaPlayer no longer needs the caller's descriptor once that call
            // returns.
            afd = context.getAssets().openFd("gift.mp3");
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    mediaPlayer.start();
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    if (player != null) {
                        player.release();
                        player = null;
                    }
                }
            });
            // prepareAsync returns at once, and playback starts in onPrepared. If opening the
            // asset or setting the source throws IOException, only the stack trace is printed and
            // no sound plays.
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (afd != null) {
                try {
                    afd.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void requestGift() {
        ClickTracker.track(new ClickTracker.ClickEvent("school_app_gift_get_gift_click"));
        // The request carries an empty text/plain body. The target is AppConfig.campusApiUrl
        // followed by claimUrl, so bindData must have set claimUrl first.
        RequestBody requestBody = RequestBody.create(MediaType.parse("text/plain"), "");
        // The subscription is stored in request so that onDetachedFromWindow can cancel it.
        request = ApiClient.getClient(true).create(MainApi.class).uploadFile(AppConfig.campusApiUrl + claimUrl, requestBody)
                .subscribe(new ApiSubscriber<Void>(true) {
                    @Override
                    public void onNext(Void responseBody) {
                        handleSuccess(responseBody);
                    }

                    @Override
                    public boolean onApiError(int errorCode, ErrorMessage errorMessage) {
                        loadingView.setVisibility(GONE);
                        dialogView.setVisibility(VISIBLE);
                        // Server errors (code 500 and above) show the default message and leave
                        // the dialog up until the user taps it. Other API errors show the server's
                        // errmsg, or the default message when errmsg is empty, and hide the dialog
                        // after 2000 ms.
                        if (errorCode >= 500) {
                            dialogView.showResult(false, context.getString(R.string.error_msg_default));
                        } else {
                            String msg = errorMessage.getErrmsg();
                            if (!TextUtils.isEmpty(msg)) {
                                dialogView.showResult(false, msg);
                            } else {
                                dialogView.showResult(false, context.getString(R.string.error_msg_default));
                            }
                            delayHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    dialogView.setVisibility(GONE);
                                }
                            }, 2000);
                        }
                        return true;
                    }

                    @Override
                    public boolean onOtherError(Throwable throwable) {
                        loadingView.setVisibility(GONE);
                        dialogView.setVisibility(VISIBLE);
                        // Any failure that is not an API error shows the network-error text, and
                        // the dialog hides itself after 2000 ms.
                        dialogView.showResult(false, context.getString(R.string.network_error));
                        delayHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                dialogView.setVisibility(GONE);
                            }
                        }, 2000);
                        return true;
                    }
                    // On success the spinner is hidden, claimed ends the gift-4 loop, and the
                    // image URL goes to getGiftListener, which must already be set.
                    public void handleSuccess(Void b){
                        loadingView.setVisibility(GONE);
                        claimed = true;
                        getGiftListener.onGetGift(imageUrl);
                    }
                });
    }

    private void openGift() {
        // The intro images are removed so they do not show under the opening animation. gift1 may
        // already have been removed by playGift1Animation's callback, so its removal is guarded by
        // its visibility.
        if (gift1Image.getVisibility() == VISIBLE) {
            layoutContainer.removeView(gift1Image);
        }
        layoutContainer.removeView(gift2Image);

        // Setting finished stops the gift-2 idle loop at its next check. The one-shot opening
        // frames then run, and the pieces fly out over 800 ms.
        finished = true;
        playGift3Animation();
        animateDans(800);
        titleLayout.setVisibility(GONE);
        getText.setVisibility(VISIBLE);
        detailLayout.setVisibility(VISIBLE);
        logoImage.setVisibility(VISIBLE);
        touchBlocked = true;
        getButton.setVisibility(GONE);
        canClickGift = false;
    }

    /**
     * Jumps to the opened state without any opening frames. The gift-4 loop starts right away, the
     * pieces appear through a 1 ms animation, the bottom banner is hidden, and a background spin
     * starts.
     */
    private void showGiftDirect() {
        gift4Image.setVisibility(VISIBLE);
        playGift4Animation();
        titleLayout.setVisibility(GONE);
        getText.setVisibility(VISIBLE);
        detailLayout.setVisibility(VISIBLE);
        logoImage.setVisibility(VISIBLE);
        touchBlocked = true;
        bottomBandarLayout.setVisibility(GONE);
        getButton.setVisibility(GONE);

        animateDans(1);
        spinBackground();
        canClickGift = false;
    }

    private void animateDans(int duration) {
        // Each piece moves from its origin to an offset expressed as a fraction of the screen
        // size. For example, on a 1080×1920 screen piece 1 ends at translationX 1080*13/60 = 234
        // and translationY -1920*7/24 = -560.
        animateView(dan1Image, 0, screenWidth * 13 / 60, 0, -screenHeight * 7 / 24, duration);
        animateView(dan2Image, 0, screenWidth * 9 / 24, 0, -screenHeight / 11, duration);
        animateView(dan3Image, 0, -screenWidth * 7 / 24, 0, -screenHeight / 13, duration);
        animateView(dan4Image, 0, screenWidth / 4, 0, screenHeight / 6, duration);
    }

    private void animateView(ImageView view, float startX, float endX, float startY, float endY, int duration) {
        view.setVisibility(VISIBLE);
        ObjectAnimator pose_0_0 = ObjectAnimator.ofFloat(view, "translationX", startX, endX);
        ObjectAnimator pose_0_1 = ObjectAnimator.ofFloat(view, "translationY", startY, endY);
        ObjectAnimator pose_0_2 = ObjectAnimator.ofFloat(view, "scaleX", 0f, 1f);
        ObjectAnimator pose_0_3 = ObjectAnimator.ofFloat(view, "scaleY", 0f, 1f);
        AnimatorSet animatorSet = new AnimatorSet();
        // Translation and a 0-to-1 scale run together. OvershootInterpolator makes each piece pass
        // its target briefly before settling on it.
        animatorSet.play(pose_0_0).with(pose_0_1).with(pose_0_2).with(pose_0_3);
        animatorSet.setDuration(duration);
        animatorSet.setInterpolator(new OvershootInterpolator());
        animatorSet.start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consuming every touch keeps taps on empty areas from reaching views behind this
        // full-screen overlay.
        return true;
    }

    /**
     * The 1.6x scale-up runs once over 1.5 s. The rotation repeats at 5 s per turn until the
     * screen is closed or the view is detached.
     */
    private void spinBackground() {
        ObjectAnimator rotation = ObjectAnimator.ofFloat(bgImage, "rotation", 0f, 360f);
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(bgImage, "scaleX", 0f, 1.6f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(bgImage, "scaleY", 0f, 1.6f);
        scaleX.setDuration(1500);
        scaleY.setDuration(1500);
        rotation.setDuration(5000);
        rotation.setInterpolator(new LinearInterpolator());
        rotation.setRepeatCount(ObjectAnimator.INFINITE);
        AnimatorSet animatorSet = new AnimatorSet();
        // The three animators start together. Because the rotation repeats forever, the set ends
        // only when it is cancelled.
        animatorSet.play(scaleX).with(scaleY).with(rotation);
        animatorSet.start();
        spinAnimator = animatorSet;
        bgImage.setVisibility(VISIBLE);
    }

    public void playGift1Animation() {
        gift1Image.setVisibility(VISIBLE);
        // The Runnable passed to playFrames makes gift 2 visible, posts the removal of gift 1 five
        // milliseconds later, and starts the gift-2 loop.
        FrameAnimator.playFrames(R.drawable.animation_gift, gift1Image, null, new Runnable() {
            @Override
            public void run() {
                gift2Image.setVisibility(VISIBLE);
                Handler hd = new Handler();
                hd.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        layoutContainer.removeView(gift1Image);
                    }
                }, 5);
                playGift2Animation();
            }
        });
    }

    public void playGift2Animation() {
        // Replays itself from its own Runnable until finished is set. The flag is checked once per
        // round, so a round already playing is not cut short.
        if (!finished) {
            FrameAnimator.playFrames(R.drawable.animation_gift_02, gift2Image, null, new Runnable() {
                @Override
                public void run() {
                    playGift2Animation();
                }
            });
        }
    }

    /**
     * One-shot opening frames. The Runnable starts the gift-4 loop and removes the gift-3 image
     * five milliseconds later.
     */
    public void playGift3Animation() {
        gift3Image.setVisibility(VISIBLE);
        FrameAnimator.playFrames(R.drawable.animation_gift_03, gift3Image, null, new Runnable() {
            @Override
            public void run() {
                gift4Image.setVisibility(VISIBLE);
                playGift4Animation();
                Handler hd = new Handler();
                hd.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        layoutContainer.removeView(gift3Image);
                    }
                }, 5);

            }
        });
    }

    public void playGift4Animation() {
        // Loops the same way as gift 2, but stops on claimed instead of finished.
        if (!claimed) {
            FrameAnimator.playFrames(R.drawable.animation_gift_04, gift4Image, null, new Runnable() {
                @Override
                public void run() {
                    playGift4Animation();
                }
            });
        }
    }

    public void bindData(JSONObject data) {
        try {
            // getString throws JSONException when a key is missing. A missing claim_url therefore
            // also skips image_url and the picture load, but the intro below still runs.
            claimUrl = data.getString("claim_url");
            imageUrl = data.getString("image_url");
            if (imageUrl != null) {
                Glide.with(context).load(imageUrl).into(new GlideDrawableImageViewTarget(pictureImage) {
                    @Override
                    public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> animation) {
                        super.onResourceReady(resource, animation);
                        imageLoading = false;
                        loadingView.setVisibility(GONE);
                        // A detail tap that arrived while the picture was loading is replayed
                        // here, 100 ms after the image is set, and the flag is cleared so it
                        // scrolls only once.
                        if (scrollPending) {
                            Handler hd = new Handler();
                            hd.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.smoothScrollTo(0, screenHeight);
                                }
                            }, 100);
                            scrollPending = false;
                        }
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Starts the intro: gift-1 frames leading into the gift-2 loop, the background spin and
        // the sound.
        playGift1Animation();
        spinBackground();
        playSound();
    }

    /**
     * An alternative entry to bindData. It does not set claimUrl or imageUrl, loads the picture
     * with a thumbnail at 10% size first, and goes straight to the opened state without the intro
     * or the sound.
     */
    public void loadPicture(String url) {
        if (url != null) {
            Glide.with(context).load(url).thumbnail(0.1f).into(new GlideDrawableImageViewTarget(pictureImage) {
                @Override
                public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> animation) {
                    super.onResourceReady(resource, animation);
                    imageLoading = false;
                    loadingView.setVisibility(GONE);
                    if (scrollPending) {
                        Handler hd = new Handler();
                        hd.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.smoothScrollTo(0, screenHeight);
                            }
                        }, 100);
                        scrollPending = false;
                    }
                }
            });
        }

        showGiftDirect();

    }

    /**
     * Drops every pending runnable on both handlers, including the two-second dialog-hide tasks
     * posted by requestGift's error paths.
     */
    public void cancelCallbacks() {
        if (callbackHandler != null) {
            callbackHandler.removeCallbacksAndMessages(null);
        }
        if (delayHandler != null) {
            delayHandler.removeCallbacksAndMessages(null);
        }
    }

    public interface GetGiftListener {
        void onGetGift(String imgUrl);
    }

    public void setOnGetGift(GetGiftListener listener) {
        this.getGiftListener = listener;
    }

    /**
     * The listener registered here receives onClosed only from the close icon. It must be set
     * before that icon can be tapped.
     */
    public void setOnOnlyClosed(OnCloseListener listener) {
        this.closeListener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // On reattach, the spin restarts only if one was created, the view is visible and the set
        // is not already running, so it is never started twice.
        if (spinAnimator != null && getVisibility() == VISIBLE && !spinAnimator.isStarted()) {
            spinAnimator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unsubscribing drops an in-flight claim, so its callbacks do not update this view after
        // it leaves the window. The background spin is cancelled as well.
        if (request != null) {
            request.unsubscribe();
        }
        if (spinAnimator != null) {
            spinAnimator.cancel();
        }

    }

    public interface OnCloseListener {
        void onClosed();
    }
}
