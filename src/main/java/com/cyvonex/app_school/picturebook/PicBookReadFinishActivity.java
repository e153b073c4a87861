/*
 * Shows the screen reached after a picture book is read. On creation it posts a read record with a
 * session id and duration to the server. On success it shows the title, requests an ending ad and
 * broadcasts the completion. Four exclusive views (loading, network error, server error and
 * content) are switched by the show methods, and tapping either error view retries. The share data
 * returned by the submit call feeds the share dialog, whose callbacks log analytics and report the
 * chosen platform to the server.
 */
package com.cyvonex.app_school.picturebook;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.cyvonex.app_school.R;
import com.cyvonex.app_school.achievement.model.CommitResult;
import com.cyvonex.app_school.analytics.ClickTracker;
import com.cyvonex.app_school.analytics.PageViewTracker;
import com.cyvonex.app_school.analytics.TriggerTracker;
import com.cyvonex.app_school.base.BaseActivity;
import com.cyvonex.app_school.bean.AdInfo;
import com.cyvonex.app_school.bean.ErrorMessage;
import com.cyvonex.app_school.bean.PicBookReadInfo;
import com.cyvonex.app_school.bean.SharePlatformInfo;
import com.cyvonex.app_school.net.ApiClient;
import com.cyvonex.app_school.api.PicBookApi;
import com.cyvonex.app_school.network.subscriber.ApiSubscriber;
import com.cyvonex.app_school.picturebookinfo.PicBookInfoActivity;
import com.cyvonex.app_school.share.ShareCallback;
import com.cyvonex.app_school.share.ShareTarget;
import com.cyvonex.app_school.share.ShareUtils;
import com.cyvonex.app_school.ad.NetworkUtils;
import com.cyvonex.app_school.ad.UuidUtils;
import com.cyvonex.app_school.view.BottomAdView;

/**
 * 绘本阅读完成</br>
 */
@Route(path = "/picbook/study/complete")
public class PicBookReadFinishActivity extends BaseActivity {

    /**
     * These are package-private so PicBookReadFinishActivity$$ARouter$$Autowired can assign them
     * from intent extras; each is null when its extra is missing.
     */
    String lessonId, duration, title;
    private View loadingView, netErrorView, serverErrorView;
    private View contentView;
    private View backButton;
    private BottomAdView adView;
    private Button finishButton, shareButton;
    /**
     * The session id sent with the read record.
     */
    private String uuid;
    /**
     * This stays null until the read record is accepted, and share() does nothing while it is
     * null.
     */
    private CommitResult.ShareBean shareBean;
    private TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pic_book_read_finish);
        // Reuses the reading session id from PicBookInfoActivity when one is set, otherwise a
        // fresh random id.
        uuid = (PicBookInfoActivity.currentSession != null) ? PicBookInfoActivity.currentSession : UuidUtils.randomUuid();
        initViews();
        // The loading view is shown before the request; loadReadInfo's callbacks replace it with
        // the content or an error view.
        showLoading();
        loadReadInfo();
    }

    /**
     * Only connectivity is checked here. Retry does not switch back to the loading view, so the
     * error view stays visible until a callback replaces it.
     */
    public void retry() {
        if (NetworkUtils.isNetworkAvailable(this)) {
            loadReadInfo();
        } else {
            // Tells the user there is a network error and to connect and try again; the current
            // view is left as it is.
            Toast.makeText(this,"网络错误，请连接后重试",Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Must run after setContentView, since every lookup searches that layout. The back and finish
     * buttons both close the screen, both error views retry, and the share button opens the share
     * dialog.
     */
    private void initViews() {
        adView = (BottomAdView) findViewById(R.id.iv_ad);
        loadingView = findViewById(R.id.loading_stub);
        netErrorView = findViewById(R.id.error_net_stub);
        serverErrorView = findViewById(R.id.error_server_stub);
        contentView = findViewById(R.id.layoutContent);
        finishButton = (Button) findViewById(R.id.btnFinish);
        shareButton = (Button) findViewById(R.id.btnShare);
        titleView = (TextView) findViewById(R.id.txtTitle);
        backButton = findViewById(R.id.imgBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PicBookReadFinishActivity.this.finish();
            }
        });
        netErrorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retry();
            }
        });
        serverErrorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retry();
            }
        });
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PicBookReadFinishActivity.this.finish();
            }
        });
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share();
            }
        });
    }

    /**
     * Each of the four show methods makes exactly one of the loading, network error, server error
     * and content views visible.
     */
    private void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
        netErrorView.setVisibility(View.GONE);
        serverErrorView.setVisibility(View.GONE);
        contentView.setVisibility(View.GONE);
    }

    private void showNetError() {
        loadingView.setVisibility(View.GONE);
        netErrorView.setVisibility(View.VISIBLE);
        serverErrorView.setVisibility(View.GONE);
        contentView.setVisibility(View.GONE);
    }

    private void showServerError() {
        loadingView.setVisibility(View.GONE);
        netErrorView.setVisibility(View.GONE);
        serverErrorView.setVisibility(View.VISIBLE);
        contentView.setVisibility(View.GONE);
    }

    private void showContent() {
        loadingView.setVisibility(View.GONE);
        netErrorView.setVisibility(View.GONE);
        serverErrorView.setVisibility(View.GONE);
        contentView.setVisibility(View.VISIBLE);
        // A missing title extra shows an empty heading rather than passing null to the text view.
        String titleString = title == null ? "" : title;
        this.titleView.setText(titleString);
    }

    /**
     * Builds the read record from the session id and duration, submits it for lessonId, and routes
     * the outcome to the view switches.
     */
    private void loadReadInfo() {
        final PicBookReadInfo readInfo = new PicBookReadInfo();
        readInfo.setUuid(uuid);
        // duration must be a decimal integer string such as "120". A null or non-numeric extra
        // like "12.5" shows the server error view instead.
        try {
            readInfo.setDuration(Integer.valueOf(duration));
        } catch (NumberFormatException e) {
            showServerError();
            return;
        }
        addSubscription(
                ApiClient.getClient(true)
                        .create(PicBookApi.class)
                        .submitReadRecord(lessonId, readInfo)
                        .subscribe(new ApiSubscriber<CommitResult.ShareBean>(true) {
                            @Override
                            public void onSuccess(CommitResult.ShareBean model) {
                                // Kept for share(), which needs the title, description, thumbnail
                                // and link from this reply.
                                shareBean = model;
                                showContent();
                                // The ad is requested only after a successful submit, so a failed
                                // submit never shows an ad.
                                loadAd();
                                // Announces the finished reading to receivers of this action, with
                                // bookId set to lessonId and type set to 0.
                                Intent intent = new Intent("com.cyvonex.app_school.learResultReciever");
                                intent.putExtra("bookId", lessonId);
                                intent.putExtra("type", 0);
                                sendBroadcast(intent);
                            }

                            @Override
                            public boolean onApiError(int code, ErrorMessage error) {
                                // Errors reported by the API show the server error view, while any
                                // other failure in onOtherError shows the network error view.
                                showServerError();
                                return false;
                            }

                            @Override
                            public boolean onOtherError(Throwable e) {
                                showNetError();
                                return true;
                            }
                        }));
    }

    /**
     * Ad failures are swallowed by both error callbacks, so a failed ad request leaves the screen
     * unchanged.
     */
    private void loadAd() {
        addSubscription(
                ApiClient.getClient(true)
                        .create(PicBookApi.class)
                        .getLessonEndingAd()
                        .subscribe(new ApiSubscriber<AdInfo>(true) {
                            @Override
                            public void onSuccess(AdInfo model) {
                                showAd(model);
                            }

                            @Override
                            public boolean onApiError(int code, ErrorMessage error) {
                                return true;
                            }

                            @Override
                            public boolean onOtherError(Throwable e) {
                                return true;
                            }
                        })
        );
    }

    private void showAd(AdInfo model) {
        // A missing reply or image URL hides the ad view. Otherwise an impression event is tracked
        // and the view loads the image with its link.
        if (model == null || model.getImage_url() == null) {
            adView.setVisibility(View.GONE);
        } else {
            TriggerTracker.track(new TriggerTracker.TriggerEvent("school_app_kehouguanggao_popup"));
            adView.loadAd(model.getImage_url(), model.getLink_url());
        }
    }

    private void share() {
        // Before the submit succeeds this is a no-op, so tapping share on a screen without content
        // does nothing.
        if (shareBean != null) {
            ShareUtils.create(this)
                    .showShareDialog(
                            this,
                            shareBean.getTitle(),
                            shareBean.getDescription(),
                            shareBean.getThumbnail(),
                            shareBean.getLink(),
                            new ShareCallback() {
                                @Override
                                public void onShareStart(final ShareTarget platform) {
                                    // Each of the four listed platforms gets its own sns code and
                                    // event. Any other platform returns early, with no tracking
                                    // and no server report. The event named with _success is
                                    // tracked here when sharing starts, not in onShareSuccess.
                                    String sns = null;
                                    String event = null;
                                    switch (platform) {
                                        case WECHAT:
                                            sns = "1";
                                            event = "school_app_taskshare_weixin_success";
                                            break;
                                        case WECHAT_TIMELINE:
                                            sns = "0";
                                            event = "school_app_taskshare_pengyouquan_success";
                                            break;
                                        case QQ:
                                            sns = "3";
                                            event = "school_app_taskshare_qq_success";
                                            break;
                                        case QQ_ZONE:
                                            sns = "2";
                                            event = "school_app_taskshare_qzone_success";
                                            break;
                                        default:
                                            return;
                                    }
                                    if (event != null) {
                                        TriggerTracker.track(new TriggerTracker.TriggerEvent(event));
                                    }
                                    SharePlatformInfo info = new SharePlatformInfo();
                                    info.setSns(sns);
                                    // Reports the chosen platform for lessonId to the server. The
                                    // reply and both error callbacks are ignored, so the share
                                    // dialog is unaffected by this request.
                                    rx.Subscription subscription = ApiClient.getClient(true)
                                            .create(PicBookApi.class)
                                            .shareLesson(lessonId, info)
                                            .subscribe(new ApiSubscriber<Void>(true) {

                                                @Override
                                                public void onSuccess(Void model) {
                                                }

                                                @Override
                                                public boolean onApiError(int code, ErrorMessage error) {
                                                    return true;
                                                }

                                                @Override
                                                public boolean onOtherError(Throwable e) {
                                                    return true;
                                                }
                                            });
                                    addSubscription(subscription);
                                }

                                @Override
                                public void onShareSuccess(ShareTarget platform) {

                                }

                                @Override
                                public void onShareError(final ShareTarget platform, int code, String msg) {
                                    String event = null;
                                    switch (platform) {
                                        case WECHAT:
                                            event = "school_app_taskshare_weixin_failure";
                                            break;
                                        case WECHAT_TIMELINE:
                                            event = "school_app_taskshare_pengyouquan_failure";
                                            break;
                                        case QQ:
                                            event = "school_app_taskshare_qq_failure";
                                            break;
                                        case QQ_ZONE:
                                            event = "school_app_taskshare_qzone_failure";
                                            break;
                                        default:
                                            return;
                                    }
                                    if (event != null) {
                                        TriggerTracker.track(new TriggerTracker.TriggerEvent(event));
                                    }
                                }

                                @Override
                                public void onShareCancel(final ShareTarget platform) {
                                    // A cancel records a click event for the platform; platforms
                                    // outside the four listed are not tracked.
                                    switch (platform) {
                                        case WECHAT:
                                            ClickTracker.track(new ClickTracker.ClickEvent("school_app_taskcomplete_share_weixin"));
                                            break;
                                        case WECHAT_TIMELINE:
                                            ClickTracker.track(new ClickTracker.ClickEvent("school_app_taskcomplete_share_pengyouquan"));
                                            break;
                                        case QQ:
                                            ClickTracker.track(new ClickTracker.ClickEvent("school_app_taskcomplete_share_qq"));
                                            break;
                                        case QQ_ZONE:
                                            ClickTracker.track(new ClickTracker.ClickEvent("school_app_taskcomplete_share_qzone"));
                                            break;
                                        default:
                                            return;
                                    }
                                }
                            }
                    );
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The entry here pairs with the exit in onPause, so each visible period of the screen is
        // counted once.
        PageViewTracker.trackEnter("picbook_read_finish_view");
    }

    @Override
    protected void onPause() {
        super.onPause();
        PageViewTracker.trackExit("picbook_read_finish_view");
    }

}
