/*
 * Shows the signed-in user's profile screen. onCreate inflates the layout, initViews finds the
 * views and wires the four in-layout edit dialogs, and initData fills each row from
 * UserInfoManager and makes this activity the click handler. Tapping a row makes the matching
 * dialog visible and seeds it with the stored value. The back key closes the first visible dialog
 * in a fixed order before finishing. The age, englishName, gender and avatarKey fields hold
 * pending edit values: saveField writes them to UserInfoManager, and hideEditDialogs shows them in
 * the rows.
 */
package com.cyvonex.app_school.framework;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonex.app_school.R;
import com.cyvonex.app_school.analytics.page.PageTracker;
import com.cyvonex.app_school.base.BaseActivity;
import com.cyvonex.app_school.config.AvatarConfig;
import com.cyvonex.app_school.user.UserInfoManager;
import com.cyvonex.app_school.user.profile.presenter.ProfilePresenter;
import com.cyvonex.app_school.util.AppUtils;
import com.cyvonex.app_school.util.dialog.ConfirmDialog;
import com.cyvonex.app_school.view.EditAgeDialogView;
import com.cyvonex.app_school.view.EditGenderDialogView;
import com.cyvonex.app_school.view.EditIconDialogView;
import com.cyvonex.app_school.view.EditNameDialogView;
import com.cyvonex.app_school.view.LoadingView;

/**
 * 我
 */

public class MeActivity extends BaseActivity implements View.OnClickListener{
    private TextView backImageView;
    private TextView chineseNameText;
    private TextView schoolNameText;
    private RelativeLayout avatarLayout;
    private ImageView avatarImage;

    private RelativeLayout englishNameLayout;
    private RelativeLayout genderLayout;
    private RelativeLayout ageLayout;

    private TextView englishNameText;
    private TextView genderText;
    private TextView ageText;
    private TextView logoutView;
    private TextView versionText;

    private EditNameDialogView englishNameDialog;
    private EditGenderDialogView genderDialog;
    private EditAgeDialogView ageDialog;
    private EditIconDialogView iconDialog;
    ProfilePresenter profilePresenter;
    UserInfoManager userInfo;
    String avatarKey;
    LoadingView loadingView;
    String englishName;
    /**
     * Starts at -1, neither 0 nor 1, so hideEditDialogs leaves the gender text as it was until a
     * gender has been picked.
     */
    int gender = -1;
    int age = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_me);
        // initViews must run first, because initData calls setOnClickListener on the views it
        // looks up; reversing the two calls would dereference null fields.
        initViews();
        initData();
    }



    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause under the same page name, so each visible stretch of
        // the screen is timed once.
        PageTracker.onPageStart("me_view");
    }

    @Override
    protected void onPause() {
        super.onPause();
        PageTracker.onPageEnd("me_view");
    }

    private void initViews(){
        backImageView = (TextView) findViewById(R.id.mBackImg);
        logoutView = (TextView) findViewById(R.id.mLogoutView);
        avatarLayout = (RelativeLayout) findViewById(R.id.mAvatarLayout);
        avatarImage = (ImageView) findViewById(R.id.mAvatar);
        englishNameLayout = (RelativeLayout) findViewById(R.id.mEnglishNameLayout);
        genderLayout = (RelativeLayout) findViewById(R.id.mGenderLayout);
        ageLayout = (RelativeLayout) findViewById(R.id.mAgeLayout);

        englishNameText = (TextView) findViewById(R.id.mEnglishNameText);
        genderText = (TextView) findViewById(R.id.mGenderText);
        ageText = (TextView) findViewById(R.id.mAgeText);
        versionText = (TextView) findViewById(R.id.mVersionTxt);

        englishNameDialog = (EditNameDialogView) findViewById(R.id.edit_english_name_view);
        genderDialog = (EditGenderDialogView) findViewById(R.id.edit_gender_view);
        ageDialog = (EditAgeDialogView) findViewById(R.id.edit_age_view);
        iconDialog = (EditIconDialogView) findViewById(R.id.edit_icon_view);
        loadingView = (LoadingView) findViewById(R.id.loadingView);
        chineseNameText = (TextView)findViewById(R.id.mChineseNameText);
        schoolNameText = (TextView)findViewById(R.id.mSchoolNameText);
        // Reset here and set to true in onDestroy, so code holding a reference to this activity
        // can check whether it has been torn down.
        destroyed = false;

        bindDialogListeners();
    }

    private void bindDialogListeners() {
        // The presenter and the four dialog listeners all receive this activity, which is how
        // dialog events get back to its fields and methods.
        profilePresenter = new ProfilePresenterImpl(this);
        englishNameDialog.setSaveButtonOnClickListener(new SaveNameListener(this));

        genderDialog.setGenderItemOnClickListener(new GenderSelectListener(this));
        ageDialog.setAgeItemOnClickListener(new AgeSelectListener(this));
        iconDialog.setIconItemOnClickListener(new IconSelectListener(this));
    }

    // field: 0 = age, 1 = english name, 2 = gender, 3 = avatar
    private void saveField(int field) {
        // Unknown field codes fall through the switch and write nothing.
        switch (field) {
            case 0:
                userInfo.setAge(age);
                break;
            case 1:
                userInfo.setEnglishName(englishName);
                break;
            case 2:
                userInfo.setGender(gender);
                break;
            case 3:
                userInfo.setAvatarKey(avatarKey);
                break;
        }
    }

    /**
     * Each dialog is checked independently, so one call can close several. Each closed row is
     * refreshed from the pending fields rather than from UserInfoManager, and its text is switched
     * from the placeholder gray to the normal dark color.
     */
    final void hideEditDialogs() {
        if (ageDialog.getVisibility() == View.VISIBLE) {
            ageDialog.setVisibility(View.GONE);
            ageText.setText(String.valueOf(age) + getString(R.string.age_text));
            ageText.setTextColor(getResources().getColor(R.color.color_black_3));
        }
        if (englishNameDialog.getVisibility() == View.VISIBLE) {
            englishNameDialog.setVisibility(View.GONE);
            englishNameText.setText(englishName);
            englishNameText.setTextColor(getResources().getColor(R.color.color_black_3));
        }
        if (genderDialog.getVisibility() == View.VISIBLE) {
            genderDialog.setVisibility(View.GONE);
            // 0 = girl, 1 = boy
            if (gender == 0) genderText.setText(getString(R.string.girl));
            else if (gender == 1) genderText.setText(getString(R.string.boy));
            genderText.setTextColor(getResources().getColor(R.color.color_black_3));
        }
        if (iconDialog.getVisibility() == View.VISIBLE) {
            iconDialog.setVisibility(View.GONE);
            // An unset or unknown avatarKey falls back to the first icon through
            // getAvatarResource.
            avatarImage.setImageResource(getAvatarResource(avatarKey));
        }
    }

    private void initData(){
        userInfo = UserInfoManager.getInstance(this);

        backImageView.setOnClickListener(MeActivity.this);
        logoutView.setOnClickListener(MeActivity.this);
        avatarLayout.setOnClickListener(MeActivity.this);
        englishNameLayout.setOnClickListener(MeActivity.this);
        genderLayout.setOnClickListener(MeActivity.this);
        ageLayout.setOnClickListener(MeActivity.this);

        String englishName = userInfo.getEnglishName();
        // TextUtils.isEmpty treats both null and "" as missing, so either shows the gray "please
        // edit" placeholder.
        if (TextUtils.isEmpty(englishName)) {
            englishNameText.setText(getString(R.string.please_edit));
            englishNameText.setTextColor(getResources().getColor(R.color.colorGray_9));
        } else {
            englishNameText.setText(englishName);
            englishNameText.setTextColor(getResources().getColor(R.color.color_black_3));
        }

        int gender = userInfo.getGender();
        // Only 0 and 1 are recognised as genders; any other stored value, such as -1, shows the
        // gray "please choose" placeholder.
        if (gender == 0) {
            genderText.setText(getString(R.string.girl));
            genderText.setTextColor(getResources().getColor(R.color.color_black_3));
        } else if (gender == 1) {
            genderText.setText(getString(R.string.boy));
            genderText.setTextColor(getResources().getColor(R.color.color_black_3));
        } else {
            genderText.setText(getString(R.string.please_choose));
            genderText.setTextColor(getResources().getColor(R.color.colorGray_9));
        }

        int age = userInfo.getAge();
        // A stored age of 0 counts as unset. Any other value is shown as the number followed by
        // the age suffix, so 7 becomes "7" plus R.string.age_text.
        if (age == 0) {
            ageText.setText(getString(R.string.please_choose));
            ageText.setTextColor(getResources().getColor(R.color.colorGray_9));
        } else {
            ageText.setText(String.valueOf(age) + getString(R.string.age_text));
            ageText.setTextColor(getResources().getColor(R.color.color_black_3));
        }

        String avatarKey = userInfo.getAvatar();
        avatarImage.setImageResource(getAvatarResource(avatarKey));

        chineseNameText.setText(userInfo.getChineseName());
        // The school and class names are joined with a single space into one line.
        schoolNameText.setText(userInfo.getSchoolName() + " " + userInfo.getClassName());
        String version = AppUtils.getVersionName(this);
        versionText.setText("V"+version);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.mBackImg:
                finish();
                break;
            case R.id.mAvatarLayout:
                //编辑头像
                iconDialog.setVisibility(View.VISIBLE);
                // Preselects the icon whose key matches the stored avatar, and ends on index 0
                // when none matches. For a match at index 2, setChooseIcon is called with 0, 0,
                // then 2, and the loop breaks.
                String key = userInfo.getAvatar();
                for (int i = 0; i < AvatarConfig.AVATAR_KEYS.length; i++) {
                    if (TextUtils.equals(key, AvatarConfig.AVATAR_KEYS[i])) {
                        iconDialog.setChooseIcon(i);
                        break;
                    }
                    iconDialog.setChooseIcon(0);
                }
                break;
            case R.id.mLogoutView:
                //退出登录
                showLogoutDialog();
                break;
            case R.id.mEnglishNameLayout:
                //编辑英文名
                englishNameDialog.setVisibility(View.VISIBLE);
                // The dialog is seeded from the stored value, not from the pending englishName
                // field.
                englishNameDialog.setName(userInfo.getEnglishName());
                break;
            case R.id.mGenderLayout:
                //编辑性别
                genderDialog.setVisibility(View.VISIBLE);
                genderDialog.setGender(userInfo.getGender());
                break;
            case R.id.mAgeLayout:
                //编辑年龄
                ageDialog.setVisibility(View.VISIBLE);
                ageDialog.setAge(userInfo.getAge());
                break;
        }
    }

    private void showLogoutDialog() {
        // Confirm and cancel get separate listener objects, each holding this activity.
        LogoutConfirmListener clickListener = new LogoutConfirmListener(this);
        LogoutCancelListener cancelListener = new LogoutCancelListener(this);

        ConfirmDialog.show(this,
                getString(R.string.logout_dialog_title),
                getString(R.string.ok),
                clickListener,
                getString(R.string.cancel_button_text),
                cancelListener, null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consume = false;
        // Key code 4 is KeyEvent.KEYCODE_BACK. Every other key returns false without reaching
        // super, leaving it unhandled here.
        if (keyCode == 4) {
            handleBackPress();
            consume = true;
        }
        return consume;
    }

    private void handleBackPress() {
        // Each back press closes only one dialog, checked in the order icon, name, gender, age.
        // The activity finishes only when none of them is visible.
        if (iconDialog.getVisibility() == View.VISIBLE) {
            iconDialog.setVisibility(View.GONE);
        } else if (englishNameDialog.getVisibility() == View.VISIBLE) {
            englishNameDialog.setVisibility(View.GONE);
        } else if (genderDialog.getVisibility() == View.VISIBLE) {
            genderDialog.setVisibility(View.GONE);
        } else if (ageDialog.getVisibility() == View.VISIBLE) {
            ageDialog.setVisibility(View.GONE);
        } else
            finish();
    }

    /**
     * 通过头像key获取头像资源文件
     */
    private int getAvatarResource(String key) {
        // AVATAR_KEYS and AVATAR_ICONS are read as parallel arrays by index. TextUtils.equals
        // returns false for a null key against a non-null entry, so a null key falls through to
        // the default.
        for (int i = 0; i < AvatarConfig.AVATAR_KEYS.length; i++) {
            if (TextUtils.equals(key, AvatarConfig.AVATAR_KEYS[i])) {
                return AvatarConfig.AVATAR_ICONS[i];
            }

        }
        // Unknown or null keys get the first icon, which requires AVATAR_ICONS to be non-empty.
        return AvatarConfig.AVATAR_ICONS[0];
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyed = true;
    }

    boolean destroyed;

}
