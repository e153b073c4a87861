/*
 * Shows and edits the signed-in child's profile screen, switching between an info panel and two
 * book-list tabs that are built on first use. Each edit dialog's listener stores the chosen value
 * in a field, shows the spinner and calls updateUserInfo, which posts a one-field JSON body. Only
 * when the server succeeds are the values saved into LoginManager and the matching dialog closed
 * by refreshViews. A custom avatar moves through picker, onActivityResult, upload token, Qiniu
 * upload, sync and applyAvatar, each step started from the previous success callback. School
 * migration posts an invitation code and, on success, shows a view whose button logs out, while
 * back presses close the topmost open dialog before finishing.
 */
package com.cyvonex.app_school.framework.mycenter;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.qiniu.android.http.ResponseInfo;
import com.cyvonex.android.router.RouterManager;
import com.cyvonex.app_school.R;
import com.cyvonex.app_school.analytics.ClickTracker;
import com.cyvonex.app_school.analytics.PageViewTracker;
import com.cyvonex.app_school.analytics.TriggerTracker;
import com.cyvonex.app_school.base.BaseActivity;
import com.cyvonex.app_school.bean.AvatarUploadInfo;
import com.cyvonex.app_school.bean.ErrorMessage;
import com.cyvonex.app_school.bean.Migration;
import com.cyvonex.app_school.bean.SyncAvatarInfo;
import com.cyvonex.app_school.bean.SyncAvatarResult;
import com.cyvonex.app_school.config.AppConfig;
import com.cyvonex.app_school.cookies.LoginManager;
import com.cyvonex.app_school.framework.avatar.AvatarHelper;
import com.cyvonex.app_school.net.ApiClient;
import com.cyvonex.app_school.picturebookrecord.model.PicBookInfo;
import com.cyvonex.app_school.api.MainApi;
import com.cyvonex.app_school.api.UserApi;
import com.cyvonex.app_school.network.subscriber.ApiSubscriber;
import com.cyvonex.app_school.preferences.AppPreferences;
import com.cyvonex.app_school.upload.UploadHelper;
import com.cyvonex.app_school.upload.UploadListener;
import com.cyvonex.app_school.upload.UploadTask;
import com.cyvonex.app_school.ad.JsonBuilder;
import com.cyvonex.app_school.ad.NetworkUtils;
import com.cyvonex.app_school.ad.StringUtils;
import com.cyvonex.app_school.ad.ToastUtil;
import com.cyvonex.app_school.dialog.CircleCropTransformation;
import com.cyvonex.app_school.util.prefs.SpHelper;
import com.cyvonex.app_school.ad.click.RouterCommands;
import com.cyvonex.app_school.view.CrownImageView;
import com.cyvonex.app_school.view.EditAgeDialogView;
import com.cyvonex.app_school.view.EditGenderDialogView;
import com.cyvonex.app_school.view.EditIconDialogView;
import com.cyvonex.app_school.view.EditMigrationView;
import com.cyvonex.app_school.view.EditNameDialogView;
import com.cyvonex.app_school.view.LoadingView;
import com.cyvonex.app_school.view.MigrationSchoolSuccessView;
import com.cyvonex.app_school.view.SelectGradeView;

import java.net.URLEncoder;

/**
 * The route path lets RouterManager and ARouter open this screen; an optional "tab" extra picks
 * the starting tab.
 */
@Route(path = "/user/userHome")
public class MeActivity extends BaseActivity implements View.OnClickListener, ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Stay -1 until the gender or age dialog reports a choice; refreshViews later renders these
     * pending values once the server accepts them.
     */
    private int genderValue = -1;
    private int ageValue = -1;
    /**
     * Both are 1-based, which is what the server and LoginManager store; every grade or class name
     * lookup subtracts 1 again.
     */
    private int gradeNum;
    private int classNum;
    /**
     * Holds the name sent to the server so refreshViews can display it after the update succeeds.
     */
    private String pendingName;
    /**
     * Two-digit preset avatar id built from the icon dialog position, such as "03" for position 2.
     */
    private String avatarIcon;
    private AvatarHelper avatarManager;
    private boolean isMigrated;
    private MigrationSchoolSuccessView migrationSuccessView;
    private EditMigrationView editMigrationView;
    /**
     * Set in onDestroy so late network callbacks in updateUserInfo skip touching views.
     */
    private boolean isDestroyed;
    private SelectGradeView selectGradeView;
    private LoginManager userInfoManager;
    private LoadingView loadingView;
    /**
     * Tab selector read by selectInitialTab: "1" selects record books, "2" selects test books,
     * anything else selects the info panel.
     */
    String initialTab = "0";
    private EditIconDialogView editIconDialog;
    private CrownImageView crownView;
    private TextView gradeText;
    private TextView nameText;
    private TextView genderText;
    private TextView ageText;
    private ImageView avatarImage;
    private EditAgeDialogView editAgeDialog;
    private EditGenderDialogView editGenderDialog;
    private EditNameDialogView editNameDialog;
    private RelativeLayout ageLayout;
    private RelativeLayout babyGradeLayout;
    private RelativeLayout genderLayout;
    private RelativeLayout nameLayout;
    private RelativeLayout avatarLayout;
    private RelativeLayout logoutLayout;
    private TextView backButton;
    private TextView infoTab;
    private TextView cartoonTab;
    private TextView testTab;
    /**
     * Created lazily by the tab methods, so it stays null until the user first opens that tab.
     */
    private RecordBooksPager recordBooksView;
    private BooksPagerView testBooksView;
    private LinearLayout recordBooksLayout;
    private LinearLayout testBooksLayout;
    private RelativeLayout infoLayout;
    private ViewPager recordBooksPager;
    private ImageView settingIcon;
    private TextView chineseNameText;
    private TextView schoolNameText;
    private TextView schoolClassText;
    private ImageView helpIcon;
    private String helpUrl;
    private static String[] storagePermissions = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Path of the cropped image returned by the avatar picker, passed on to uploadAvatar.
     */
    private String croppedAvatarPath;
    /**
     * Lets onResume skip reloading the book pages on the first resume, which directly follows
     * onCreate.
     */
    private boolean isFirstResume = true;
    private RelativeLayout schoolMigrationLayout;
    private RelativeLayout feedbackLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_me);
        // initViews must run before initData, because initData attaches listeners and text to the
        // views that initViews looks up.
        initViews();
        initData();

        selectInitialTab(initialTab);
    }

    @Override
    protected void onResume() {
        super.onResume();

        PageViewTracker.trackEnter("me_view");
        // Runs on every resume so the crown animation and the icon dialog's crown tip reflect any
        // status change made on another screen.
        refreshUserState();
        // after first resume
        if (!isFirstResume) {
            // Reloads only the tab that is showing, and only if its view was ever built, so a
            // hidden or never-opened tab costs no request.
            if (recordBooksLayout.getVisibility() == View.VISIBLE && recordBooksView != null) {
                recordBooksView.loadPage();
            }

            if (testBooksLayout.getVisibility() == View.VISIBLE && testBooksView != null) {
                testBooksView.loadCurrentPage();
            }
        }
        isFirstResume = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        PageViewTracker.trackExit("me_view");
    }

    private void initViews() {
        // Cached once here; this flag decides whether the grade row and school lines appear or the
        // migration entry shows instead.
        isMigrated = LoginManager.getInstance(this).isInSchool();
        backButton = (TextView) findViewById(R.id.mBackImg);
        logoutLayout = (RelativeLayout) findViewById(R.id.mLogoutView);
        avatarLayout = (RelativeLayout) findViewById(R.id.mAvatarLayout);
        avatarImage = (ImageView) findViewById(R.id.iv_avatar);
        crownView = (CrownImageView) findViewById(R.id.iv_crown);
        nameLayout = (RelativeLayout) findViewById(R.id.mNameLayout);
        genderLayout = (RelativeLayout) findViewById(R.id.mGenderLayout);
        babyGradeLayout = (RelativeLayout) findViewById(R.id.mBabyGrade);
        schoolMigrationLayout = (RelativeLayout) findViewById(R.id.mScholl_migration);
        schoolMigrationLayout.setOnClickListener(this);
        ageLayout = (RelativeLayout) findViewById(R.id.mAgeLayout);
        nameText = (TextView) findViewById(R.id.tv_name);
        genderText = (TextView) findViewById(R.id.mGenderText);
        ageText = (TextView) findViewById(R.id.mAgeText);
        gradeText = (TextView) findViewById(R.id.mGradeText);
        editNameDialog = (EditNameDialogView) findViewById(R.id.edit_english_name_view);
        editGenderDialog = (EditGenderDialogView) findViewById(R.id.edit_gender_view);
        editAgeDialog = (EditAgeDialogView) findViewById(R.id.edit_age_view);
        editIconDialog = (EditIconDialogView) findViewById(R.id.edit_icon_view);
        selectGradeView = (SelectGradeView) findViewById(R.id.dialog_grade);
        editMigrationView = (EditMigrationView) findViewById(R.id.mEditMigrationView);
        migrationSuccessView = (MigrationSchoolSuccessView) findViewById(R.id.mMigrationSchoolSuccessView);
        selectGradeView.lock();
        loadingView = (LoadingView) findViewById(R.id.loadingView);
        chineseNameText = (TextView) findViewById(R.id.mChineseNameText);
        schoolNameText = (TextView) findViewById(R.id.mSchoolNameText);
        schoolClassText = (TextView) findViewById(R.id.mSchoolClassText);
        recordBooksPager = (ViewPager) findViewById(R.id.vp_record_books);
        helpIcon = (ImageView) findViewById(R.id.iv_help);

        infoTab = (TextView) findViewById(R.id.tv_info);
        cartoonTab = (TextView) findViewById(R.id.tv_cartoon);
        testTab = (TextView) findViewById(R.id.tv_test);

        infoTab.setOnClickListener(this);
        cartoonTab.setOnClickListener(this);
        testTab.setOnClickListener(this);

        infoLayout = (RelativeLayout) findViewById(R.id.layout_info);
        recordBooksLayout = (LinearLayout) findViewById(R.id.layout_record_books);
        testBooksLayout = (LinearLayout) findViewById(R.id.layout_test_books);

        settingIcon = (ImageView) findViewById(R.id.iv_setting);
        settingIcon.setOnClickListener(this);

        feedbackLayout = (RelativeLayout) findViewById(R.id.mFeedbackLayout);
        feedbackLayout.setOnClickListener(this);

        // Reset here because the flag is also read by network callbacks that may outlive an
        // earlier instance.
        isDestroyed = false;
        // An in-school user sees the grade row and the school name and class; other users see the
        // migration row, with the school lines left INVISIBLE so they still take up their space.
        if (isMigrated) {
            babyGradeLayout.setVisibility(View.VISIBLE);
            schoolMigrationLayout.setVisibility(View.GONE);

            schoolNameText.setVisibility(View.VISIBLE);
            schoolClassText.setVisibility(View.VISIBLE);
        } else {
            schoolMigrationLayout.setVisibility(View.VISIBLE);
            babyGradeLayout.setVisibility(View.GONE);

            schoolClassText.setVisibility(View.INVISIBLE);
            schoolNameText.setVisibility(View.INVISIBLE);
        }

        showInfoTab();
        bindDialogListeners();
    }
    /**
     * Wires each edit dialog to updateUserInfo with a type code: 0 age, 1 name, 2 gender, 3
     * avatar, 4 grade. The zero or empty arguments that go with a type are ignored by
     * buildRequestBody.
     */
    private void bindDialogListeners() {
        editNameDialog.setSaveButtonOnClickListener(new EditNameDialogView.SaveListener() {
            @Override
            public void onSave(final String editedName) {
                pendingName = editedName;
                loadingView.setVisibility(View.VISIBLE);
                updateUserInfo(1, editedName, 0, 0, 0, 0,"");
            }
        });
        selectGradeView.setOnSelectedGrade(new SelectGradeView.GradeListener() {
            @Override
            public void onGradeConfirmed(String grade, String classes, int gradeNum, int classNum) {
            }

            @Override
            public void onGradeChanged(String grade, String classes, int gradeNum, int classNum) {
                // The wheel gives 0-based indices, so adding 1 stores 1-based numbers; for
                // example, grade index 2 and class index 0 are sent as grade_num 3 and class_num
                // 1.
                MeActivity.this.gradeNum = gradeNum + 1;
                MeActivity.this.classNum = classNum + 1;
                loadingView.setVisibility(View.VISIBLE);
                updateUserInfo(4, "", MeActivity.this.gradeNum, MeActivity.this.classNum, 0, 0, "");
            }
        });

        editGenderDialog.setGenderItemOnClickListener(new EditGenderDialogView.GenderSelectListener() {
            @Override
            public void onGenderSelected(int sex) {
                genderValue = sex;
                loadingView.setVisibility(View.VISIBLE);
                updateUserInfo(2, "", 0, 0, sex, 0, "");
            }
        });
        editAgeDialog.setAgeItemOnClickListener(new EditAgeDialogView.AgeSelectListener() {
            @Override
            public void onAgeSelected(int position) {
                ageValue = position;
                loadingView.setVisibility(View.VISIBLE);
                updateUserInfo(0, "", 0, 0, 0, ageValue, "");
            }
        });

        editIconDialog.setIconItemOnClickListener(new EditIconDialogView.IconClickListener() {
            @Override
            public void onIconSelected(int position) {
                // Builds the preset id by prefixing "0" to the 1-based position, so position 0
                // gives "01" and position 8 gives "09". Position 9 would give "010", not "10".
                avatarIcon = ("0" + (position + 1));
                loadingView.setVisibility(View.VISIBLE);
                updateUserInfo(3, "", 0, 0, 0, 0, avatarIcon);
            }

            @Override
            public void onTakePhoto() {
                // Camera and album both open the same avatar picker route with a different mode;
                // the result comes back through onActivityResult.
                openCameraPicker();
            }

            @Override
            public void onOpenAlbum() {
                openGalleryPicker();
            }

            @Override
            public void onCrownClick() {
                openCustomerService();
            }
        });

        editMigrationView.setCompleteOnClickListener(new EditMigrationView.CompleteListener() {
            @Override
            public void onComplete(String code) {
                submitMigration(code);
            }
        });

        migrationSuccessView.setCompleteOnClickListener(new MigrationSchoolSuccessView.OnCompleteClickListener() {
            // Migration success ends the session, using the same path as the logout row.
            @Override
            public void onComplete() {
                logout();
            }
        });
    }

    /**
     * Sends the invitation code from the migration dialog. On success it swaps that dialog for the
     * success view, whose button then logs the user out.
     */
    private void submitMigration(String schoolCode) {
        loadingView.setVisibility(View.VISIBLE);
        UserApi userApi = ApiClient.getClient(true).create(UserApi.class);
        Migration migration = new Migration();
        migration.setInvitationCode(schoolCode);
        addSubscription(userApi.migrateSchool(migration)
                .subscribe(new ApiSubscriber<Void>(true) {
                    @Override
                    public void onNext(Void val) {
                        loadingView.setVisibility(View.GONE);
                        editMigrationView.setVisibility(View.GONE);
                        migrationSuccessView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public boolean onApiError(int code, ErrorMessage errorMessage) {
                        loadingView.setVisibility(View.GONE);
                        String errorMsg = errorMessage.getErrmsg();
                        // Falls back to a generic error string when the server gives no message.
                        if (TextUtils.isEmpty(errorMsg)) {
                            ToastUtil.show(MeActivity.this, getString(R.string.edit_info_error));
                        } else {
                            ToastUtil.show(MeActivity.this, errorMsg);
                        }
                        return true;
                    }

                    @Override
                    public boolean onOtherError(Throwable throwable) {
                        loadingView.setVisibility(View.GONE);
                        ToastUtil.show(MeActivity.this, getString(R.string.network_error));
                        return true;
                    }
                }));
    }

    /**
     * On API 23 and higher, storage access is a runtime permission. Without WRITE_EXTERNAL_STORAGE
     * this method only shows a toast and does not ask for the permission. Mode 2 of the picker
     * route means album; request code 99 sends the cropped result to onActivityResult.
     */
    private void openGalleryPicker() {
        if (Build.VERSION.SDK_INT > 22) {
            int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                ToastUtil.show(this, "请打开文件读写权限");
            } else {
                RouterManager.getInstance().buildPostcard("/user/selectAvatar")
                        .withInt("take_or_open", 2)
                        .navigation(MeActivity.this, 99);
            }
        } else {
            RouterManager.getInstance().buildPostcard("/user/selectAvatar")
                    .withInt("take_or_open", 2)
                    .navigation(MeActivity.this, 99);
        }
    }

    /**
     * Same as openGalleryPicker, except that mode 1 asks the picker for the camera.
     */
    private void openCameraPicker() {
        if (Build.VERSION.SDK_INT > 22) {
            int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                ToastUtil.show(this, "请打开文件读写权限");
            } else {
                RouterManager.getInstance().buildPostcard("/user/selectAvatar")
                        .withInt("take_or_open", 1)
                        .navigation(MeActivity.this, 99);
            }
        } else {
            RouterManager.getInstance().buildPostcard("/user/selectAvatar")
                    .withInt("take_or_open", 1)
                    .navigation(MeActivity.this, 99);
        }
    }

    // type: 0 age, 1 name, 2 gender, 3 avatar, 4 grade
    private void updateLocalInfo(int type, String name, int gradeNum, int classNum, int gendeerNum, int ageNum, String avatar) {
        // Runs only after the server accepted the change, so LoginManager never holds a value the
        // server rejected. An unmatched type changes nothing.
        switch (type) {
            case 1:

                userInfoManager.setZhName(name);
                break;
            case 2:

                userInfoManager.setGender(gendeerNum);
                break;
            case 0:

                userInfoManager.setAge(ageNum);
                break;
            case 3:

                userInfoManager.setAvatar(avatar);
                break;
            case 4:

                userInfoManager.setGradeNum(gradeNum);
                userInfoManager.setClassNum(classNum);
                // Converts back to 0-based indices to look up the display names, then stores their
                // concatenation, for example the name at grade index 2 followed by the name at
                // class index 0.
                userInfoManager.setNewClassName(selectGradeView.getGradeName(gradeNum - 1) + selectGradeView.getClassName(classNum - 1));
                break;
        }
    }

    /**
     * Posts a single-field update and, on success, tracks the edit, saves the value locally and
     * refreshes the UI. Both error paths hide the spinner and show a toast, and return true. The
     * isDestroyed checks keep callbacks that arrive after onDestroy from touching the views.
     */
    private void updateUserInfo(final int type, final String name, final int gradeNum, final int classNum, final int genderNum, final int ageNum, final String avatar) {
        RequestBody requestBody = buildRequestBody(type, name, gradeNum, classNum, genderNum, ageNum, avatar);
        UserApi userApi = ApiClient.getClient(true).create(UserApi.class);
        addSubscription(userApi.updateUser(requestBody)
                .subscribe(new ApiSubscriber<Void>(true) {
                    @Override
                    public void onNext(Void val) {
                        trackEditEvent(type, ageNum, avatar, genderNum);
                        // The local save happens even after onDestroy, so the stored profile
                        // matches the server when the screen is opened again.
                        updateLocalInfo(type, name, gradeNum, classNum, genderNum, ageNum, avatar);
                        if (!isDestroyed) {
                            loadingView.setVisibility(View.GONE);
                            refreshViews();
                        }
                    }

                    @Override
                    public boolean onApiError(int code, ErrorMessage errorMessage) {
                        if (!isDestroyed) {
                            loadingView.setVisibility(View.GONE);
                            String errorMsg = errorMessage.getErrmsg();
                            if (TextUtils.isEmpty(errorMsg)) {
                                ToastUtil.show(MeActivity.this, getString(R.string.edit_info_error));
                            } else {
                                ToastUtil.show(MeActivity.this, errorMsg);
                            }
                        }
                        return true;
                    }

                    @Override
                    public boolean onOtherError(Throwable throwable) {
                        if (!isDestroyed) {
                            loadingView.setVisibility(View.GONE);
                            ToastUtil.show(MeActivity.this, getString(R.string.network_error));
                        }
                        return true;
                    }
                }));
    }

    /**
     * The first parameter is the same type code that updateUserInfo and updateLocalInfo use,
     * despite its name. Each case writes only its own JSON keys, so one request changes a single
     * field; grade writes both grade_num and class_num.
     */
    private RequestBody buildRequestBody(int nickName, String name, int gradeNum, int classNum, int genderNum, int ageNum, String avatar) {
        String userBody = null;
        switch (nickName) {
            case 1:
                userBody = JsonBuilder
                        .create()
                        .addString("name", name)
                        .toJsonString();
                break;
            case 2:
                userBody = JsonBuilder
                        .create()
                        .addInt("gender", genderNum)
                        .toJsonString();
                break;
            case 0:
                userBody = JsonBuilder
                        .create()
                        .addInt("age", ageNum)
                        .toJsonString();
                break;
            case 3:
                userBody = JsonBuilder
                        .create()
                        .addString("avatar", avatar)
                        .toJsonString();
                break;
            case 4:
                userBody = JsonBuilder
                        .create()
                        .addInt("grade_num", gradeNum)
                        .addInt("class_num", classNum)
                        .toJsonString();
                break;
        }

        // Sent as application/json.
        return RequestBody.create(MediaType.parse("application/json"), userBody);
    }

    /**
     * Sends a success trigger event for age (type 0), avatar (type 3) and gender (type 2) edits
     * only; name and grade edits are not tracked here.
     */
    private void trackEditEvent(int whichSide, int ageValue, String avatar, int genderValue) {
        TriggerTracker.TriggerEvent triggerEvent = null;
        if (whichSide == 0) {
            triggerEvent = new TriggerTracker.TriggerEvent("school_app_xuanzenianling_success");
            triggerEvent.setAppStatusCode(ageValue);
            TriggerTracker.track(triggerEvent);
        } else if (whichSide == 3) {
            triggerEvent = new TriggerTracker.TriggerEvent("school_app_genghuantouxaing_success");
            triggerEvent.setAppStatusDescription(avatar);
            TriggerTracker.track(triggerEvent);
        } else if (whichSide == 2) {
            triggerEvent = new TriggerTracker.TriggerEvent("school_app_genghuanxingbie_success");
            triggerEvent.setAppStatusCode(genderValue);
            TriggerTracker.track(triggerEvent);
        }
    }

    /**
     * Works out which field was just saved from the one edit dialog still open, closes it and
     * shows the pending field value. Each edit opens a single dialog, so normally only one branch
     * runs.
     */
    private void refreshViews() {
        if (editAgeDialog.getVisibility() == View.VISIBLE) {
            editAgeDialog.setVisibility(View.GONE);
            // ageValue is the raw value from the age dialog, shown with the age suffix string, for
            // example 6 followed by that suffix.
            ageText.setText(String.valueOf(ageValue) + getString(R.string.age_text));
            ageText.setTextColor(getResources().getColor(R.color.color_black_3));
        }
        if (editNameDialog.getVisibility() == View.VISIBLE) {
            editNameDialog.setVisibility(View.GONE);
            nameText.setText(pendingName);
            chineseNameText.setText(pendingName);
            nameText.setTextColor(getResources().getColor(R.color.color_black_3));
        }
        if (editGenderDialog.getVisibility() == View.VISIBLE) {
            editGenderDialog.setVisibility(View.GONE);
            // A value other than 0 or 1 leaves the old gender label in place and only changes its
            // colour.
            if (genderValue == 0) {
                genderText.setText(getString(R.string.girl));
            } else if (genderValue == 1) {
                genderText.setText(getString(R.string.boy));
            }
            genderText.setTextColor(getResources().getColor(R.color.color_black_3));
        }
        if (editIconDialog.getVisibility() == View.VISIBLE) {
            editIconDialog.setVisibility(View.GONE);
            editIconDialog.setPhotoLayoutVisible(false);
            // Preset ids map to bundled drawables; an id not found in AppConfig.avatarIds falls
            // back to the first icon.
            int resId = getIconResId(avatarIcon);
            avatarImage.setImageResource(resId);
        }
        if (selectGradeView.getVisibility() == View.VISIBLE) {
            selectGradeView.setVisibility(View.GONE);
            // gradeNum and classNum are 1-based here, so 1 is subtracted again for the 0-based
            // name lookups.
            String gradeName = selectGradeView.getGradeName(gradeNum - 1) + selectGradeView.getClassName(classNum - 1);
            gradeText.setText(gradeName);
            schoolClassText.setText(gradeName);
        }
    }

    /**
     * Fills the info panel from the values stored in LoginManager and attaches the remaining click
     * listeners. Empty or zero values show a grey prompt instead of data.
     */
    private void initData() {
        avatarManager = AvatarHelper.getInstance();
        userInfoManager = LoginManager.getInstance(this);
        backButton.setOnClickListener(this);
        logoutLayout.setOnClickListener(this);
        avatarLayout.setOnClickListener(this);
        nameLayout.setOnClickListener(this);
        genderLayout.setOnClickListener(this);
        ageLayout.setOnClickListener(this);
        babyGradeLayout.setOnClickListener(this);
        helpIcon.setOnClickListener(this);

        String name = userInfoManager.getZhName();
        if (TextUtils.isEmpty(name)) {
            nameText.setText(getString(R.string.please_edit));
            nameText.setTextColor(getResources().getColor(R.color.colorGray_9));
        } else {
            nameText.setText(name);
            nameText.setTextColor(getResources().getColor(R.color.color_black_3));
        }

        int gender = userInfoManager.getGender();
        // 0 is shown as girl and 1 as boy; any other stored value, such as the unset -1, shows the
        // grey choose prompt.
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

        int age = userInfoManager.getAge();
        // Age 0 is treated as not set.
        if (age == 0) {
            ageText.setText(getString(R.string.please_choose));
            ageText.setTextColor(getResources().getColor(R.color.colorGray_9));
        } else {
            ageText.setText(String.valueOf(age) + getString(R.string.age_text));
            ageText.setTextColor(getResources().getColor(R.color.color_black_3));
        }


        loadAvatar(userInfoManager);
        chineseNameText.setText(userInfoManager.getZhName());
        schoolNameText.setText(userInfoManager.getSchoolName());
        int gradeNumber = userInfoManager.getGradeNum();
        int classNumber = userInfoManager.getClassNum();
        // Stored numbers are 1-based, so 1 is subtracted for the name lookups; a stored 0 would
        // pass index -1 to SelectGradeView.
        String gradeName = selectGradeView.getGradeName(gradeNumber - 1) + selectGradeView.getClassName(classNumber - 1);
        gradeText.setText(gradeName);
        schoolClassText.setText(gradeName);

        helpUrl = SpHelper.getStringWithSuffix(AppPreferences.getInstance(this).guideH5Url, "");
        // The help icon is hidden when no guide URL is configured, so openHelpPage only runs with
        // a non-empty helpUrl.
        if (StringUtils.isEmpty(helpUrl)) {
            helpIcon.setVisibility(View.GONE);
        } else {
            helpIcon.setVisibility(View.VISIBLE);
        }
    }

    private void refreshUserState() {
        updateCrown(userInfoManager);
        editIconDialog.setCrownStatus(userInfoManager.getCrownStatus());
        editIconDialog.updateCrownTip();
    }

    /**
     * Each of the three tab methods sets the selected state on exactly one tab label and shows
     * exactly one of the three content layouts.
     */
    private void showInfoTab() {
        infoTab.setSelected(true);
        cartoonTab.setSelected(false);
        testTab.setSelected(false);

        infoLayout.setVisibility(View.VISIBLE);
        recordBooksLayout.setVisibility(View.GONE);
        testBooksLayout.setVisibility(View.GONE);
    }

    private void showRecordBooksTab() {
        infoTab.setSelected(false);
        cartoonTab.setSelected(true);
        testTab.setSelected(false);

        // The child count acts as a built-once flag: the pager view is created and added only on
        // the first visit. Later visits just toggle visibility, and onResume reloads it.
        if (recordBooksLayout.getChildCount() == 0) {
            recordBooksView = new RecordBooksPager(this);
            recordBooksLayout.addView(recordBooksView.root);
        }

        infoLayout.setVisibility(View.GONE);
        recordBooksLayout.setVisibility(View.VISIBLE);
        testBooksLayout.setVisibility(View.GONE);
    }

    private void showTestBooksTab() {
        infoTab.setSelected(false);
        cartoonTab.setSelected(false);
        testTab.setSelected(true);

        // Same lazy construction as the record-books tab, using BooksPagerView's rootView.
        if (testBooksLayout.getChildCount() == 0) {
            testBooksView = new BooksPagerView(this);
            testBooksLayout.addView(testBooksView.rootView);
        }

        infoLayout.setVisibility(View.GONE);
        recordBooksLayout.setVisibility(View.GONE);
        testBooksLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        // The view id decides the action; most rows open an overlay dialog that is first filled
        // with the current stored value.
        switch (view.getId()) {
            case R.id.mBabyGrade:
                selectGradeView.setVisibility(View.VISIBLE);
                // Stored values are 1-based, so 1 is subtracted to scroll the wheels to 0-based
                // positions.
                selectGradeView.scrollWheels(userInfoManager.getGradeNum() - 1, userInfoManager.getClassNum() - 1);
                break;
            case R.id.mScholl_migration:
                editMigrationView.setVisibility(View.VISIBLE);
                break;
            case R.id.mFeedbackLayout:
                ClickTracker.track(new ClickTracker.ClickEvent("school_app_center_feedback"));

                // The target URL is URL-encoded and wrapped in the app's open scheme so
                // RouterCommands shows it in a browser; nothing is opened without a network
                // connection.
                String feedbackUrl = "vkschool://open?target=browser&url=" + URLEncoder.encode(AppConfig.studentUrl + "/student/feedback");
                if (NetworkUtils.isNetworkAvailable(MeActivity.this)) {
                    RouterCommands.executeCommand(feedbackUrl, MeActivity.this);
                } else {
                    ToastUtil.show(MeActivity.this, getString(R.string.network_error));
                }
                break;
            case R.id.mBackImg:
                finish();
                break;
            case R.id.tv_info:
                // Clicking the tab that is already shown does nothing, which also avoids
                // rebuilding or re-selecting it.
                if (infoLayout.getVisibility() != View.VISIBLE) {
                    showInfoTab();
                }
                break;
            case R.id.tv_cartoon:
                if (recordBooksLayout.getVisibility() != View.VISIBLE) {
                    showRecordBooksTab();
                }
                break;
            case R.id.tv_test:
                if (testBooksLayout.getVisibility() != View.VISIBLE) {
                    showTestBooksTab();
                }
                break;
            case R.id.mAvatarLayout:
                editIconDialog.setVisibility(View.VISIBLE);
                String avatar = userInfoManager.getAvatar();
                // A stored "0" means a custom uploaded photo, which applyAvatar sets, so no preset
                // is marked (-1). Otherwise the loop marks the matching preset, or 0 when none
                // matches.
                if (!avatar.equals("0")) {
                    // Each miss resets the choice to 0 before the break on a match. For example,
                    // if the stored id equals avatarIds[2], passes 0 and 1 select 0 and pass 2
                    // selects 2.
                    for (int i = 0; i < AppConfig.avatarIds.length; i++) {
                        if (TextUtils.equals(avatar, AppConfig.avatarIds[i])) {
                            editIconDialog.setChooseIcon(i);
                            break;
                        } else {
                            editIconDialog.setChooseIcon(0);
                        }
                    }
                } else if (avatar.equals("0")) {
                    editIconDialog.setChooseIcon(-1);
                }
                break;
            case R.id.mNameLayout:
                editNameDialog.setVisibility(View.VISIBLE);
                editNameDialog.setName(userInfoManager.getZhName());
                break;
            case R.id.mGenderLayout:
                editGenderDialog.setVisibility(View.VISIBLE);
                editGenderDialog.setGender(userInfoManager.getGender());
                break;
            case R.id.mAgeLayout:
                editAgeDialog.setVisibility(View.VISIBLE);
                editAgeDialog.setAge(userInfoManager.getAge());
                break;
            case R.id.mLogoutView:
                logout();
                break;
              case R.id.iv_setting:
                  RouterManager.getInstance().buildPostcard("/app/settings").navigation();
                break;

            case R.id.iv_help:
                openHelpPage();
                break;
        }
    }

    private void openHelpPage() {
        String url = "vkschool://open?target=browser&url=" + URLEncoder.encode(helpUrl);
        if (NetworkUtils.isNetworkAvailable(MeActivity.this)) {
            RouterCommands.executeCommand(url, MeActivity.this);
        } else {
            ToastUtil.show(MeActivity.this, getString(R.string.network_error));
        }
    }

    private void logout() {
        // Flags the stored login state through setEnabled(true) and then opens the login route.
        userInfoManager.setEnabled(true);
        RouterManager.getInstance().buildPostcard("/user/login").navigation();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every back key press is consumed and routed to handleBackPress; other keys return false
        // and keep their default handling.
        boolean intercept = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                intercept = true;
                handleBackPress();
                break;
        }
        return intercept;
    }

    /**
     * Closes only the first open overlay in this order: icon, name, gender, age, then migration.
     * If none is open the activity finishes, except while the migration success view is showing,
     * when back does nothing so the user must use its button.
     */
    private void handleBackPress() {
        if (editIconDialog.getVisibility() == View.VISIBLE) {
            editIconDialog.setVisibility(View.GONE);
            editIconDialog.setPhotoLayoutVisible(false);
        } else if (editNameDialog.getVisibility() == View.VISIBLE) {
            editNameDialog.setVisibility(View.GONE);
        } else if (editGenderDialog.getVisibility() == View.VISIBLE) {
            editGenderDialog.setVisibility(View.GONE);
        } else if (editAgeDialog.getVisibility() == View.VISIBLE) {
            editAgeDialog.setVisibility(View.GONE);
        } else if (editMigrationView.getVisibility() == View.VISIBLE) {
            editMigrationView.setVisibility(View.GONE);
        } else if (migrationSuccessView.getVisibility() != View.VISIBLE) {
            finish();
        }
    }

    /**
     * Linear search over AppConfig.avatarIds, returning the drawable at the same index in
     * AppConfig.avatarIcons; an unknown or null id returns avatarIcons[0].
     */
    private int getIconResId(String avatar) {
        int resId = AppConfig.avatarIcons[0];
        for (int i = 0; i < AppConfig.avatarIds.length; i++) {
            if (TextUtils.equals(avatar, AppConfig.avatarIds[i])) {
                resId = AppConfig.avatarIcons[i];
                break;
            }
        }
        return resId;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Set after super.onDestroy so pending updateUserInfo callbacks see it and leave the views
        // alone.
        isDestroyed = true;
        editIconDialog.onOpenRequested();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the result code is checked. A successful result without data is ignored; otherwise
        // the icon dialog closes and the cropped file starts the upload chain.
        if (resultCode == RESULT_OK) {
            if (data == null) return;

            editIconDialog.setVisibility(View.GONE);
            editIconDialog.setPhotoLayoutVisible(false);
            croppedAvatarPath = data.getStringExtra("extra_result_croped");
            uploadAvatar(croppedAvatarPath);

        }
    }
    /**
     * First step of the custom-avatar upload: it asks the server for an upload token for this file
     * name, and the token's success starts uploadToQiniu.
     */
    private void uploadAvatar(final String imgPath) {

        loadingView.setVisibility(View.VISIBLE);

        // The file name is the last path segment, for example "b.jpg" from "/x/y/b.jpg".
        String[] split = imgPath.split("/");
        final String fileName = split[split.length - 1];

        loadingView.setVisibility(View.VISIBLE);
        AvatarUploadInfo avatarUploadInfo = new AvatarUploadInfo();
        avatarUploadInfo.setFileName(fileName);
        avatarUploadInfo.setFileHostType("student_avatar");

        MainApi mainService = ApiClient.getClient(true).create(MainApi.class);
        addSubscription(mainService.getAvatarUploadToken(avatarUploadInfo)
                .subscribe(new ApiSubscriber<PicBookInfo.TokenInfo>(true) {
                    @Override
                    public void onNext(PicBookInfo.TokenInfo avatarToken) {
                        handleSuccess(avatarToken);
                    }

                    @Override
                    public boolean onApiError(int code, ErrorMessage errorMessage) {
                        loadingView.setVisibility(View.GONE);
                        // Hides the spinner and returns false, unlike onOtherError, which shows
                        // its own toast and returns true.
                        return false;
                    }

                    @Override
                    public boolean onOtherError(Throwable throwable) {
                        loadingView.setVisibility(View.GONE);
                        ToastUtil.show(MeActivity.this, getString(R.string.toast_error_net));
                        return true;
                    }

                    private void handleSuccess(PicBookInfo.TokenInfo avatarToken) {
                        uploadToQiniu(avatarToken, imgPath);
                    }
                }));
    }

    /**
     * Uploads the local file under the key and token issued by the server, in the zone it
     * returned. A success hands the Qiniu hash to syncAvatar, and a failure hides the spinner and
     * shows a toast.
     */
    private void uploadToQiniu(final PicBookInfo.TokenInfo avatarToken, final String imgPath) {
        UploadTask task = new UploadTask(imgPath, avatarToken.getKey(), avatarToken.getToken());
        task.setZone("" + avatarToken.getZone());
        UploadHelper.getInstance().upload(task, new UploadListener() {
            @Override
            public void onSuccess(UploadTask task, String hash) {
                // The token's id is converted with Integer.parseInt, which throws
                // NumberFormatException if it is not a decimal integer string.
                syncAvatar(hash, avatarToken.getKey(), Integer.parseInt(avatarToken.getId()));
            }

            @Override
            public void onFailure(UploadTask task, ResponseInfo info) {
                loadingView.setVisibility(View.GONE);
                ToastUtil.show(MeActivity.this, getString(R.string.fail_upload_avatar));
            }

            @Override
            public void onProgress(UploadTask task, double percent) {

            }
        });
    }
    /**
     * Reports the uploaded file's hash, key and token id to the server. On success the spinner is
     * hidden and applyAvatar shows the URL the server returns.
     */
    private void syncAvatar(final String hash, final String key, final int id) {
        SyncAvatarInfo syncAvatarInfo = new SyncAvatarInfo();
        syncAvatarInfo.setHash(hash);
        syncAvatarInfo.setKey(key);
        syncAvatarInfo.setId(id);

        MainApi mainService = ApiClient.getClient(true).create(MainApi.class);
        addSubscription(mainService.syncAvatar(syncAvatarInfo)
                .subscribe(new ApiSubscriber<SyncAvatarResult>(true) {
                    @Override
                    public void onNext(SyncAvatarResult syncAvatarResult) {
                        handleSuccess(syncAvatarResult);
                    }

                    @Override
                    public boolean onApiError(int code, ErrorMessage errorMessage) {
                        loadingView.setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onOtherError(Throwable throwable) {
                        loadingView.setVisibility(View.GONE);
                        ToastUtil.show(MeActivity.this, getString(R.string.toast_error_net));
                        return true;
                    }

                    private void handleSuccess(SyncAvatarResult syncAvatarResult) {
                        loadingView.setVisibility(View.GONE);

                        applyAvatar(syncAvatarResult);
                    }
                }));
    }
    /**
     * An empty URL in the sync result leaves the avatar and stored values unchanged with no
     * message. Otherwise the image is loaded circle-cropped and the URL is saved; avatar "0" marks
     * the photo as custom so the icon dialog selects no preset.
     */
    private void applyAvatar(SyncAvatarResult syncAvatarResult) {
        String icon = syncAvatarResult.getUrl();
        if (!TextUtils.isEmpty(icon)) {
            Glide.with(this)
                    .load(icon)
                    .transform(new BitmapTransformation[]{new CircleCropTransformation(this)})
                    .error(R.drawable.select_default_icon)
                    .thumbnail(0.1F)
                    .into(avatarImage);

            ToastUtil.show(this, getString(R.string.success_upload_avatar));
            userInfoManager.setAvatarUrl(icon);
            userInfoManager.setAvatar("0");
        }
    }

    private void updateCrown(LoginManager loginManager) {
        // The crown animates only when the stored crown status equals AppConfig.tabIndexes[2]; any
        // other status stops it.
        if(loginManager.getCrownStatus() == AppConfig.tabIndexes[2]) {
            crownView.setAnimating(true);
        } else {
            crownView.setAnimating(false);
        }
    }
    /**
     * A null URL leaves the avatar view as it is; a URL that fails to load shows the default icon.
     */
    private void loadAvatar(LoginManager loginManager) {
        String avatarUrl = loginManager.getAvatarUrl();
        if (avatarUrl != null) {
            Glide.with(this)
                    .load(avatarUrl)
                    .transform(new BitmapTransformation[]{new CircleCropTransformation(this)})
                    .placeholder(R.drawable.mine_icon_01)
                    .error(R.drawable.select_default_icon)
                    .thumbnail(0.1F)
                    .into(avatarImage);
        }
    }

    private void openCustomerService() {
        // Opens the configured activation page through the app's browser scheme. Nothing happens
        // when no URL is configured, and only a toast appears when offline.
        String url = SpHelper.getStringWithSuffix(AppPreferences.getInstance(this).activateH5Url, "");
        if (!StringUtils.isEmpty(url)) {
            String realUrl = "vkschool://open?target=browser&url=" + URLEncoder.encode(url);
            if (NetworkUtils.isNetworkAvailable(MeActivity.this)) {
                RouterCommands.executeCommand(realUrl, MeActivity.this);
            } else {
                ToastUtil.show(MeActivity.this, getString(R.string.network_error));
            }
        }
    }

    /**
     * Only "1" and "2" pick a book tab; "0", null or any other string shows the info panel.
     */
    private void selectInitialTab(String tabIndex) {

        if (TextUtils.equals("2", tabIndex)) {
            showTestBooksTab();
        } else if (TextUtils.equals("1", tabIndex)) {
            showRecordBooksTab();
        } else {
            showInfoTab();
        }
    }

}
