/*
 * Settings screen reached at the route "/app/settings". onCreate inflates the layout and initViews
 * shows the stored playback speed and network quality labels and the installed version, wires the
 * row clicks, and starts the upgrade request. A successful upgrade response is stored in upgrade
 * and hasNewVersion and toggles the red dot; tapping the version row reads those two fields to
 * show the upgrade dialog, an up-to-date toast or an error toast. The remaining rows open the
 * speed and quality selection views, and the logout row opens a confirmation dialog that goes to
 * the login route.
 */
package com.cyvonex.app_school.framework.mycenter;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.cyvonex.android.router.RouterManager;
import com.cyvonex.app_school.R;
import com.cyvonex.app_school.analytics.ClickTracker;
import com.cyvonex.app_school.analytics.TriggerTracker;
import com.cyvonex.app_school.base.ActivityStack;
import com.cyvonex.app_school.base.BaseActivity;
import com.cyvonex.app_school.bean.ErrorMessage;
import com.cyvonex.app_school.bean.Upgrade;
import com.cyvonex.app_school.config.PlaybackConfig;
import com.cyvonex.app_school.cookies.LoginManager;
import com.cyvonex.app_school.net.ApiClient;
import com.cyvonex.app_school.api.MainApi;
import com.cyvonex.app_school.network.subscriber.ApiSubscriber;
import com.cyvonex.app_school.preferences.AppPreferences;
import com.cyvonex.app_school.ad.DeviceInfo;
import com.cyvonex.app_school.ad.StringUtils;
import com.cyvonex.app_school.ad.ToastUtil;
import com.cyvonex.app_school.dialog.DialogHelper;
import com.cyvonex.app_school.util.prefs.SpHelper;
import com.cyvonex.app_school.view.SelectCartoonSpeedView;
import com.cyvonex.app_school.view.SelectNetQualityView;

@Route(path = "/app/settings")
public class SetttingActivity extends BaseActivity implements View.OnClickListener {

    private TextView backImage;//返回
    private RelativeLayout logoutView;//退出
    private SelectCartoonSpeedView speedSelectView;//选择卡通播放速度的布局
    private SelectNetQualityView netQualitySelectView;//选择网络质量布局

    private RelativeLayout speedLayout;//卡通播放速度选择
    private RelativeLayout netLayout;//网络质量选择
    private RelativeLayout versionLayout;//版本更新
    private TextView speedText;//显示卡通播放速度
    private TextView netQualityText;//显示网络质量
    private TextView versionText;//显示当前版本号
    /**
     * Shown when the server reports a newer version than the installed one.
     */
    private View redDot;

    /**
     * Together with upgrade, only set by handleUpgrade; both keep their defaults if the request
     * fails.
     */
    private boolean hasNewVersion;//是否有新版本
    private Upgrade upgrade;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settting);
        initViews();
    }

    private void initViews() {
        backImage = (TextView) findViewById(R.id.mBackImg);
        backImage.setOnClickListener(this);

        logoutView = (RelativeLayout) findViewById(R.id.mLogoutView);
        logoutView.setOnClickListener(this);

        speedLayout = (RelativeLayout) findViewById(R.id.rl_speed);
        // The speed row is only offered on API level 16 and up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            speedLayout.setVisibility(View.VISIBLE);
        } else {
            speedLayout.setVisibility(View.GONE);
        }
        netLayout = (RelativeLayout) findViewById(R.id.rl_net);
        versionLayout = (RelativeLayout) findViewById(R.id.rl_version);

        speedLayout.setOnClickListener(this);
        netLayout.setOnClickListener(this);
        versionLayout.setOnClickListener(this);

        speedText = (TextView) findViewById(R.id.tv_speed);
        int speed = SpHelper.getInt(AppPreferences.getInstance(this).audioSpeed);
        // The stored index is taken modulo the label count so it stays inside the array; with
        // three labels, a stored 4 would show entry 1.
        speedText.setText(PlaybackConfig.speedLabels[speed % PlaybackConfig.speedLabels.length]);

        netQualityText = (TextView) findViewById(R.id.tv_net_quality);
        int quality = SpHelper.getInt(AppPreferences.getInstance(this).netQuality);
        netQualityText.setText(PlaybackConfig.qualityLabels[quality % PlaybackConfig.qualityLabels.length]);

        speedSelectView = (SelectCartoonSpeedView) findViewById(R.id.select_speed_layout);
        // The callbacks only update the label text on this screen.
        speedSelectView.setOnSelectedSpeed(new SelectCartoonSpeedView.SpeedListener() {
            @Override
            public void onSpeedSelected(String speedStr) {
                speedText.setText(speedStr);
            }
        });

        netQualitySelectView = (SelectNetQualityView) findViewById(R.id.select_net_layout);
        netQualitySelectView.setOnSelectedSpeed(new SelectNetQualityView.NetQualityListener() {
            @Override
            public void onQualitySelected(String qualityStr) {
                netQualityText.setText(qualityStr);
            }
        });

        // 展示当前的版本号
        versionText = (TextView) findViewById(R.id.mVersionTxt);
        versionText.setText("V" + DeviceInfo.getInstance(this).getVersionName());
        redDot = findViewById(R.id.red_top);
        // Started from onCreate, so the version row can be tapped before the response arrives;
        // onVersionClick covers that case.
        requestUpgradeInfo();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mBackImg:
                finish();
                break;
            case R.id.mLogoutView:
                showLogoutDialog();
                break;
            case R.id.rl_speed:
                // Both selection views are opened by making them visible; their own listeners
                // update the labels.
                speedSelectView.setVisibility(View.VISIBLE);
                break;
            case R.id.rl_net:
                netQualitySelectView.setVisibility(View.VISIBLE);
                break;
            case R.id.rl_version:
                onVersionClick();
                break;
        }
    }

    private void onVersionClick() {
        // upgrade is still null until the request succeeds, so a tap before then, or after a
        // failed request, shows the error toast.
        if (upgrade != null) {
            if (hasNewVersion) {
                showUpgradeDialog(upgrade);
            } else {
                // Shown when the installed version is not older than the server's.
                ToastUtil.show(this, "当前为最新版本");
            }
        } else {
            ToastUtil.show(this, getString(R.string.edit_info_error));
        }
    }

    private void showLogoutDialog() {
        DialogInterface.OnClickListener logoutClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The positive button calls setEnabled(true) on LoginManager before routing to the
                // login screen.
                LoginManager.getInstance(SetttingActivity.this).setEnabled(true);
                RouterManager.getInstance().buildPostcard("/user/login").navigation();
            }
        };
        DialogInterface.OnClickListener dismissClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };
        // The cancel button comes first with its dismiss listener, followed by the confirm button
        // with the logout listener.
        DialogHelper.showTwoButtonDialog(this, getString(R.string.logout_dialog_title), getString(R.string.cancel_button_text), dismissClick, getString(R.string.ok), logoutClick, null);
    }

    private void requestUpgradeInfo() {
        // Uses ApiSubscriber(false), and both error callbacks return false without changing the
        // screen, so a failure leaves upgrade null.
        addSubscription(ApiClient.getClient(false).create(MainApi.class)
                .getUpgradeInfo("YOUR_APP_KEY")
                .subscribe(new ApiSubscriber<Upgrade>(false) {
                    @Override
                    public void onSuccess(Upgrade upgrade) {
                        handleUpgrade(upgrade);
                    }

                    @Override
                    public boolean onApiError(int code, ErrorMessage errorMsg) {
                        return false;
                    }

                    @Override
                    public boolean onOtherError(Throwable e) {
                        return false;
                    }

                    public void handleUpgrade(Upgrade upgrade) {
                        SetttingActivity.this.upgrade = upgrade;
                        // 检测版本号
                        String versionName = DeviceInfo.getInstance(SetttingActivity.this).getVersionName();
                        // Counts as a new version only when compareVersion returns exactly -1 for
                        // the installed version against the server's.
                        if (StringUtils.compareVersion(versionName, upgrade.getVersionStr()) == -1) {
                            // 有新版本
                            hasNewVersion = true;
                            redDot.setVisibility(View.VISIBLE);
                        } else {
                            redDot.setVisibility(View.GONE);
                            hasNewVersion = false;
                        }
                    }
                })
        );
    }

    private void showUpgradeDialog(final Upgrade upgrade) {
        // A trigger event is recorded each time the dialog is shown.
        TriggerTracker.track(new TriggerTracker.TriggerEvent("school_app_shengjitishi_finish"));
        DialogInterface.OnClickListener leftClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // For a forced update, the left button exits the app instead of closing the
                // dialog.
                if (upgrade.isForceUpdate()) {
                    exitApp();
                } else {
                    ClickTracker.track(new ClickTracker.ClickEvent("school_app_zanbushengji_click"));
                    dialog.dismiss();
                }
            }
        };
        DialogInterface.OnClickListener rightClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ClickTracker.track(new ClickTracker.ClickEvent("school_app_lijishengji_click"));
                try {
                    String downloadUrl = upgrade.getDownloadUrl();
                    Uri uri = Uri.parse(downloadUrl.startsWith("http://") || downloadUrl.startsWith("https://") ? downloadUrl : "http://" + downloadUrl);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                } catch (Exception e) {
                    ToastUtil.show(SetttingActivity.this, getString(R.string.network_error));
                }
                // For a forced update the dialog is not dismissed here, so it stays in place after
                // the download link is opened.
                if (!upgrade.isForceUpdate()) {
                    dialog.dismiss();
                }
            }
        };
        // The left button's text follows the force flag: exit for a forced update, cancel
        // otherwise.
        DialogHelper.showCustomDialog(this, upgrade.getTitle(), upgrade.getDetail(), upgrade.isForceUpdate() ? getString(R.string.exit_app) : getString(R.string.cancel_upgrade), leftClick, getString(R.string.upgrade), rightClick, null);
    }

    /**
     * The annotation marks this helper for API 16, where finishAffinity exists; exitApp only calls
     * it on that level or above.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void exitAffinity() {
        finishAffinity();
    }

    private void exitApp() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            exitAffinity();
        } else {
            // Below API 16 the app closes this activity and then calls ActivityStack.finishAll.
            finish();
            ActivityStack.finishAll();
        }
    }
}
