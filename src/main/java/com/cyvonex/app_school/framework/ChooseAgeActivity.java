/*
 * Shows a grid of age icons from 4 to 12. Tapping one highlights it and enables the next button.
 * The click posts the chosen age through updateUser; on success it logs a trigger event, routes to
 * /app/home and finishes. Request callbacks check the destroyed flag, set in onDestroy, before
 * touching any view.
 */
package com.cyvonex.app_school.framework;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import com.cyvonex.android.router.RouterManager;
import com.cyvonex.app_school.R;
import com.cyvonex.app_school.analytics.ClickTracker;
import com.cyvonex.app_school.analytics.PageViewTracker;
import com.cyvonex.app_school.analytics.TriggerTracker;
import com.cyvonex.app_school.base.BaseActivity;
import com.cyvonex.app_school.net.ApiClient;
import com.cyvonex.app_school.api.UserApi;
import com.cyvonex.app_school.network.subscriber.ApiSubscriber;
import com.cyvonex.app_school.ad.JsonBuilder;
import com.cyvonex.app_school.ad.ToastUtil;
import com.cyvonex.app_school.bean.ErrorMessage;
import com.cyvonex.app_school.config.AppConfig;
import com.cyvonex.app_school.view.LoadingView;

import java.util.ArrayList;
import java.util.HashMap;

public class ChooseAgeActivity extends BaseActivity implements View.OnClickListener {

    private GridView ageGrid;
    private Button nextButton;
    /**
     * Stays 0 until a grid item is tapped.
     */
    private int selectedAge;
    private static String USER_NAME_KEY = "user_name";

    private LoadingView loadingView;
    /**
     * Read by request callbacks so they skip view updates once onDestroy has run.
     */
    private boolean destroyed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_age);
        initViews();
        destroyed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        PageViewTracker.trackEnter("choose_age_view");
    }

    @Override
    protected void onPause() {
        super.onPause();
        PageViewTracker.trackExit("choose_age_view");
    }

    private void initViews() {
        ageGrid = (GridView) findViewById(R.id.age_grid_view);
        nextButton = (Button) findViewById(R.id.go_to_main_activity);
        loadingView = (LoadingView) findViewById(R.id.loadingView);
        nextButton.setOnClickListener(this);
        // setOnClickListener makes a view clickable, so this must come after it to keep the button
        // inactive until an age is tapped.
        nextButton.setClickable(false);
        ArrayList<HashMap<String, Object>> lstImageItem = new ArrayList<HashMap<String, Object>>();
        lstImageItem.clear();
        // One map per age icon; its "ItemImage" key is bound by the adapter to R.id.age_view.
        for (int i = 0; i < AppConfig.ageNormalIcons.length; i++) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("ItemImage", AppConfig.ageNormalIcons[i]);
            lstImageItem.add(map);
        }
        SimpleAdapter saImageItems = new SimpleAdapter(this, lstImageItem,
                R.layout.layout_choose_age_item,
                new String[]{"ItemImage"},
                new int[]{R.id.age_view});
        ageGrid.setAdapter(saImageItems);

        ageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                nextButton.setClickable(true);
                //position为 点击的图片位置，即第几项
                for (int j = 0; j < AppConfig.ageSelectedIcons.length; j++) {
                    if (position == j) {
                        ((ImageView) parent.getChildAt(j)).setImageResource(AppConfig.ageSelectedIcons[position]);
                        selectedAge = j + 4;
                    } else {
                        ((ImageView) parent.getChildAt(j)).setImageResource(AppConfig.ageNormalIcons[j]);
                    }
                }
                // Switches the button to its active background once a choice exists.
                nextButton.setBackgroundResource(R.drawable.small_orange_button_1_selector);

            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.go_to_main_activity:
                ClickTracker.track(new ClickTracker.ClickEvent("school_app_jinrushouye_click"));
                // Blocks repeat taps while the request runs; each callback turns it back on.
                nextButton.setClickable(false);
                loadingView.setVisibility(View.VISIBLE);
                // The age is frozen here, so the event reports the value at click time even if
                // selectedAge changes later.
                final int age = selectedAge;
                // Sends a body of the form {"age": n}.
                String json = JsonBuilder.create().addInt("age", age).toJsonString();
                final RequestBody update = RequestBody.create(MediaType.parse("application/json"), json);
                addSubscription(ApiClient.getClient(true).create(UserApi.class).updateUser(update).subscribe(new ApiSubscriber<Void>(true) {
                            @Override
                            public void onSuccess(Void userInfo) {
                                // The success event is logged even when the activity is already
                                // destroyed; only the UI steps are guarded.
                                TriggerTracker.TriggerEvent event = new TriggerTracker.TriggerEvent("school_app_xuanzenianling_success");
                                event.setAppStatusCode(age);
                                TriggerTracker.track(event);
                                if (!destroyed) {
                                    nextButton.setClickable(true);
                                    loadingView.setVisibility(View.GONE);
                                    RouterManager.getInstance().buildPostcard("/app/home").navigation();
                                    finish();
                                }
                            }

                            @Override
                            public boolean onApiError(int code, ErrorMessage errorMessage) {
                                if (!destroyed) {
                                    nextButton.setClickable(true);
                                    loadingView.setVisibility(View.GONE);
                                    ToastUtil.show(ChooseAgeActivity.this,
                                            getString(R.string.edit_info_error));
                                }
                                return true;
                            }

                            @Override
                            public boolean onOtherError(Throwable e) {
                                if (!destroyed) {
                                    nextButton.setClickable(true);
                                    loadingView.setVisibility(View.GONE);
                                    ToastUtil.show(ChooseAgeActivity.this,
                                            getString(R.string.network_error));
                                }
                                // Both error paths return true after an optional toast.
                                return true;}
                        }
                ));
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Set after super.onDestroy; pending callbacks see it and leave the views alone.
        destroyed = true;
    }
}
