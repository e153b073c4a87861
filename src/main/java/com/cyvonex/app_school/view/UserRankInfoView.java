/*
 * A full-screen overlay that shows a user's rank title, circular avatar, name and rank, plus a
 * crown whose image and hint texts depend on the current tab index. Each constructor inflates the
 * layout into the view itself and binds the children in initViews, and callers then fill it
 * through the setters. The close view hides the overlay. Tapping the crown icon opens a stored web
 * URL through the app's router, but only when the network is available.
 */
package com.cyvonex.app_school.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.cyvonex.app_school.R;
import com.cyvonex.app_school.config.AppConfig;
import com.cyvonex.app_school.preferences.AppPreferences;
import com.cyvonex.app_school.ad.NetworkUtils;
import com.cyvonex.app_school.ad.StringUtils;
import com.cyvonex.app_school.ad.ToastUtil;
import com.cyvonex.app_school.ad.click.RouterCommands;
import com.cyvonex.app_school.dialog.CircleCropTransformation;
import com.cyvonex.app_school.util.prefs.SpHelper;

import java.net.URLEncoder;

public class UserRankInfoView extends RelativeLayout {
    private TextView rankTitle;
    private ImageView avatar;
    private ImageView crown;
    private TextView name;
    private TextView rank;
    private TextView crownTip;
    private View crownMsg;
    private ImageView clickCrown;
    private View closeView;

    public UserRankInfoView(Context context) {
        super(context);
        initViews();
    }

    public UserRankInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public UserRankInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        // Inflating with this as root attaches the layout's children directly, which the
        // findViewById calls below rely on.
        LayoutInflater.from(getContext()).inflate(R.layout.view_user_rank_info, this);
        rankTitle = (TextView) findViewById(R.id.tv_rank_title);
        avatar = (ImageView) findViewById(R.id.iv_avatar);
        crown = (ImageView) findViewById(R.id.iv_crown);
        name = (TextView) findViewById(R.id.tv_name);
        rank = (TextView) findViewById(R.id.tv_rank);
        crownTip = (TextView) findViewById(R.id.tv_crown_tip);
        crownMsg = findViewById(R.id.ll_crown_msg);
        clickCrown = (ImageView) findViewById(R.id.iv_click_crown);
        closeView = findViewById(R.id.view_close);
        closeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the overlay with GONE rather than removing it; calling
                // setVisibility(VISIBLE) shows it again.
                UserRankInfoView.this.setVisibility(GONE);
            }
        });
        setupCrownClick();
        // 0x99000000 is ARGB black at alpha 0x99 (153/255, about 60%). Making the view clickable
        // consumes taps on the backdrop so they don't reach the views beneath.
        setBackgroundColor(0x99000000);
        setClickable(true);
    }

    public void setRankTitle(String title) {
        rankTitle.setText(title);
    }

    public void setRankTitle(int resId) {
        rankTitle.setText(resId);
    }

    /**
     * Glide crops the avatar to a circle and shows select_default_icon if loading fails.
     */
    public void setAvatarImage(String url) {
        Glide.with(getContext())
                .load(url)
                .transform(new BitmapTransformation[]{new CircleCropTransformation(getContext())})
                .error(R.drawable.select_default_icon)
                .into(avatar);
    }

    public void setCrown(int currentIndex) {
        // Only the tab at tabIndexes[2] gets the lit crown; every other index gets the plain one.
        if (currentIndex == AppConfig.tabIndexes[2]) {
            crown.setImageResource(R.drawable.crown_light);
        } else {
            crown.setImageResource(R.drawable.crown);
        }
    }

    public void setName(String nameStr) {
        name.setText(nameStr);
    }

    public void setName(int resId) {
        name.setText(resId);
    }

    public void setRank(String rankStr) {
        rank.setText(rankStr);
    }

    public void setRank(int resId) {
        rank.setText(resId);
    }

    /**
     * Also called from initViews; calling it again just replaces the listener.
     */
    public void setupCrownClick() {
        clickCrown.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AppPreferences preferences = AppPreferences.getInstance(getContext());
                // An empty stored URL makes the tap do nothing.
                String url = SpHelper.getStringWithSuffix(preferences.activateH5Url, "");
                if (!StringUtils.isEmpty(url)) {
                    url = "vkschool://open?target=browser&url=" + URLEncoder.encode(url);
                    if (NetworkUtils.isNetworkAvailable(getContext())) {
                        RouterCommands.executeCommand(url, getContext());
                    } else {
                        ToastUtil.show(getContext(),getContext().getString(R.string.network_error));
                    }
                }
            }
        });
    }

    /**
     * tabIndexes[0] shows the crown message and tabIndexes[1] shows the tip, while any other index
     * hides both. If two entries were equal, the first branch would win.
     */
    public void updateCrownVisibility(int currentIndex) {
        if (currentIndex == AppConfig.tabIndexes[0]) {
            crownMsg.setVisibility(VISIBLE);
            crownTip.setVisibility(GONE);
        } else if (currentIndex == AppConfig.tabIndexes[1]) {
            crownMsg.setVisibility(GONE);
            crownTip.setVisibility(VISIBLE);
        } else {
            crownMsg.setVisibility(GONE);
            crownTip.setVisibility(GONE);
        }
    }
}
