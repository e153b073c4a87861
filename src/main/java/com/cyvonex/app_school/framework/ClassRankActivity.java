/*
 * Shows class leaderboards for two rankings, reading and oral English, with one tab each; rankType
 * records which tab is current. Each list is fetched from MainApi only until its first response is
 * shown. After that, selecting the tab reuses the loaded list and only refreshes the header that
 * describes the current user. When a list arrives, the user's own entry is found by id, and its
 * avatar and crown status are copied into LoginManager. loadAvatar, updateCrown and the avatar
 * pop-up then read those values back from LoginManager. The loading, network-error, server-error
 * and content states are drawn by switching view visibility in a few helper methods.
 */
package com.cyvonex.app_school.framework;

import com.alibaba.android.arouter.facade.annotation.Route;
import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.cyvonex.app_school.R;
import com.cyvonex.app_school.cookies.LoginManager;
import com.cyvonex.app_school.adapter.OralEnglishRankAdapter;
import com.cyvonex.app_school.adapter.ReadRankAdapter;
import com.cyvonex.app_school.base.BaseActivity;
import com.cyvonex.app_school.bean.ErrorMessage;
import com.cyvonex.app_school.bean.UserOralEnglishRankInfo;
import com.cyvonex.app_school.bean.UserReadRankInfo;
import com.cyvonex.app_school.config.AppConfig;
import com.cyvonex.app_school.net.ApiClient;
import com.cyvonex.app_school.api.MainApi;
import com.cyvonex.app_school.network.subscriber.ApiSubscriber;
import com.cyvonex.app_school.preferences.AppPreferences;
import com.cyvonex.app_school.analytics.PageViewTracker;
import com.cyvonex.app_school.ad.NetworkUtils;
import com.cyvonex.app_school.ad.ToastUtil;
import com.cyvonex.app_school.dialog.CircleCropTransformation;
import com.cyvonex.app_school.util.prefs.SpHelper;
import com.cyvonex.app_school.ad.click.RouterCommands;
import com.cyvonex.app_school.view.LoadingView;
import com.cyvonex.app_school.view.UserRankInfoView;

import java.net.URLEncoder;
import java.util.ArrayList;

@Route(path = "/user/rank")
public class ClassRankActivity extends BaseActivity {
    /**
     * Set to true when the first reading-rank response is shown and never reset. Once true,
     * loadRankData stops fetching the reading list and onNext ignores any later reading responses.
     */
    private boolean readRankLoaded;
    /**
     * Works the same way as readRankLoaded, but for the oral-English list and its fetch.
     */
    private boolean oralRankLoaded;
    private View backButton;
    private View helpInfoView;
    private TextView readTab;
    private TextView oralEnglishTab;
    private View rankContentView;
    private View bgColorView;
    private View rankIndexLayout;
    private View meLayout;
    private RecyclerView readRecycler;
    private RecyclerView oralRecycler;
    private LoadingView loadingView;
    private View netErrorView;
    private View serverErrorView;
    private TextView scoreIndexText;
    private TextView rankText;
    private ImageView avatarImage;
    private ImageView crownImage;
    private TextView nameText;
    private TextView scoreText;
    private UserRankInfoView userRankInfoView;
    /**
     * 1 means the reading tab and 2 the oral tab. Only onCreate and the tab handlers set it.
     * loadRankData, updateMyRank, showRankViews and the pop-up listener all branch on it.
     */
    private int rankType;
    private ReadRankAdapter readAdapter;
    private OralEnglishRankAdapter oralAdapter;
    /**
     * The current user's entry in the reading list. It is null until a loaded list contains the
     * user's id, and while null the header shows the no-rank placeholder.
     */
    UserReadRankInfo myReadRank = null;
    UserOralEnglishRankInfo myOralRank = null;
    /**
     * A single listener instance, attached to the avatar again each time loadAvatar runs.
     */
    private ShowUserInfoListener avatarClickListener = new ShowUserInfoListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_class_rank);
        // Views must be bound first, because selectReadTab writes into readTab, oralEnglishTab and
        // scoreIndexText.
        initViews();
        // Reading is the default tab, so it is selected and fetched first.
        rankType = 1;
        selectReadTab();
        loadRankData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        PageViewTracker.trackEnter("rank_view");
        // Runs only after at least one list has loaded. It re-reads the crown status from
        // LoginManager, so the crown icon, the open pop-up and the user's own list rows show its
        // current value when the screen returns.
        if (readRankLoaded || oralRankLoaded) {
            updateCrown();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        PageViewTracker.trackExit("rank_view");
    }

    /**
     * Retries the current tab only, because a failed fetch leaves that tab's loaded flag false.
     */
    private void onRetry() {
        loadRankData();
    }

    private void initViews() {
        backButton = findViewById(R.id.view_back_btn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        helpInfoView = findViewById(R.id.view_help_info);
        // Read once here and captured by the click handler below. A later change to the preference
        // is not seen while this activity lives.
        String helpUrl = SpHelper.getStringWithSuffix(AppPreferences.getInstance(this).guideH5Url, "");
        if (TextUtils.isEmpty(helpUrl)) {
            helpInfoView.setVisibility(View.GONE);
        } else {
            helpInfoView.setVisibility(View.VISIBLE);
        }
        helpInfoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The help URL is encoded so that its own query characters do not break the outer
                // router URL's url parameter.
                String router = "vkschool://open?target=browser&url=" + URLEncoder.encode(helpUrl);
                // With no network the router command is not run, and only a toast is shown.
                if (NetworkUtils.isNetworkAvailable(ClassRankActivity.this)) {
                    RouterCommands.executeCommand(router, ClassRankActivity.this);
                } else {
                    ToastUtil.show(ClassRankActivity.this, getString(R.string.network_error));
                }
            }
        });

        readTab = (TextView) findViewById(R.id.tv_rank_read);
        readTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // rankType is set before selecting and loading, because both of those calls branch
                // on it.
                rankType = 1;
                selectReadTab();
                loadRankData();
            }
        });
        oralEnglishTab = (TextView) findViewById(R.id.tv_rank_oral_english);
        oralEnglishTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rankType = 2;
                selectOralTab();
                loadRankData();
            }
        });
        scoreIndexText = (TextView) findViewById(R.id.tv_rank_score_index);
        readRecycler = (RecyclerView) findViewById(R.id.rv_rank_read);
        oralRecycler = (RecyclerView) findViewById(R.id.rv_rank_oral_english);
        rankText = (TextView) findViewById(R.id.tv_rank);
        avatarImage = (ImageView) findViewById(R.id.iv_avatar);
        crownImage = (ImageView) findViewById(R.id.iv_crown);
        nameText = (TextView) findViewById(R.id.tv_name);
        scoreText = (TextView) findViewById(R.id.tv_score);
        userRankInfoView = (UserRankInfoView) findViewById(R.id.view_user_rank_info);
        rankContentView = findViewById(R.id.view_bg_rank_content);
        bgColorView = findViewById(R.id.view_bg_color);
        rankIndexLayout = findViewById(R.id.ll_rank_index);
        meLayout = findViewById(R.id.fl_rank_me);

        loadingView = (LoadingView) findViewById(R.id.view_loading);
        netErrorView = findViewById(R.id.ll_net_error);
        netErrorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRetry();
            }
        });

        serverErrorView = findViewById(R.id.ll_error_server);
        serverErrorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRetry();
            }
        });

    }

    private void selectReadTab() {
        readTab.setSelected(true);
        oralEnglishTab.setSelected(false);
        // If this list is not yet loaded, the visible views stay as they are until the fetch
        // started by loadRankData succeeds or fails.
        if (readRankLoaded) {
            showContent();
        }
        scoreIndexText.setText(R.string.rank_read_score_index);
    }

    private void selectOralTab() {
        oralEnglishTab.setSelected(true);
        readTab.setSelected(false);
        if (oralRankLoaded) {
            showContent();
        }
        scoreIndexText.setText(R.string.rank_oral_english_score_index);
    }

    private void loadRankData() {
        // For example, the first tap on the oral tab with oralRankLoaded false calls
        // fetchOralRank. A second tap only calls updateMyRank and makes no network call.
        if (rankType == 1) {
            if (readRankLoaded) {
                updateMyRank();
            } else {
                // Both fetches pass the same "klass" ranking type.
                fetchReadRank("klass");
            }
        } else {
            if (oralRankLoaded) {
                updateMyRank();
            } else {
                fetchOralRank("klass");
            }
        }
    }

    private void fetchReadRank(String type) {
        // showLoading leaves the rank views unchanged; only the error states hide them.
        showLoading();
        addSubscription(ApiClient.getClient(true).create(MainApi.class).getReadRankings(type)
                .subscribe(new ApiSubscriber<ArrayList<UserReadRankInfo>>(true) {
                    @Override
                    public boolean onApiError(int code, ErrorMessage error) {
                        // API-level errors show the server-error view and any other throwable
                        // shows the network-error view. Both views retry through onRetry.
                        showServerError();
                        return false;
                    }

                    @Override
                    public boolean onOtherError(Throwable e) {
                        showNetError();
                        return true;
                    }

                    @Override
                    public void onNext(ArrayList<UserReadRankInfo> userReadRankInfos) {
                        // This drops a response that arrives after the list is already shown, for
                        // example when the tab was tapped twice before the first reply. That way
                        // the adapter and divider are not set up a second time.
                        if (readRankLoaded) {
                            return;
                        }
                        readRankLoaded = true;
                        showReadRank(userReadRankInfos);
                        showContent();
                    }

                    @Override
                    public void onCompleted() {

                    }
                }));
    }

    private void showReadRank(ArrayList<UserReadRankInfo> data) {
        // A linear scan where the first matching id wins. If nothing matches, myReadRank keeps its
        // previous value, which is null on first load.
        for (UserReadRankInfo info : data) {
            if (LoginManager.getInstance(this).getUserId().equals(info.getId())) {
                myReadRank = info;
                // These writes must happen before updateMyRank, because loadAvatar and updateCrown
                // take the avatar URL and crown status from LoginManager, not from myReadRank.
                LoginManager.getInstance(this).setAvatarUrl(myReadRank.getAvatarUrl());
                LoginManager.getInstance(this).setCrownStatus(myReadRank.getCrownStatus());
                break;
            }
        }
        // The header is refreshed before the adapter exists. On a first load readAdapter is still
        // null here, so updateCrown skips the reading rows; the new adapter is built from entries
        // that already carry the status.
        updateMyRank();
        readAdapter = new ReadRankAdapter(data, this);
        // The adapter is given the shared pop-up view so that list rows can drive it.
        readAdapter.setRankInfoView(userRankInfoView);
        readRecycler.setLayoutManager(new LinearLayoutManager(this));
        readRecycler.setAdapter(readAdapter);
        DividerItemDecoration divider = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        // The divider is added only once per list, because showReadRank is reached only through
        // the guarded onNext.
        divider.setDrawable(getResources().getDrawable(R.drawable.divider_rank_list));
        readRecycler.addItemDecoration(divider);
    }

    private void fetchOralRank(String type) {
        showLoading();
        addSubscription(ApiClient.getClient(true).create(MainApi.class).getEvaluationRankings(type)
                .subscribe(new ApiSubscriber<ArrayList<UserOralEnglishRankInfo>>(true) {
                    @Override
                    public boolean onApiError(int code, ErrorMessage error) {
                        showServerError();
                        return false;
                    }

                    @Override
                    public boolean onOtherError(Throwable e) {
                        showNetError();
                        return true;
                    }

                    @Override
                    public void onNext(ArrayList<UserOralEnglishRankInfo> userOralEnglishRankInfos) {
                        // The same guard as the reading fetch, so a late duplicate oral response
                        // is ignored.
                        if (oralRankLoaded) {
                            return;
                        }
                        oralRankLoaded = true;
                        showOralRank(userOralEnglishRankInfos);
                        showContent();
                    }

                    @Override
                    public void onCompleted() {

                    }
                }));
    }

    private void showOralRank(ArrayList<UserOralEnglishRankInfo> data) {
        // Matches the user by id as the reading list does. Loading this list overwrites the avatar
        // and crown status in LoginManager with the values from its matching entry.
        for (UserOralEnglishRankInfo info : data) {
            if (LoginManager.getInstance(this).getUserId().equals(info.getId())) {
                myOralRank = info;
                LoginManager.getInstance(this).setAvatarUrl(myOralRank.getAvatarUrl());
                LoginManager.getInstance(this).setCrownStatus(myOralRank.getCrownStatus());
                break;
            }
        }
        updateMyRank();
        oralAdapter = new OralEnglishRankAdapter(data, this);
        oralAdapter.setRankInfoView(userRankInfoView);
        oralRecycler.setLayoutManager(new LinearLayoutManager(this));
        oralRecycler.setAdapter(oralAdapter);
        DividerItemDecoration divider = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        divider.setDrawable(getResources().getDrawable(R.drawable.divider_rank_list));
        oralRecycler.addItemDecoration(divider);
    }

    /**
     * Fills the header for the current tab from that tab's own entry. The avatar and crown come
     * from LoginManager whichever tab is shown.
     */
    private void updateMyRank() {
        loadAvatar();
        updateCrown();
        if (rankType == 1) {
            if (myReadRank == null) {
                nameText.setText(LoginManager.getInstance(this).getZhName());
                // The size is 15 for the placeholder text and 24 for a numeric rank. For example,
                // an entry with rank 3 and 120 reads shows "3" at size 24 with score "120". No
                // entry shows the placeholder at size 15 with score "0".
                rankText.setTextSize(15);
                rankText.setText(R.string.no_rank_data);
                scoreText.setText("0");
            } else {
                nameText.setText(myReadRank.getName());
                rankText.setTextSize(24);
                rankText.setText(String.valueOf(myReadRank.getRank()));
                scoreText.setText(String.valueOf(myReadRank.getReads()));
            }
        }
        if (rankType == 2) {
            if (myOralRank == null) {
                nameText.setText(LoginManager.getInstance(this).getZhName());
                rankText.setTextSize(15);
                rankText.setText(R.string.no_rank_data);
                scoreText.setText("0");
            } else {
                nameText.setText(myOralRank.getName());
                rankText.setTextSize(24);
                rankText.setText(String.valueOf(myOralRank.getRank()));
                // The oral header shows getScore, while the reading header shows getReads.
                scoreText.setText(String.valueOf(myOralRank.getScore()));
            }
        }
    }

    private void loadAvatar() {
        String url = LoginManager.getInstance(this).getAvatarUrl();
        // The avatar is cropped to a circle, and select_default_icon is shown when loading the
        // image fails.
        Glide.with(this).load(url).transform(new BitmapTransformation[]{new CircleCropTransformation(this)})
                .error(R.drawable.select_default_icon)
                .into(avatarImage);
        avatarImage.setOnClickListener(avatarClickListener);
    }

    private void updateCrown() {
        int status = LoginManager.getInstance(this).getCrownStatus();

        // Uses the lit crown drawable only when the status equals AppConfig.tabIndexes[2]; any
        // other value gets the plain crown.
        if (status == AppConfig.tabIndexes[2]) {
            crownImage.setImageResource(R.drawable.crown_light_rank);
        } else {
            crownImage.setImageResource(R.drawable.crown_rank);
        }

        // A hidden pop-up is skipped here, because the avatar listener sets its crown each time it
        // opens.
        if (userRankInfoView.getVisibility() == View.VISIBLE) {
            userRankInfoView.updateCrownVisibility(status);
        }
        // Pushes the status into the user's own row of each loaded list, so the rows match the
        // header crown.
        if (myReadRank != null && readAdapter != null) {
            myReadRank.setCrownStatus(status);
            readAdapter.updateRankItem(myReadRank);
        }
        if (myOralRank != null && oralAdapter != null) {
            myOralRank.setCrownStatus(status);
            oralAdapter.updateRankItem(myOralRank);
        }
    }

    private void showContent() {
        netErrorView.setVisibility(View.GONE);
        serverErrorView.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
        showRankViews();
    }

    /**
     * Shows the shared panels and exactly one recycler, chosen by rankType.
     */
    private void showRankViews() {
        rankContentView.setVisibility(View.VISIBLE);
        bgColorView.setVisibility(View.VISIBLE);
        rankIndexLayout.setVisibility(View.VISIBLE);
        meLayout.setVisibility(View.VISIBLE);
        if (rankType == 1) {
            readRecycler.setVisibility(View.VISIBLE);
            oralRecycler.setVisibility(View.GONE);
        } else {
            readRecycler.setVisibility(View.GONE);
            oralRecycler.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides both recyclers and all shared panels, so an error view is shown on its own.
     */
    private void hideRankViews() {
        rankContentView.setVisibility(View.GONE);
        bgColorView.setVisibility(View.GONE);
        rankIndexLayout.setVisibility(View.GONE);
        meLayout.setVisibility(View.GONE);
        readRecycler.setVisibility(View.GONE);
        oralRecycler.setVisibility(View.GONE);
    }

    /**
     * Each state method sets loading, network error and server error together, so only one of them
     * is visible at a time.
     */
    private void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
        netErrorView.setVisibility(View.GONE);
        serverErrorView.setVisibility(View.GONE);
    }

    private void showNetError() {
        netErrorView.setVisibility(View.VISIBLE);
        hideRankViews();
        serverErrorView.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
    }

    private void showServerError() {
        serverErrorView.setVisibility(View.VISIBLE);
        netErrorView.setVisibility(View.GONE);
        hideRankViews();
        loadingView.setVisibility(View.GONE);
    }

    /**
     * Opens the current user's pop-up when the avatar is tapped, filling it again on every tap so
     * it reflects the current tab.
     */
    private class ShowUserInfoListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (userRankInfoView.getVisibility() != View.VISIBLE) {
                userRankInfoView.setVisibility(View.VISIBLE);
            }
            String avatarUrl = LoginManager.getInstance(ClassRankActivity.this).getAvatarUrl();
            int crownStatus = LoginManager.getInstance(ClassRankActivity.this).getCrownStatus();
            String userName;
            String userRank;
            // Uses the current tab's entry when there is one. Otherwise it shows the name from
            // getZhName and the no-rank placeholder.
            if (rankType == 1) {
                userRankInfoView.setRankTitle(R.string.rank_read_title);
                if (myReadRank == null) {
                    userName = LoginManager.getInstance(ClassRankActivity.this).getZhName();
                    userRank = getString(R.string.no_rank_data);
                } else {
                    userName = myReadRank.getName();
                    userRank = String.valueOf(myReadRank.getRank());
                }
            } else {
                userRankInfoView.setRankTitle(R.string.rank_oral_english_title);
                if (myOralRank == null) {
                    userName = LoginManager.getInstance(ClassRankActivity.this).getZhName();
                    userRank = getString(R.string.no_rank_data);
                } else {
                    userName = myOralRank.getName();
                    userRank = String.valueOf(myOralRank.getRank());
                }
            }
            userRankInfoView.setAvatarImage(avatarUrl);
            userRankInfoView.setCrown(crownStatus);
            userRankInfoView.updateCrownVisibility(crownStatus);
            userRankInfoView.setName(userName);
            userRankInfoView.setRank(userRank);
        }
    }
}
