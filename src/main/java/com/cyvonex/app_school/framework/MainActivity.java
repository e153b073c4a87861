/*
 * Hosts the app's four-tab home screen: a view pager shows the mission, cartoon, world and song
 * pages, a bottom tab bar marks the chosen one, and a header shows the student's name, grade and
 * avatar. onCreate binds views, builds the pages before the adapter and tabs that read them, loads
 * the first page and registers a user-info callback. onResume starts page tracking and reloads the
 * current page on every resume after the first, and onPause stops the tracking. A guide overlay is
 * built from mission cards and hidden on tap, on pause, or by a delayed runnable.
 */
package com.cyvonex.app_school.framework;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cyvonex.app_school.R;
import com.cyvonex.app_school.analytics.track.PageTracker;
import com.cyvonex.app_school.analytics.track.TrackUtil;
import com.cyvonex.app_school.analytics.track.TrackUtilAlt;
import com.cyvonex.app_school.base.AppSession;
import com.cyvonex.app_school.base.BaseActivity;
import com.cyvonex.app_school.base.BaseApplication;
import com.cyvonex.app_school.base.BasePage;
import com.cyvonex.app_school.bean.Mission;
import com.cyvonex.app_school.bean.Upgrade;
import com.cyvonex.app_school.config.AppConfig;
import com.cyvonex.app_school.constant.AvatarConfig;
import com.cyvonex.app_school.page.CartoonPage;
import com.cyvonex.app_school.page.MissionPage;
import com.cyvonex.app_school.page.SongPage;
import com.cyvonex.app_school.page.WorldPage;
import com.cyvonex.app_school.user.UserInfoManager;
import com.cyvonex.app_school.user.request.LoginRequest;
import com.cyvonex.app_school.util.AppUtils;
import com.cyvonex.app_school.util.storage.PrefUtil;
import com.cyvonex.app_school.util.ui.ConfirmDialog;
import com.cyvonex.app_school.util.ui.DimenUtil;
import com.cyvonex.app_school.util.ui.RoundedCornersTransform;
import com.cyvonex.app_school.view.LoadingView;
import com.cyvonex.app_school.view.NetErrorView;
import com.cyvonex.app_school.view.NoScrollViewPager;
import com.cyvonex.app_school.view.ServerErrorView;
import com.cyvonex.common.callback.ResultCallback;
import com.cyvonex.common.log.AppLogger;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity implements View.OnClickListener {

    static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Tab indices; they double as positions in pages, in the tab bar's children and in the TAB_
     * arrays, so the order in initPages must match them.
     */
    private static final int TAB_MISSION = 0;
    private static final int TAB_CARTOON = 1;
    private static final int TAB_WORLD = 2;
    private static final int TAB_SONG = 3;
    //底部的4个TAB
    private static final int[] TAB_LAYOUTS = {R.layout.item_tablayout_mission, R.layout.item_tablayout_cartoon,
            R.layout.item_tablayout_world, R.layout.item_tablayout_song};
    /**
     * Icon arrays indexed by tab position; updateTabSelected2 uses the select icon for the chosen
     * tab and the normal icon for the rest.
     */
    private static final int[] TAB_ICONS_NORMAL = {R.drawable.tabicon_mission_normal, R.drawable.tabicon_cartoon_normal,
            R.drawable.tabicon_world_normal, R.drawable.tabicon_song_normal};
    private static final int[] TAB_ICONS_SELECT = {R.drawable.tabicon_mission_select, R.drawable.tabicon_cartoon_select,
            R.drawable.tabicon_world_select, R.drawable.tabicon_song_select};
    private LoadingView mLoadingView;
    private NetErrorView mNetErrorView;
    private ServerErrorView mServerErrorView;

    private ImageView mBabyAvatar;
    private TextView mBabyName;
    private TextView mBabyGrade;
    private RelativeLayout mBabyInfoLayout;
    private LinearLayout mRankLayout, mTabLayout;
    LinearLayout mCornerLayout;
    NoScrollViewPager container;
    private PagePagerAdapter pagerAdapter;
    ArrayList<BasePage> pages;
    LinearLayout mGuideLayout, mGuideTextLayout;
    private HorizontalScrollView mHorizontalScrollView;
    private TextView mPagePosition, mTotalPage;

    private UserInfoManager mUserManager;
    private ResultCallback callback;
    /**
     * True until the first onResume finishes, so the page already loaded in onCreate is not loaded
     * again at once; loadUserInfo sets it back to true when no token exists.
     */
    private boolean firstResume = true;

    /**
     * Index of the page on screen, read by tracking, error retries, refreshCurrentPage and
     * showMissionCards.
     */
    int currentPage = 0;
    /**
     * Set when the user info fetch starts and never cleared here, so each activity instance
     * fetches at most once.
     */
    boolean isUserInfoLoaded = false;

    Handler mHandler = new Handler();
    /**
     * Hides the guide when it runs; resetHideTimer schedules it, and onPause and onDestroy cancel
     * it.
     */
    private Runnable hideGuideRunnable = new GuideHideTask(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppSession.init();
        setContentView(R.layout.activity_main);

        // Views must be bound before initComponents attaches listeners to them.
        findViews();

        initComponents();

        // The first page is loaded here because the first onResume skips refreshCurrentPage.
        pages.get(0).loadData();

        registerCallback();
    }


    /**
     * 绑定控件
     */
    private void findViews() {
        mLoadingView = (LoadingView) findViewById(R.id.mLoadingView);
        mNetErrorView = (NetErrorView) findViewById(R.id.mNetErrorView);
        mServerErrorView = (ServerErrorView) findViewById(R.id.mServerErrorView);

        mBabyAvatar = (ImageView) findViewById(R.id.mBabyAvatar);
        mBabyName = (TextView) findViewById(R.id.mBabyName);
        mBabyGrade = (TextView) findViewById(R.id.mBabyGrade);
        mBabyInfoLayout = (RelativeLayout) findViewById(R.id.mBabyInfoLayout);
        mRankLayout = (LinearLayout) findViewById(R.id.mRankLayout);
        mCornerLayout = (LinearLayout) findViewById(R.id.mCornerLayout);
        mTabLayout = (LinearLayout) findViewById(R.id.mTabLayout);
        container = (NoScrollViewPager) findViewById(R.id.container);
        mPagePosition = (TextView) findViewById(R.id.mPagePosition);
        mTotalPage = (TextView) findViewById(R.id.mTotalPage);
        mGuideLayout = (LinearLayout) findViewById(R.id.mGuideLayout);
        mGuideTextLayout = (LinearLayout) findViewById(R.id.mGuideTextLayout);
        mHorizontalScrollView = (HorizontalScrollView) findViewById(R.id.mScrollView);
    }


    private void initComponents() {

        mUserManager = UserInfoManager.getInstance(this);


        mBabyInfoLayout.setOnClickListener(this);
        mRankLayout.setOnClickListener(this);
        mNetErrorView.setmOnClickListener(this);
        mServerErrorView.setmOnClickListener(this);
        mGuideLayout.setOnClickListener(this);

        // The guide starts hidden; only showMissionCards makes it visible.
        hideGuide();
        // Pages must exist before initViewPager, whose adapter reads them by position.
        initPages();
        initViewPager();
        initTabs();

        requestLogin();


    }

    private void requestLogin() {
        LoginCallback loginCallback = new LoginCallback(this);
        // The request is sent only when the session reports no login; the callback object is built
        // either way.
        if (!AppSession.isLoggedIn()) {
            new LoginRequest(loginCallback).send();
        }
    }


    /**
     * 显示更新对话框
     */
    private void showUpgradeDialog(Upgrade upgrade) {
        // The event is tracked before the dialog appears; both dialog listeners receive the same
        // upgrade.
        TrackUtil.track(new TrackUtil.TrackEvent("school_app_shengjitishi_finish"));

        UpgradeConfirmListener onConfirmListener = new UpgradeConfirmListener(this, upgrade);
        UpgradeCancelListener onCancelListener = new UpgradeCancelListener(this, upgrade);

        ConfirmDialog.show(this, upgrade.getTitle(), upgrade.getDetail(), getString(R.string.promptly_upgrade), onConfirmListener, getString(R.string.not_upgrade), onCancelListener, null);
    }

    /**
     * 设置ViewPager
     */
    private void initPages() {
        pages = new ArrayList<>();
        pages.clear();
        pages.add(new MissionPage(this));
        pages.add(new CartoonPage(this));
        pages.add(new WorldPage(this));
        pages.add(new SongPage(this));
    }

    /**
     * 设置底部的Tab Layout
     */
    private void initTabs() {
        // Inflating with the tab bar as parent but without attaching gives each tab the bar's
        // layout params; addView then attaches it.
        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View tab;
        // Clearing first keeps repeated calls from adding a second set of tabs.
        mTabLayout.removeAllViews();
        for (int i = 0; i < 4; i++) {
            tab = inflater.inflate(TAB_LAYOUTS[i], mTabLayout, false);
            // Each listener carries its tab index, 0 to 3.
            tab.setOnClickListener(new TabClickListener(this, i));
            mTabLayout.addView(tab);
        }
        updateTabSelected2(TAB_MISSION);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Tracking starts under the current page's name; onPause stops the same name.
        PageTracker.start(getPageName(currentPage));

        loadUserInfo();

        refreshBabyInfo();

        // Example: the first resume after onCreate sees firstResume true and skips the reload,
        // while later resumes reload the current page. With an empty token, loadUserInfo has just
        // reset the flag to true, so that resume also skips it.
        if (!firstResume) {
            refreshCurrentPage();
        }
        firstResume = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        PageTracker.stop(getPageName(currentPage));
        //新手导航
        mHandler.removeCallbacks(hideGuideRunnable);
        // The guide is hidden only when its scroll view is showing.
        if (mHorizontalScrollView.isShown()) {
            hideGuide();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppSession.release();
        unregisterCallback();
        // Cancels a pending hide so it cannot run after the activity is destroyed.
        mHandler.removeCallbacks(hideGuideRunnable);
    }

    /**
     * 设置ViewPager的Adapter
     */
    private void initViewPager() {
        pagerAdapter = new PagePagerAdapter();
        // With four pages, a limit of 4 keeps every page view attached instead of releasing pages
        // that are off screen.
        container.setOffscreenPageLimit(4);
        container.setAdapter(pagerAdapter);
        container.a(new PageChangeListener(this));
    }

    /**
     * 获得页面的标示
     */
    private String getPageName(int position) {
        // Any position outside 0 to 3 returns null.
        String pageName = null;
        switch (position) {
            case TAB_MISSION:
                pageName = "task_view";
                break;
            case TAB_CARTOON:
                pageName = "ppt_view";
                break;
            case TAB_WORLD:
                pageName = "vft_view";
                break;
            case TAB_SONG:
                pageName = "song_view";
                break;
            default:
                break;
        }
        return pageName;
    }

    /**
     * 设置TabLayout选中状态
     */
    private void updateTabSelected2(int position) {
        AppLogger.debug(TAG, "updateTabSelected()");
        for (int i = 0; i < 4; i++) {
            LinearLayout v = (LinearLayout) mTabLayout.getChildAt(i);
            // The null check skips missing children when fewer than four tabs were added.
            if (v != null) {
                final ImageView logo = (ImageView) v.findViewById(R.id.mTabImg);
                final TextView txt = (TextView) v.findViewById(R.id.mTabTxt);
                if (i == position) {
                    // The chosen tab gets 12sp text, the selected state and its select icon; the
                    // others get 11sp text and their normal icons.
                    txt.setTextSize(12);
                    txt.setSelected(true);
                    logo.setImageResource(TAB_ICONS_SELECT[i]);
                } else {
                    txt.setTextSize(11);
                    txt.setSelected(false);
                    logo.setImageResource(TAB_ICONS_NORMAL[i]);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mBabyInfoLayout:
                TrackUtilAlt.track(new TrackUtilAlt.TrackEventAlt("school_app_genghuantouxiang_click"));
                startActivity(new Intent(this, MeActivity.class));
                break;
            case R.id.mRankLayout:
                startActivity(new Intent(this, ClassRankActivity.class));
                break;
            // Both error views retry by reloading the page currently shown.
            case R.id.mNetErrorView:
                pages.get(currentPage).loadData();
                break;
            case R.id.mServerErrorView:
                pages.get(currentPage).loadData();
                break;
            case R.id.mGuideLayout:
                hideGuide();
                break;
            default:
                break;
        }
    }

    /**
     * 加载用户信息
     */
    public void loadUserInfo() {

        // An empty or null token clears stored user data; otherwise the fetch runs only on the
        // first call.
        String token = UserInfoManager.getInstance(this).getToken();
        if (TextUtils.isEmpty(token)) {
            UserInfoManager.getInstance(this).clear();
            firstResume = true;
        } else {
            if (!isUserInfoLoaded) {
                isUserInfoLoaded = true;
                UserInfoManager.getInstance(this).fetchUserInfo(token);
            }
        }
    }

    /**
     * 注册用户信息回调
     */
    private void registerCallback() {
        // The callback is created lazily and kept, so unregisterCallback can remove the same
        // instance.
        if (callback == null) {
            callback = createCallback();
        }
        UserInfoManager.getInstance(this).addCallback(callback);
    }

    private void unregisterCallback() {
        // Only a callback that was actually created is removed.
        if (callback != null) {
            UserInfoManager.getInstance(this).removeCallback(callback);
        }
    }

    /**
     * 用户信息回调
     */
    private ResultCallback createCallback() {
        return new UserInfoListener(this);
    }


    /**
     * 刷新学生信息
     */
    final void refreshBabyInfo() {

        mBabyName.setText(mUserManager.getName());
        mBabyGrade.setText(mUserManager.getGrade());

        String avatarUrl = mUserManager.getAvatar();
        // Each key that does not match sets icon 0, and a match sets its own icon and stops.
        // Example: an avatar equal to key 2 sets icon 0 twice, then icon 2. No match ends on icon
        // 0, and an empty key array sets nothing.
        for (int i = 0; i < AvatarConfig.AVATAR_KEYS.length; i++) {
            if (TextUtils.equals(avatarUrl, AvatarConfig.AVATAR_KEYS[i])) {
                mBabyAvatar.setImageResource(AvatarConfig.AVATAR_ICONS[i]);
                break;
            } else {
                mBabyAvatar.setImageResource(AvatarConfig.AVATAR_ICONS[0]);
            }
        }
    }

    /**
     * 设置页面位置
     */
    public void setPageIndicator(int current, int count) {
        // Example: (3, 10) shows "3/" in one view and "10" in the other.
        mPagePosition.setText(current + "/");
        mTotalPage.setText(String.valueOf(count));
    }

    /**
     * 显示内容
     */
    public void showContent() {
        // Each of the four show methods leaves at most one of the loading, network-error and
        // server-error views visible.
        mLoadingView.setVisibility(View.GONE);
        mServerErrorView.setVisibility(View.GONE);
        mNetErrorView.setVisibility(View.GONE);
    }

    /**
     * 显示Loading
     */
    public void showLoading() {
        mLoadingView.setVisibility(View.VISIBLE);
        mServerErrorView.setVisibility(View.GONE);
        mNetErrorView.setVisibility(View.GONE);
    }

    /**
     * 显示网络异常
     */
    public void showNetError() {
        mLoadingView.setVisibility(View.GONE);
        mServerErrorView.setVisibility(View.GONE);
        mNetErrorView.setVisibility(View.VISIBLE);
    }

    /**
     * 显示服务器异常
     */
    public void showServerError() {
        mLoadingView.setVisibility(View.GONE);
        mServerErrorView.setVisibility(View.VISIBLE);
        mNetErrorView.setVisibility(View.GONE);
    }

    public void refreshCurrentPage() {
        pages.get(currentPage).loadData();
    }

    /**
     * 重置计时器
     */
    public void resetHideTimer() {
        mHandler.removeCallbacks(hideGuideRunnable);
        // Removing the runnable first keeps at most one hide pending.
        mHandler.postDelayed(hideGuideRunnable, 600000); //10min
    }

    /**
     * 展示任务指引
     */
    public void showMissionCards(Mission mission) {

        // The guide is built only on the mission tab, and only for a mission that has a card list.
        if (currentPage == TAB_MISSION && mission != null && mission.getCards() != null) {


            final ArrayList<Mission.CardsBean> cards = mission.getCards();

            mGuideLayout.removeAllViews();

            LinearLayout.LayoutParams lparamTxt = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            // Centres a 342dp-wide area. Example: a 1080px screen at 3x density gives 342dp =
            // 1026px, so the margin is 27px and the top margin is 27 + 321 = 348px. All cards
            // share these params.
            final int margin = (AppUtils.getScreenWidth(this) - DimenUtil.dpToPx(this, 342)) / 2;
            lparamTxt.leftMargin = 0;
            lparamTxt.topMargin = margin + DimenUtil.dpToPx(this, 107f);

            final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);


            for (int i = 0; i < cards.size(); i++) {

                Mission.CardsBean card = cards.get(i);

                View guideMissionLayout = inflater.inflate(R.layout.item_mission_pager, mGuideLayout, false);

                List<ImageView> startlist = new ArrayList<>();

                ImageView mFirstStar = (ImageView) guideMissionLayout.findViewById(R.id.mFirstStar);
                ImageView mSecondStar = (ImageView) guideMissionLayout.findViewById(R.id.mSecondStar);
                ImageView mThirdStar = (ImageView) guideMissionLayout.findViewById(R.id.mThirdStar);
                startlist.add(mFirstStar);
                startlist.add(mSecondStar);
                startlist.add(mThirdStar);


                ImageView imageMission = (ImageView) guideMissionLayout.findViewById(R.id.image_mission);
                TextView mTitle = (TextView) guideMissionLayout.findViewById(R.id.title);
                TextView mSuccessChallengeCount = (TextView) guideMissionLayout.findViewById(R.id.successChallengeCount);

                View mHeadDivider = guideMissionLayout.findViewById(R.id.mHeadDivider);
                View mFootDivider = guideMissionLayout.findViewById(R.id.mFootDivider);


                if (i == 0) {

                    // Only card 0 gets its stars: with getStars() of 2, stars 0 and 1 are filled
                    // and star 2 is gray.
                    for (int m = 0; m < 3; m++) {
                        if (m < card.getStars()) {
                            ((ImageView) startlist.get(m)).setImageResource(R.drawable.icon_star);
                        } else {
                            ((ImageView) startlist.get(m)).setImageResource(R.drawable.icon_star_gray);
                        }
                    }


                    // i % 10 keeps the placeholder index between 0 and 9, so card 12 would use
                    // placeholder 2.
                    Glide.with(BaseApplication.getInstance()).a(card.getCover_url())
                            .a(BasePage.PLACEHOLDERS[i % 10])
                            .b(BasePage.PLACEHOLDERS[i % 10]).c()
                            .a(new com.bumptech.glide.load.resource.bitmap.d[]{new com.bumptech.glide.load.resource.bitmap.e(MainActivity.this), new RoundedCornersTransform(MainActivity.this, 10)}).a(imageMission);
                    mTitle.setText(card.getName());

                    //设置完成人数
                    int clearance = card.getClearances();
                    // Zero clearances shows the quick-challenge text; otherwise, for example, 5
                    // shows challenge_success, then " 5", then the people string.
                    if (clearance == 0) {
                        mSuccessChallengeCount.setText(getString(R.string.quick_challenge));
                    } else {
                        mSuccessChallengeCount.setText(getString(R.string.challenge_success) + " " + clearance + getString(R.string.people));
                    }
                }

                // Every card, the first one included, gets its cover, title and clearance text
                // here.
                Glide.with(this).a(card.getCover_url())
                        .a(BasePage.PLACEHOLDERS[i % 10])
                        .b(BasePage.PLACEHOLDERS[i % 10]).c()
                        .a(new com.bumptech.glide.load.resource.bitmap.d[]{new com.bumptech.glide.load.resource.bitmap.e(MainActivity.this), new RoundedCornersTransform(MainActivity.this, 10)}).a(imageMission);
                mTitle.setText(card.getName());

                //设置完成人数
                int clearance = card.getClearances();
                if (clearance == 0) {
                    mSuccessChallengeCount.setText(getString(R.string.quick_challenge));
                } else {
                    mSuccessChallengeCount.setText(getString(R.string.challenge_success) + " " + clearance + getString(R.string.people));
                }

                // Only the first card is visible, is clickable and gets a layout listener on its
                // second star; later cards stay INVISIBLE, so they still take up their space.
                if (i == 0) {
                    mSecondStar.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener(MainActivity.this, mSecondStar, inflater));
                    mHeadDivider.setVisibility(View.VISIBLE);
                    guideMissionLayout.setVisibility(View.VISIBLE);
                    guideMissionLayout.setOnClickListener(new CardClickListener(this, card));
                } else {
                    mHeadDivider.setVisibility(View.GONE);
                    guideMissionLayout.setVisibility(View.INVISIBLE);
                }

                // The foot divider shows only under the last card, and only when no lock entry
                // follows it.
                if (i == cards.size() -1 && !mission.isHas_unlocked_mission()) {
                    mFootDivider.setVisibility(View.VISIBLE);
                } else {
                    mFootDivider.setVisibility(View.GONE);
                }


                mGuideLayout.addView(guideMissionLayout, lparamTxt);

            }


            //如果有解锁任务文件，则添加一个文件夹在guideLayout上;
            if (mission.isHas_unlocked_mission()) {
                View lock_mission = View.inflate(this, R.layout.item_mission_lock, null);

                ImageView lockImage = (ImageView) lock_mission.findViewById(R.id.lockImage);

                // Example: 5 completed of 5 total shows the unlock icon, while 4 of 5 shows the
                // lock icon.
                if (mission.getCompleted() >= mission.getTotal()) { //说明已经完成
                    lockImage.setImageResource(R.drawable.icon_unlock_mission);
                } else {
                    lockImage.setImageResource(R.drawable.icon_lock_mission);
                }

                // The lock entry is added invisible, like the cards after the first.
                lock_mission.setVisibility(View.INVISIBLE);
                mGuideLayout.addView(lock_mission);
            }

            mHorizontalScrollView.setVisibility(View.VISIBLE);
            mGuideTextLayout.setVisibility(View.VISIBLE);
            mHorizontalScrollView.setOnTouchListener(new GuideTouchListener(this));

            // Records in preferences that the guide has been shown.
            PrefUtil.putBoolean(AppConfig.getInstance(this).guideShown, true);
        }


    }

    /**
     * Hides the scroll view and the guide text and empties the text layout; the card views in
     * mGuideLayout stay until the next showMissionCards call.
     */
    final void hideGuide() {
        mHorizontalScrollView.setVisibility(View.GONE);
        mGuideTextLayout.setVisibility(View.GONE);
        mGuideTextLayout.removeAllViews();
    }

    /**
     * Serves the prebuilt page views by position; the count of 4 must match the size of pages.
     */
    private class PagePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void a(ViewGroup container, int position, Object object) {
            // Removes the page's view from the pager container when that page is released.
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The view itself is returned as the key, which isViewFromObject compares by identity.
            View view = pages.get(position).pageView;
            container.addView(view);
            return view;
        }
    }

}
