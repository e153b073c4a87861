/*
 * Shows a swipeable guide of four full-screen slide images with a row of dots marking the page.
 * After the slides, it offers a login button if there is no access token and an enter button if
 * there is one. The views and adapter are created first, then initPager adds the slides to the
 * adapter's list and attaches the pager. Page changes move the highlighted dot and show the bottom
 * panel on the last page. Opening the guide stores 2 in the lastGuideVersion preference, and
 * closing it without a token sets showUpgrade to false.
 */
package com.cyvonex.app_school.framework;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.cyvonex.android.router.RouterManager;
import com.cyvonex.app_school.R;
import com.cyvonex.app_school.cookies.LoginManager;
import com.cyvonex.app_school.adapter.ViewPagerAdapter;
import com.cyvonex.app_school.base.BaseActivity;
import com.cyvonex.app_school.preferences.AppPreferences;
import com.cyvonex.app_school.preferences.ParentPreferences;
import com.cyvonex.app_school.analytics.PageViewTracker;
import com.cyvonex.app_school.util.prefs.SpHelper;

import java.util.ArrayList;

@Route(path = "/app/guide", extras = 8 | 0x10)
public class GuideActivity extends BaseActivity {

    /**
     * Each entry gives one page and one dot; every page count in this class comes from this
     * array's length.
     */
    private static final int[] slideImages = {
            R.drawable.slide_1,
            R.drawable.slide_2,
            R.drawable.slide_3,
            R.drawable.slide_4
    };

    //views
    private ViewPager pager;
    private ViewPagerAdapter pagerAdapter;
    private LinearLayout dotLayout;
    /**
     * One indicator per slide, at the same index as its slide.
     */
    private TextView[] dots;
    private LayoutInflater inflater;
    private View loginButton;
    private RelativeLayout bottomLayout;
    private View enterButton;
    /**
     * Read once in initPager, so the choice between the login and enter buttons is fixed when the
     * activity is created.
     */
    private String userToken;

    //viewpager items
    private ArrayList<View> pageViews;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        initViews();
        initPager();
        // Written in onCreate, so the value is stored even if the user leaves before the last
        // slide.
        SpHelper.putInt2(AppPreferences.getInstance(this).lastGuideVersion, 2);
    }

    @Override
    protected void onResume() {
        super.onResume();
        PageViewTracker.trackEnter("guideline_view");
    }

    @Override
    protected void onPause() {
        super.onPause();
        PageViewTracker.trackExit("guideline_view");
    }

    private void initViews() {
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dotLayout = (LinearLayout) findViewById(R.id.dot_layout);
        loginButton = findViewById(R.id.tv_to_login);
        bottomLayout = (RelativeLayout) findViewById(R.id.mBottomLayout);
        // With more than one slide, the bottom panel stays hidden until onPageSelected reaches the
        // last page.
        if (slideImages.length > 1) {
            bottomLayout.setVisibility(View.GONE);
        }
        enterButton = findViewById(R.id.mEnter);
        pageViews = new ArrayList<>();
        pager = (ViewPager) findViewById(R.id.viewpager);
        // The adapter receives the list while it is still empty; initPager fills it before calling
        // setAdapter.
        pagerAdapter = new ViewPagerAdapter(pageViews);
        // Must run after inflater is set, because initDots inflates each indicator with it.
        initDots();
    }

    private void initPager() {
        userToken = LoginManager.getInstance(this).getAccessToken();
        ImageView imageView;
        LinearLayout.LayoutParams lParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
        for (int i = 0; i < slideImages.length; i++) {
            imageView = new ImageView(this);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setLayoutParams(lParams);
            imageView.setImageResource(slideImages[i]);
            pageViews.add(imageView);
        }

        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(new PageChangeListener());

        if (TextUtils.isEmpty(userToken)) {
            //没登陆
            loginButton.setVisibility(View.VISIBLE);
            enterButton.setVisibility(View.GONE);
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens login with enter_from set to 3 and does not finish the guide.
                    RouterManager.getInstance().buildPostcard("/user/login")
                            .withInt("enter_from", 3).navigation();
                }
            });

        } else {
            //已经登陆过
            loginButton.setVisibility(View.GONE);
            enterButton.setVisibility(View.VISIBLE);
            enterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The guide finishes after navigating home, so pressing back does not return
                    // to it.
                    RouterManager.getInstance().buildPostcard("/app/home").navigation();
                    GuideActivity.this.finish();
                }
            });
        }

    }

    private void initDots() {
        dots = new TextView[slideImages.length];
        dotLayout.removeAllViews();
        for (int i = 0; i < dots.length; i++) {
            View dotView = inflater.inflate(R.layout.guide_indicator, null);
            dots[i] = (TextView) dotView.findViewById(R.id.indicator);
            dotLayout.addView(dotView);
        }
        selectDot(0);
    }

    /**
     * Highlights the dot at position, resets the others, and hides the whole dot row on the last
     * page. With four slides, position 3 hides the dots, while positions 0 to 2 show them with one
     * highlighted.
     */
    private void selectDot(int position) {
        for (int i = 0; i < dots.length; i++) {
            if (i == position) {
                dots[position].setBackgroundResource(R.drawable.guide_dot_select_shape);
            } else {
                dots[i].setBackgroundResource(R.drawable.guide_dot_normal_shape);
            }
            if (position == dots.length - 1) {
                dotLayout.setVisibility(View.GONE);
            } else {
                dotLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The token is checked again at destroy, so a login completed while the guide was open
        // skips this write.
        if (TextUtils.isEmpty(LoginManager.getInstance(this).getAccessToken())) {
            SpHelper.putBoolean2(ParentPreferences.getInstance(this).showUpgrade, false);
        }
    }

    class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            selectDot(position);
            // The bottom panel appears only on the last page and hides again when the user swipes
            // back.
            if (position == slideImages.length - 1) {
                bottomLayout.setVisibility(View.VISIBLE);
            } else {
                bottomLayout.setVisibility(View.GONE);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    @Override
    public void onTokenValid() {
        finish();
    }
}
