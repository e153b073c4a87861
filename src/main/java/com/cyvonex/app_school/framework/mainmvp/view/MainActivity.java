/*
 * Runs the home screen: a strip of three tabs, plus an optional server-driven test tab, above a
 * horizontal lesson list, with overlays for filters, gifts, lesson results, a launch ad and
 * upgrade prompts. Lifecycle methods create a MainPresenter and pass events to it, and the
 * presenter calls back through the MainView methods to switch the loading, error and content
 * panels and to fill the list. The selected tab is held in currentTabIndex, a data index taken
 * from tabOrder, and every presenter call for loading, paging or filtering receives that index.
 * Two broadcast receivers and a hybrid-bridge handler are registered from setListeners and
 * released in onDestroy.
 */
package com.cyvonex.app_school.framework.mainmvp.view;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.cyvonex.config.Logger;
import com.cyvonex.android.router.CallbackStack;
import com.cyvonex.android.router.RouterManager;
import com.cyvonex.app_school.R;
import com.cyvonex.app_school.adapter.FinishedMissionAdapter;
import com.cyvonex.app_school.ad.NetworkUtils;
import com.cyvonex.app_school.ad.DensityUtil;
import com.cyvonex.app_school.ad.StringUtils;
import com.cyvonex.app_school.ad.ToastUtil;
import com.cyvonex.app_school.ad.cache.SplashAdCache;
import com.cyvonex.app_school.ad.click.RouterCommands;
import com.cyvonex.app_school.analytics.ClickTracker;
import com.cyvonex.app_school.analytics.PageViewTracker;
import com.cyvonex.app_school.analytics.TriggerTracker;
import com.cyvonex.app_school.base.ActivityStack;
import com.cyvonex.app_school.base.BaseActivity;
import com.cyvonex.app_school.base.BaseApplication;
import com.cyvonex.app_school.bean.FinishedMission;
import com.cyvonex.app_school.bean.GetLessonResultInfo;
import com.cyvonex.app_school.bean.SelectTypesBean;
import com.cyvonex.app_school.bean.Upgrade;
import com.cyvonex.app_school.config.AppConfig;
import com.cyvonex.app_school.cookies.LoginManager;
import com.cyvonex.app_school.dialog.CircleCropTransformation;
import com.cyvonex.app_school.dialog.DialogClickCallback;
import com.cyvonex.app_school.dialog.DialogHelper;
import com.cyvonex.app_school.dialog.RoundedCornersTransformation;
import com.cyvonex.app_school.framework.mainmvp.presenter.MainPresenter;
import com.cyvonex.app_school.preferences.ParentPreferences;
import com.cyvonex.app_school.util.prefs.SpHelper;
import com.cyvonex.app_school.view.CrownImageView;
import com.cyvonex.app_school.view.GiftsView;
import com.cyvonex.app_school.view.LoadingView;
import com.cyvonex.app_school.view.NetErrorView;
import com.cyvonex.app_school.view.ServerErrorView;
import com.cyvonex.app_school.view.UserGetLessonResultView;
import com.cyvonex.vkhybridge.HybridBridge;
import com.cyvonex.vkhybridge.bridge.BridgeHandler;
import com.cyvonex.vkhybridge.bridge.BridgeResponder;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered under the router path /app/home, so RouterManager or ARouter navigation can open this
 * screen by that path.
 */
@Route(path = "/app/home", extras = 0x10)
public class MainActivity extends BaseActivity implements View.OnClickListener, MainView {

    /**
     * Screen position in the tab strip that is highlighted first; it indexes TAB_LAYOUTS and the
     * icon and background arrays, not presenter data. It is package-private so
     * MainActivity$$ARouter$$Autowired can set it from the "tabIndex" extra.
     */
    int initialTabIndex = 0;

    /**
     * This and the three arrays after it run in parallel by screen position; updateTabSelection
     * reads all of them with the same index, so they must stay the same length.
     */
    private static final int[] TAB_LAYOUTS = {
            R.layout.item_tablayout_cartoon,
            R.layout.item_tablayout_world,
            R.layout.item_tablayout_song
    };
    private static final int[] TAB_ICONS_NORMAL = {
            R.drawable.tabicon_cartoon_normal,
            R.drawable.tabicon_world_normal,
            R.drawable.tabicon_song_normal
    };
    private static final int[] TAB_ICONS_SELECTED = {
            R.drawable.tabicon_cartoon_select,
            R.drawable.tabicon_world_select,
            R.drawable.tabicon_song_select
    };
    private static final int[] TAB_BACKGROUNDS = {
            R.drawable.bg_cartoon,
            R.drawable.bg_world,
            R.drawable.bg_song
    };
    // index 0 = cartoon, 1 = world, 2 = song
    private int[] tabOrder = {2, 0, 1};
    /**
     * Maps screen position to data index through tabOrder (position 0 gives 2, 1 gives 0, 2 gives
     * 1). Field initializers run at construction, when initialTabIndex is still 0, so this starts
     * as 2, and a later change to initialTabIndex does not update it.
     */
    private int currentTabIndex = tabOrder[initialTabIndex];

    private ImageView selectImage;
    private LinearLayout contentLayout;
    private GiftsView giftsView;
    private ServerErrorView serverErrorView;
    /**
     * Boolean extra key read by handleTabIntent; when true on a new intent, the first on-screen
     * tab is selected and reloaded.
     */
    public static String TO_TAB_INDEX_EXTRA = "to_tab_index_cartoon";
    private TextView selectNameText;//筛选文字提示
    private UserGetLessonResultView lessonResultView;
    private ImageView clearImage;
    private RelativeLayout selectLayout;//筛选按钮layout
    private RelativeLayout babyInfoLayout;//小孩信息
    private ImageView babyAvatar;
    private CrownImageView crownImage;
    private TextView babyName;
    private TextView babyGrade;
    private LinearLayout rankLayout;
    private String launchUrl;
    private TextView testTabText;
    private ImageView testTabImage;
    private LinearLayout testLayout;
    private RelativeLayout launchLayout;
    private ImageView launchImage;
    private ImageView closeLaunchImage;
    private FinishedMissionAdapter lessonAdapter;
    /**
     * Set from LoginManager.isInSchool in bindViews; when false, the grade text is made invisible
     * (it keeps its space) and the rank entry is removed from layout.
     */
    private boolean showBabyInfo;
    private SelectView selectView;
    private LinearLayout tabLayout;

    /**
     * Pixel height of the display, used as the off-screen translationY when sliding the filter
     * panel in and out.
     */
    private int screenHeight;
    private MainPresenter presenter;


    private LineStateReceiver lineStateReceiver;
    private SplashAdReceiver splashReceiver;
    private FrameLayout frameLayout;
    private boolean openTabFromIntent;
    private BridgeHandler crownHandler;
    /**
     * True when a cached splash ad was opened in onCreate; it suspends the presenter's upgrade
     * step and skips the user refresh on the second onResume until SplashAdReceiver clears it.
     */
    private boolean isFirstLaunch;
    private int screenWidth;
    private LinearLayout mainLayout;
    private NetErrorView netErrorView;
    private LoadingView loadingView;
    private View loadingLayout;
    private RecyclerView recyclerView;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isAlive = true;
        // The splash ad is checked before the presenter is built, so isFirstLaunch is already
        // known when setUpgradeSuspended is called.
        SplashAdCache splashAdCache = new SplashAdCache(this);
        if (splashAdCache.hasValidAd()){
            splashAdCache.openSplashAd();
            isFirstLaunch = true;
        }
        setContentView(R.layout.activity_main);


        presenter = new MainPresenter(this,this);

        presenter.setUpgradeSuspended(isFirstLaunch);


        // bindViews must run before setupTabs, whose updateTabSelection reads tabLayout,
        // mainLayout and selectLayout; both come before the presenter calls, which may call back
        // into these views.
        bindViews();
        setupTabs();
        presenter.onStart();
        // At first start this loads data index 2, the value currentTabIndex takes at construction.
        presenter.loadPage(currentTabIndex);

        // Listeners are attached only after presenter exists, because their callbacks call into
        // it.
        setListeners();
        Logger.info("Start activity","Start activity MainActivity   onCreate");
        // Pops and runs any callback stored in CallbackStack under this key; every exception is
        // swallowed, so a missing or failing callback does not stop onCreate.
        try{
            CallbackStack.getInstance().popAndInvoke("首页拦截器");
        }catch (Exception e){

        }
    }

    /**
     * Looks up each view once and records the screen size; every method that reads these fields
     * depends on this having run.
     */
    private void bindViews() {
        showBabyInfo = LoginManager.getInstance(this).isInSchool();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        mainLayout = (LinearLayout) findViewById(R.id.ll_main);
        babyAvatar = (ImageView) findViewById(R.id.mBabyAvatar);
        babyName = (TextView) findViewById(R.id.mBabyName);
        babyGrade = (TextView) findViewById(R.id.mBabyGrade);
        babyInfoLayout = (RelativeLayout) findViewById(R.id.mBabyInfoLayout);
        crownImage = (CrownImageView) findViewById(R.id.iv_crown);
        rankLayout = (LinearLayout) findViewById(R.id.mRankLayout);
        // INVISIBLE keeps the grade's space in the layout, while GONE removes the rank entry
        // entirely.
        if (!showBabyInfo){
            babyGrade.setVisibility(View.INVISIBLE);
            rankLayout.setVisibility(View.GONE);
        }


        tabLayout = (LinearLayout) findViewById(R.id.mTabLayout);
        launchLayout = (RelativeLayout) findViewById(R.id.mLaunchLayout);
        launchImage = (ImageView) findViewById(R.id.mLaunchImage);
        closeLaunchImage = (ImageView) findViewById(R.id.mCloseLaunchImg);
        // The launch-ad overlay stays hidden until showShareDialog fills and shows it.
        launchLayout.setVisibility(View.GONE);
        //TEST评测
        testLayout = (LinearLayout) findViewById(R.id.layout_test);
        testTabImage = (ImageView) findViewById(R.id.mTabImgTest);
        testTabText = (TextView) findViewById(R.id.mTabTxtTest);
        //content
        contentLayout = (LinearLayout) findViewById(R.id.layout_content);
        loadingView = (LoadingView) findViewById(R.id.mLoadingView);

        netErrorView  = (NetErrorView) findViewById(R.id.mNetErrorView);
        serverErrorView = (ServerErrorView) findViewById(R.id.mServerErrorView);
        recyclerView = (RecyclerView) findViewById(R.id.mRecyclerView);


        selectNameText = (TextView) findViewById(R.id.tv_select_name);
        clearImage = (ImageView) findViewById(R.id.iv_clear);
        selectImage = (ImageView) findViewById(R.id.iv_select);
        selectLayout = (RelativeLayout) findViewById(R.id.layout_select);
        giftsView = (GiftsView) findViewById(R.id.layout_gifts);
        frameLayout = (FrameLayout) findViewById(R.id.mFrameLayout);
        selectView = (SelectView) findViewById(R.id.mSelectView);

        loadingLayout = findViewById(R.id.loading_layout);

        lessonResultView = (UserGetLessonResultView) findViewById(R.id.view_get_lesson_result);
    }

    private void setListeners() {
        // The activity itself handles these clicks; onClick dispatches by view id.
        babyInfoLayout.setOnClickListener(this);
        rankLayout.setOnClickListener(this);
        netErrorView.setmOnClickListener(this);
        serverErrorView.setmOnClickListener(this);

        launchImage.setOnClickListener(this);
        closeLaunchImage.setOnClickListener(this);
        selectLayout.setOnClickListener(this);
        clearImage.setOnClickListener(this);
        // Pages in more lessons when the horizontal list has hit its end.
        // View.SCROLL_AXIS_HORIZONTAL equals 1, a positive direction, so the check asks whether
        // the list can still scroll toward its last item.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Skips while a page is already loading, so repeated scroll-state changes at the
                // end do not queue duplicate requests.
                if (presenter.isLessonsLoading(currentTabIndex)) return;
                if (presenter.hasMorePages(currentTabIndex)){
                    if (!recyclerView.canScrollHorizontally(View.SCROLL_AXIS_HORIZONTAL)){
                        presenter.loadMissions(currentTabIndex);
                    }
                }
            }
        });

        registerLineReceiver();

        registerSplashReceiver();

        // These listeners belong to the GiftsView from the layout; showRecord and showLessonResult
        // replace giftsView with new instances that get their own copies of the same listeners.
        giftsView.setOnGetGift(new GiftsView.GetGiftListener() {
            @Override
            public void onGetGift(String jsonBody) {
                frameLayout.removeView(giftsView);
                presenter.fetchLessonResultForView();
            }
        });

        giftsView.setOnOnlyClosed(new GiftsView.OnCloseListener() {
            @Override
            public void onClosed() {
                frameLayout.removeView(giftsView);
                presenter.showLandingAd();
            }
        });
        // Confirm passes the chosen option index for each filter group, keyed by group, to the
        // presenter for the current tab; dismiss goes through showLoading, which slides the panel
        // out.
        selectView.setOnChooesClickListener(new SelectView.OnChooseClickListener() {
            @Override
            public void onConfirm(HashMap<Integer, Integer> positions, Button view) {
                presenter.filterMissions(currentTabIndex,positions,view);
            }

            @Override
            public void onDismiss() {
                showLoading();
            }
        });

        // The handler registered here is unregistered in onDestroy through the same crownHandler
        // reference.
        initCrownHandler();
    }
    /**
     * Set only after a non-forced upgrade link was opened; a later onResume (the second or any
     * after it) calls onUserReady(true) once and clears it.
     */
    private boolean returnedFromUpgrade = false;
    /**
     * Counts onResume calls, so the first resume, the second and every later one can take
     * different paths.
     */
    private int resumeCount = 0;
    @Override
    protected void onResume() {

        super.onResume();
        PageViewTracker.trackEnter("home_view");

        resumeCount ++;

        if (lessonAdapter!=null){
            // Clears the adapter's record of clicked lessons each time the screen comes back.
            lessonAdapter.clearClickedIds();
        }
        presenter.checkLogin();
        // First resume only fills the child's info. Second resume closes dialogs, then, unless a
        // splash ad is still pending, either finishes the upgrade return or refreshes user info
        // quietly. Later resumes do the same without the splash check. Example: on the second
        // resume after a non-forced upgrade link, with no splash ad, this calls onDialogClosed and
        // then onUserReady(true).
        if (resumeCount == 1) {
            hideEmpty();
        } else if (resumeCount ==2){

            presenter.onDialogClosed();
            if (!isFirstLaunch) {
                if (returnedFromUpgrade) {
                    presenter.onUserReady(true);
                    returnedFromUpgrade = false;
                } else {
                    presenter.fetchUserInfoSilently();
                }
            }
        } else if (returnedFromUpgrade) {
            presenter.onUserReady(true);
            returnedFromUpgrade = false;
        } else {
            presenter.onDialogClosed();
            presenter.fetchUserInfoSilently();
        }
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent, so handleTabIntent reads its extras and
        // not those of the launching intent.
        setIntent(intent);
        handleTabIntent();
    }

    /**
     * When the extra is true, this selects screen position 0 (data index 2), reloads that page and
     * scrolls back to the start; the flag is reset afterwards in every case.
     */
    private void handleTabIntent() {
        openTabFromIntent = getIntent().getBooleanExtra(TO_TAB_INDEX_EXTRA, false);
        if (openTabFromIntent) {
            currentTabIndex = tabOrder[0];
            updateTabSelection(0);
            presenter.loadPage(tabOrder[0]);
            onLoadEnd();
        }
        openTabFromIntent = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isAlive = false;
        // Pairs with registerLineReceiver and registerSplashReceiver, which setListeners calls
        // during onCreate.
        unregisterReceiver(lineStateReceiver);
        unregisterReceiver(splashReceiver);
        presenter.unregisterListener();
        presenter.detachView();
        // Once ActivityStack reports no activities, this resets the showUpgrade flag that the
        // upgrade dialog's buttons set to true.
        if (!ActivityStack.hasActivities()) {
            SpHelper.putBoolean2(ParentPreferences.getInstance(this).showUpgrade, false);
        }
        // Only the GiftsView currently held in giftsView has its callbacks cancelled here.
        giftsView.cancelCallbacks();
        HybridBridge.unregisterHandler(crownHandler);
    }
    /**
     * Handles the receiveLineState broadcast, which carries a lesson id and a LearningFlowsBean.
     * It writes that flow into each lesson of the current tab whose id matches, then refreshes the
     * list.
     */
    public class LineStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle bundle = intent.getExtras();
            if (bundle == null) return;
            Object flowExtra;
            // Reading a Serializable extra can throw at unparcel time when it is malformed or its
            // class cannot be loaded; such a broadcast is ignored.
            try {
                flowExtra = bundle.getSerializable("learningFlowsBean");
            } catch (RuntimeException e) {
                return;
            }
            // instanceof also rejects a null extra.
            if (!(flowExtra instanceof FinishedMission.LessonsBean.LearningFlowsBean)) return;
            FinishedMission.LessonsBean.LearningFlowsBean learnFLow = (FinishedMission.LessonsBean.LearningFlowsBean) flowExtra;
            String lessonId = bundle.getString("id");

            // Uses the presenter's mission data for the current tab only, so a lesson belonging to
            // another tab is not updated.
            List<FinishedMission.LessonsBean> lessons = presenter.getMission(currentTabIndex).getLessons();
            if (lessons==null) return;
            for (int i = 0;i<lessons.size();i++){
                // equals returns false for a null lessonId, so a broadcast without an "id" string
                // changes nothing.
                if (lessons.get(i).getId().equals(lessonId)){
                    lessons.get(i).setLearning_flows(learnFLow);
                    lessonAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Fills the child's name, class name, avatar and crown from LoginManager; onResume calls it on
     * the first resume.
     */
    @Override
    public void hideEmpty() {
        LoginManager loginManager = LoginManager.getInstance(this);
        babyName.setText(loginManager.getZhName());//名字
        babyGrade.setText(loginManager.getNewClassName());//年级
        loadBabyAvatar(loginManager);
    }

    private void loadBabyAvatar(LoginManager loginManager) {
        String avatarUrl = loginManager.getAvatarUrl();
        updateCrown(loginManager);
        // The crown is updated before this check, so a null avatar URL skips only the image load
        // and keeps the view's current image.
        if (avatarUrl!=null) {
            // Crops the avatar to a circle, shows a 10% size thumbnail first, and falls back to
            // select_default_icon on error.
            Glide.with(this).load(avatarUrl).transform(new BitmapTransformation[]{new CircleCropTransformation(this)})
                    .error(R.drawable.select_default_icon).thumbnail(0.1f).into(babyAvatar);
        }
    }

    private void updateCrown(LoginManager loginManager) {
        // The crown animates only when the stored crown status equals the third entry of
        // AppConfig.tabIndexes, and stops for any other value.
        if (loginManager.getCrownStatus() == AppConfig.tabIndexes[2]){
            crownImage.setAnimating(true);
        }else {
            crownImage.setAnimating(false);
        }
    }

    /**
     * Inflates one view for each TAB_LAYOUTS entry in order, so a child's index in tabLayout
     * equals its screen position, which updateTabSelection relies on through getChildAt.
     */
    private void setupTabs() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        tabLayout.removeAllViews();

        for (int i = 0; i < TAB_LAYOUTS.length; i++) {
            // Final copy of the loop index, so each click listener keeps its own screen position.
            final int tabIndex = i;
            View tabView = inflater.inflate(TAB_LAYOUTS[i], tabLayout, false);
            tabView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tab click maps its screen position to a data index, restyles the strip,
                    // loads that page and scrolls the list back to the start.
                    currentTabIndex = tabOrder[tabIndex];
                    updateTabSelection(tabIndex);
                    presenter.loadPage(tabOrder[tabIndex]);
                    onLoadEnd();
                }
            });
            tabLayout.addView(tabView);
        }
        // The first highlight uses initialTabIndex as a screen position.
        updateTabSelection(initialTabIndex);
    }

    /**
     * selected is a screen position, not a data index. The selected tab gets 12sp text and an
     * 84x76dp icon, the others 11sp and 68x56dp; the background comes from TAB_BACKGROUNDS at the
     * same position.
     */
    private void updateTabSelection(int selected) {
        for (int i = 0; i < TAB_LAYOUTS.length; i++) {
            LinearLayout tabView = (LinearLayout) tabLayout.getChildAt(i);
            // A missing child is skipped instead of failing.
            if (tabView == null) continue;
            ImageView icon = (ImageView) tabView.findViewById(R.id.mTabImg);
            TextView text = (TextView) tabView.findViewById(R.id.mTabTxt);

            if (i == selected) {
                text.setTextSize(12);
                text.setSelected(true);
                icon.setImageResource(TAB_ICONS_SELECTED[i]);
                setTabImageSize(icon, true);
            } else {
                text.setTextSize(11);
                text.setSelected(false);
                icon.setImageResource(TAB_ICONS_NORMAL[i]);
                setTabImageSize(icon, false);
            }
        }
        // Update background
        mainLayout.setBackgroundResource(TAB_BACKGROUNDS[selected]);
        // Every tab change hides the filter button and filter text; hideRetry and onLoadStart show
        // them again for the new tab.
        selectLayout.setVisibility(View.GONE);
        selectNameText.setVisibility(View.GONE);
    }

    /**
     * Converts the dp size to pixels through DensityUtil; the cast needs the image's parent to be
     * a LinearLayout. Example: a selected icon gets 84 by 76 dp, an unselected one 68 by 56 dp.
     */
    public void setTabImageSize(ImageView imageView, boolean isSelected) {
        int width = isSelected ? 84 : 68;
        int height = isSelected ? 76 : 56;

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageView.getLayoutParams();
        params.width = DensityUtil.dpToPx(this, width);
        params.height = DensityUtil.dpToPx(this, height);
        imageView.setLayoutParams(params);
    }
    /**
     * Scales selectImage on both axes from 1.0 up to 1.3 and back over 500 ms, easing out, to draw
     * attention to the filter button.
     */
    public void playSelectPulse() {
        AnimatorSet animatorSet = new AnimatorSet();

        ObjectAnimator scaleX = ObjectAnimator.ofFloat(selectImage,  "scaleX",
                1.0f, 1.3f, 1.0f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(selectImage,  "scaleY",
                1.0f, 1.3f, 1.0f);

        animatorSet.setDuration(500);
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.play(scaleX).with(scaleY);
        animatorSet.start();

    }

    @Override
    public void showUpgrade(final Upgrade upgrade) {
        // Nothing is shown once the activity is finishing.
        if (!isFinishing()) {
            TriggerTracker.track(new TriggerTracker.TriggerEvent("school_app_shengjitishi_finish"));
            DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // On a forced update, the cancel button closes this screen. Otherwise it
                    // stores showUpgrade as true, raises showUpgradeTimes by one (for example from
                    // 2 to 3) and lets the presenter continue with onUserReady(true).
                    if (upgrade.isForceUpdate()) {
                        finish();
                    } else {
                        ClickTracker.track(new ClickTracker.ClickEvent("school_app_zanbushengji_click"));
                        dialog.dismiss();
                        SpHelper.putBoolean2(ParentPreferences.getInstance(MainActivity.this).showUpgrade, true);
                        int dismissCount = SpHelper.getIntWithDefault(ParentPreferences.getInstance(MainActivity.this).showUpgradeTimes, 0);
                        SpHelper.putInt2(ParentPreferences.getInstance(MainActivity.this).showUpgradeTimes, dismissCount + 1);
                        presenter.onUserReady(true);
                    }
                }
            };
            DialogInterface.OnClickListener upgradeListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ClickTracker.track(new ClickTracker.ClickEvent("school_app_lijishengji_click"));
                    try {
                        String downloadUrl = upgrade.getDownloadUrl();
                        // 没有协议头时补上http://
                        Uri uri = Uri.parse(!downloadUrl.startsWith("http://") && !downloadUrl.startsWith("https://")
                                ? "http://" + downloadUrl : downloadUrl);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        // A failure here, such as no app handling the URI or a null download URL,
                        // is caught and reported with the network error toast.
                        startActivity(intent);
                        // Only a non-forced update that opened successfully marks
                        // returnedFromUpgrade, which onResume handles later.
                        if (!upgrade.isForceUpdate()) {
                            returnedFromUpgrade = true;
                        }
                    } catch (Exception e) {
                        ToastUtil.show(MainActivity.this, getString(R.string.network_error));
                    }
                    // Runs even when the link failed to open, so a non-forced prompt is still
                    // dismissed and counted.
                    if (!upgrade.isForceUpdate()) {
                        dialog.dismiss();
                        SpHelper.putBoolean2(ParentPreferences.getInstance(MainActivity.this).showUpgrade, true);
                        int dismissCount = SpHelper.getIntWithDefault(ParentPreferences.getInstance(MainActivity.this).showUpgradeTimes, 0);
                        SpHelper.putInt2(ParentPreferences.getInstance(MainActivity.this).showUpgradeTimes, dismissCount + 1);
                    }
                }
            };
            // The first button reads "exit" for forced updates and "cancel" otherwise; both button
            // handlers are defined above.
            DialogHelper.showTitledTwoButtonDialog(this, upgrade.getTitle(), upgrade.getDetail(),
                    upgrade.isForceUpdate() ? getString(R.string.exit_app) : getString(R.string.cancel_upgrade),
                    cancelListener, getString(R.string.upgrade), upgradeListener, null);
        }
    }

    @Override
    public void showResponse(JSONObject result) {
        try {
            // Only the first entry of "columns" is used. A missing key throws JSONException, which
            // is caught, and the test tab is made visible only after icon, name and url have all
            // been read.
            JSONArray jsonArray = result.getJSONArray("columns");
            if (jsonArray.length() != 0){
                JSONObject jsonObject = (JSONObject) jsonArray.get(0);
                String icon = jsonObject.getString("icon");
                String title = jsonObject.getString("name");
                final String url = jsonObject.getString("url");
                testLayout.setVisibility(View.VISIBLE);

                //设置TabImage
                setTabImageSize(testTabImage,false);
                Glide_load(icon);

                testTabText.setText(title);
                testLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ClickTracker.track(new ClickTracker.ClickEvent("school_app_evaluation"));
                        // The target URL is URL-encoded into a vkschool browser command, which
                        // RouterCommands runs only when the network is available.
                        String schemeUrl = "vkschool://open?target=browser&url=" + URLEncoder.encode(url);
                        if (NetworkUtils.isNetworkAvailable(MainActivity.this)) {
                                RouterCommands.executeCommand(schemeUrl,MainActivity.this);
                        }else {
                            ToastUtil.show(MainActivity.this, getString(R.string.network_error));
                        }
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 引入Glide进行图片加载
     **/
    private void Glide_load(String url) {
        // Loads through the application context, so the request is tied to the application's
        // lifecycle and not to this activity's.
        Glide.with(BaseApplication.getInstance()).load(url).into(testTabImage);
    }

    @Override
    public void showShareDialog(String imgUrl,String url,String title,String content) {

        TriggerTracker.track(new TriggerTracker.TriggerEvent("school_app_guanggao_popup"));
        // Returning true consumes touches that reach the overlay, so views beneath it cannot be
        // tapped while the ad is shown.
        launchLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        // Stored for the mLaunchImage click in onClick.
        this.launchUrl = url;
        Glide.with(BaseApplication.getInstance()).load(imgUrl)
                .placeholder(R.drawable.mission_img_load).crossFade()
                .transform(new BitmapTransformation[]{new CenterCrop(this),
                        new RoundedCornersTransformation(this,15)})
                .into(launchImage);
        launchLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the filter button, pulses it and refreshes the text naming the active filters.
     */
    @Override
    public void hideRetry() {
        selectLayout.setVisibility(View.VISIBLE);
        playSelectPulse();
        onLoadStart();
    }

    @Override
    public void onLoadStart() {
        // The text lists the chosen option names for the current tab; an empty result hides the
        // text view.
        String sb = buildSelectionText(
                presenter.getSelectPositions(currentTabIndex),
                presenter.getSelectData(currentTabIndex)
        );
        if (!StringUtils.isEmpty(sb)){
            selectNameText.setText(sb);
            selectNameText.setVisibility(View.VISIBLE);
        }else{
            selectNameText.setVisibility(View.GONE);
        }
    }

    @Override
    public void showLoading() {
        // Slides the filter panel down from 0 to screenHeight.
        if (selectView!=null){
            slideOutView(selectView);
        }
    }

    @Override
    public void onLoadEnd() {
        // Every load end scrolls back to the first item, even when there is no lesson data yet.
        recyclerView.scrollToPosition(0);

        // getMission must return non-null for the current tab; null lessons skip the refresh.
        if (presenter.getMission(currentTabIndex).getLessons()==null) return;

        if (lessonAdapter!=null){
            lessonAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Adds one name for each filter group whose chosen option index is non-zero; index 0 counts as
     * no choice. Example: {0→2, 1→0} yields only the name of option 2 in group 0. Names are joined
     * with 、 in HashMap iteration order.
     */
    private String buildSelectionText(HashMap<Integer, Integer> selectPositions,ArrayList<SelectTypesBean> selectData) {
        ArrayList<String> names = new ArrayList<>();
        for (Map.Entry<Integer, Integer> entry : selectPositions.entrySet()) {
            if (entry.getValue() != 0) {
                names.add(selectData.get(entry.getKey()).getOptions().get(entry.getValue()).getName());
            }
        }
        return TextUtils.join("、", names);
    }


    /**
     * 上滑进入
     */
    private void slideInView(View view) {
        // Moves the view from screenHeight below its position up to 0, with ObjectAnimator's
        // default duration.
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationY",
                screenHeight, 0);
        animator.start();
    }

    /**
     * 下滑退出
     */
    private void slideOutView(View view) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationY",
                0, screenHeight);
        animator.start();
    }

    @Override
    public void showFinishedMission(FinishedMission result, int tabIndex){

        // Results for a tab other than the current one are dropped, so a late response for a tab
        // the user has left does not replace the list.
        if (currentTabIndex == tabIndex){
            hideLoading();
            // The first result sets up a horizontal layout manager and the adapter; later results
            // swap the lesson list into the same adapter. Both casts need getLessons to return an
            // ArrayList.
            if (lessonAdapter == null){
                LinearLayoutManager manager = new LinearLayoutManager(this);
                manager.setOrientation(LinearLayoutManager.HORIZONTAL);
                recyclerView.setLayoutManager(manager);
                lessonAdapter = new FinishedMissionAdapter(this, (ArrayList<FinishedMission.LessonsBean>) result.getLessons());

                recyclerView.setAdapter(lessonAdapter);
            }else{
                lessonAdapter.setLessons((ArrayList<FinishedMission.LessonsBean>) result.getLessons());
                lessonAdapter.notifyDataSetChanged();
            }

        }


    }

    @Override
    public void onClick(View v) {

        switch (v.getId()){
            case R.id.mBabyInfoLayout:
                ClickTracker.track(new ClickTracker.ClickEvent("school_app_genghuantouxiang_click"));
                RouterManager.getInstance().buildPostcard("/user/userHome").navigation();
                break;
            case R.id.mRankLayout:
                RouterManager.getInstance().buildPostcard("/user/rank").navigation();
                break;

            // Both error views retry the same way: a quiet user-info refresh and a reload of the
            // current page.
            case R.id.mNetErrorView:
                presenter.fetchUserInfoSilently();
                presenter.loadPage(currentTabIndex);
                break;

            case R.id.mServerErrorView:
                presenter.fetchUserInfoSilently();
                presenter.loadPage(currentTabIndex);
                break;

            case R.id.iv_clear:
                // The positive callback only dismisses the dialog; the negative callback resets
                // the current tab's page and filter state, reloads missions, refreshes the filter
                // text and scrolls to the start.
                DialogHelper.showDialogWithCallback(this, "", "确定要清空筛选条件吗？", "取消", "确定", new DialogClickCallback() {
                    @Override
                    public void onPositiveClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onNegativeClick(android.content.DialogInterface dialog, int which) {
                        presenter.resetPage(currentTabIndex);
                        presenter.loadMissions(currentTabIndex);
                        onLoadStart();
                        onLoadEnd();

                    }

                    @Override
                    public void onDialogDismiss(DialogInterface dialog) {

                    }
                });

                break;
            case R.id.layout_select:
                openSelectPanel();
                break;
            case R.id.mLaunchImage:
                ClickTracker.track(new ClickTracker.ClickEvent("school_app_lookad_click"));
                // An empty launch URL makes the tap do nothing; without network, the overlay stays
                // open and a toast is shown.
                if (TextUtils.isEmpty(launchUrl)) return;
                if (NetworkUtils.isNetworkAvailable(this)) {
                    launchLayout.setVisibility(View.GONE);
                    RouterCommands.executeCommand(launchUrl,this);
                }else {
                    ToastUtil.show(MainActivity.this, getString(R.string.network_error));
                }
                break;
            case R.id.mCloseLaunchImg:
                ClickTracker.track(new ClickTracker.ClickEvent("school_app_closead_click"));
                launchLayout.setVisibility(View.GONE);
                break;
        }

    }




    private void openSelectPanel() {
        // The panel gets the current tab's filter groups and chosen positions before sliding in,
        // so it shows the filter state the presenter holds.
        ArrayList<SelectTypesBean> selectTypes = presenter.getSelectData(currentTabIndex);
        HashMap<Integer, Integer> selectPositions = presenter.getSelectPositions(currentTabIndex);
        selectView.setData(selectTypes ,selectPositions);
        slideInView(selectView);
    }

    /**
     * Static and shared by all instances: onCreate sets it true and onDestroy sets it false, so
     * other classes can read it without a reference to the activity.
     */
    public static boolean isAlive = false;
    @Override
    public void hideLoading() {
        // This method, showNetworkError, hideContent and showContent each leave exactly one of
        // contentLayout, loadingView, netErrorView and serverErrorView visible; this one shows
        // contentLayout.
        contentLayout.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
        serverErrorView.setVisibility(View.GONE);
        netErrorView.setVisibility(View.GONE);
    }

    @Override
    public void showNetworkError() {
        contentLayout.setVisibility(View.GONE);
        // Shows loadingView and hides the other three panels.
        loadingView.setVisibility(View.VISIBLE);
        serverErrorView.setVisibility(View.GONE);
        netErrorView.setVisibility(View.GONE);
    }

    @Override
    public void showEmpty() {
        // showEmpty and showRetry only toggle loadingLayout, shown here and hidden there.
        loadingLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void showRetry() {
        loadingLayout.setVisibility(View.GONE);
    }

    @Override
    public void hideContent() {
        contentLayout.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
        serverErrorView.setVisibility(View.GONE);
        // Shows netErrorView and hides the other three panels.
        netErrorView.setVisibility(View.VISIBLE);
    }

    @Override
    public void showContent() {
        contentLayout.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
        // Shows serverErrorView and hides the other three panels.
        serverErrorView.setVisibility(View.VISIBLE);
        netErrorView.setVisibility(View.GONE);
    }

    @Override
    public void showRecord(JSONObject result) {

        // A new GiftsView is built on every call, with the application context, and stored in
        // giftsView, so onDestroy cancels callbacks only on the most recent one.
        giftsView = new GiftsView(getApplicationContext());
        giftsView.setOnOnlyClosed(new GiftsView.OnCloseListener() {
            @Override
            public void onClosed() {
                frameLayout.removeView(giftsView);
                presenter.showLandingAd();
            }
        });
        giftsView.setOnGetGift(new GiftsView.GetGiftListener() {
            @Override
            public void onGetGift(String jsonBody) {
                frameLayout.removeView(giftsView);
                presenter.fetchLessonResultForView();
            }
        });
        // The view is added and made visible before bindData fills it from result.
        frameLayout.addView(giftsView);
        giftsView.setVisibility(View.VISIBLE);
        giftsView.bindData(result);
    }

    @Override
    public void showLessonResult(final GetLessonResultInfo data) {
        lessonResultView.setVisibility(View.VISIBLE);
        lessonResultView.setGetDetailBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = data.getGiftImageUrl();
                // The detail button opens a fresh GiftsView showing the gift image URL and hides
                // the result panel; closing or claiming the gift then follows the same paths as in
                // setListeners.
                giftsView = new GiftsView(getApplicationContext());
                giftsView.setOnOnlyClosed(new GiftsView.OnCloseListener() {
                    @Override
                    public void onClosed() {
                        frameLayout.removeView(giftsView);
                        presenter.showLandingAd();
                    }
                });
                giftsView.setOnGetGift(new GiftsView.GetGiftListener() {
                    @Override
                    public void onGetGift(String jsonBody) {
                        frameLayout.removeView(giftsView);
                        presenter.fetchLessonResultForView();
                    }
                });
                frameLayout.addView(giftsView);
                giftsView.setVisibility(View.VISIBLE);
                giftsView.loadPicture(url);
                lessonResultView.setVisibility(View.GONE);
            }
        });
        // The stop-showing option is hidden when the result is shown for the first time and
        // offered on later showings.
        if (data.isFirstShow()) {
            lessonResultView.setStopShowMsgVisibility(View.GONE);
        } else {
            lessonResultView.setStopShowMsgVisibility(View.VISIBLE);
        }
        lessonResultView.setCloseBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing with the stop option selected asks the presenter to stop showing lesson
                // results; the landing ad is requested after every close.
                if (lessonResultView.getStopShowRadioBtnSelected()) {
                    presenter.stopShowLessonResult();
                }
                lessonResultView.setVisibility(View.GONE);
                presenter.showLandingAd();
            }
        });
    }

    /**
     * Handles the end of the splash ad: it clears isFirstLaunch and calls resumeUpgrade(false) on
     * the presenter, but only once the presenter exists.
     */
    public class SplashAdReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (presenter != null){
                isFirstLaunch = false;
                presenter.resumeUpgrade(false);
            }
        }
    }

    private void registerSplashReceiver() {
        splashReceiver = new SplashAdReceiver();
        IntentFilter filter = new IntentFilter();
        // Must match the action of the splash-finished broadcast; onDestroy unregisters this
        // receiver.
        filter.addAction("com.cyvonex.app_school.framework.mainActivity.receiveSplashAdFinishState");
        registerReceiver(splashReceiver,filter);
    }

    private void registerLineReceiver() {
        lineStateReceiver = new LineStateReceiver();
        IntentFilter filter = new IntentFilter();
        // Must match the action of the lesson-state broadcast that LineStateReceiver reads.
        filter.addAction("com.cyvonex.app_school.framework.mainActivity.receiveLineState");
        registerReceiver(lineStateReceiver,filter);
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any RESULT_OK triggers showLessonResult, whatever the request code; other result codes
        // are ignored.
        switch (resultCode) {
            case RESULT_OK:
                presenter.showLessonResult();
                break;
            default:
                break;

        }
    }

    //动态添加JS回调事件
    private void initCrownHandler() {
        // When the web page calls "user/crown", the stored crown status is set to 1 and the
        // presenter's gift is disabled.
        crownHandler = new BridgeHandler("user/crown") {
            @Override
            public void handle(JSONObject data, BridgeResponder responder) {
                LoginManager.getInstance(MainActivity.this).setCrownStatus(1);
                presenter.disableGift();
            }
        };
        HybridBridge.registerHandler(crownHandler);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with trackEnter in onResume; suppressDialog lets the presenter hold back dialogs
        // while the screen is paused.
        PageViewTracker.trackExit("home_view");
        presenter.suppressDialog();
    }
}
