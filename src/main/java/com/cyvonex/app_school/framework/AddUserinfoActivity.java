/*
 * Lets a logged-in user supply a student name and/or a grade and class, creates the user on the
 * server, then reloads it. initViews decides which input rows to show from LoginManager's
 * in-school flag and stored name, and setListeners wires the length-limited name field, the grade
 * picker and the buttons. The complete button checks the visible fields and posts createUser. On
 * success, fetchUserInfo loads the user and onUserInfoLoaded saves it, then finishes or routes
 * home depending on the injected from value. The back button and the back key offer a logout
 * dialog instead of simply leaving.
 */
package com.cyvonex.app_school.framework;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Autowired;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.cyvonex.android.router.RouterManager;
import com.cyvonex.app_school.R;
import com.cyvonex.app_school.ad.ToastUtil;
import com.cyvonex.app_school.api.UserApi;
import com.cyvonex.app_school.base.BaseActivity;
import com.cyvonex.app_school.bean.ErrorMessage;
import com.cyvonex.app_school.bean.UserInfo;
import com.cyvonex.app_school.bean.UserInfo4Add;
import com.cyvonex.app_school.analytics.PageViewTracker;
import com.cyvonex.app_school.cookies.LoginManager;
import com.cyvonex.app_school.dialog.DialogHelper;
import com.cyvonex.app_school.net.ApiClient;
import com.cyvonex.app_school.network.subscriber.ApiSubscriber;
import com.cyvonex.app_school.view.ClearEditText;
import com.cyvonex.app_school.view.SelectGradeView;
import com.cyvonex.sensors.SensorsDataUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The from field is filled by the generated Autowired injector for this route.
 */
@Route(path = "/user/addUserInfo", extras = 0x10)
public class AddUserinfoActivity extends BaseActivity implements View.OnClickListener {

    private TextView backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_userinfo);
        // initViews must run first, because setListeners attaches to the view fields it assigns;
        // the other order throws a NullPointerException.
        initViews();
        setListeners();
    }

    private ClearEditText nameEdit;
    private LinearLayout gradeLayout;
    private Button completeButton;
    private ImageView avatarImage;
    private TextView gradeText;
    private LinearLayout errorLayout;
    private TextView errorText;
    private RelativeLayout rootLayout;
    private SelectGradeView gradeView;
    private View loadingLayout;

    /**
     * Both are read once in initViews and drive which input rows are visible.
     */
    private boolean isInSchool;
    private String nameInSchool;

    private LinearLayout nameLayout;

    /**
     * Written only by onGradeConfirmed. The names stay null until the first confirm, which
     * submitUserInfo checks. The indexes default to 0, so the picker first opens on its first
     * entries.
     */
    private String selectedGradeName;
    private String selectedClassName;
    private int selectedGradeIndex;
    private int selectedClassIndex;

    private void initViews() {
        isInSchool = LoginManager.getInstance(this).isInSchool();
        nameInSchool = LoginManager.getInstance(this).getZhName();

        rootLayout = (RelativeLayout) findViewById(R.id.root);
        loadingLayout = findViewById(R.id.loading_layout);
        gradeView = (SelectGradeView) findViewById(R.id.dialog_grade);
        nameEdit = (ClearEditText) findViewById(R.id.edt_user_name);
        gradeLayout = (LinearLayout) findViewById(R.id.ll_grade);
        nameLayout = (LinearLayout) findViewById(R.id.mLayoutName);
        // The grade row appears only for in-school users.
        if (!isInSchool) {
            gradeLayout.setVisibility(View.GONE);
        } else {
            gradeLayout.setVisibility(View.VISIBLE);
        }
        // The name row is hidden only when the user is in school and a stored name exists.
        if (!isInSchool || nameInSchool.length() == 0) {
            nameLayout.setVisibility(View.VISIBLE);
        } else {
            nameLayout.setVisibility(View.GONE);
        }
        backButton = (TextView) findViewById(R.id.back_button);
        completeButton = (Button) findViewById(R.id.btn_complete);
        avatarImage = (ImageView) findViewById(R.id.mUserImg);
        gradeText = (TextView) findViewById(R.id.tv_grade);
        errorLayout = (LinearLayout) findViewById(R.id.layout_error);
        errorText = (TextView) findViewById(R.id.tv_error);
    }

    private void setListeners() {
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Editable editable = nameEdit.getText();
                String str = editable.toString().trim();
                // Once the text is not blank, the earlier "enter name" error is cleared.
                if (str.length() != 0) {
                    errorLayout.setVisibility(View.INVISIBLE);
                }
                // The caret position is read before any truncation so it can be restored
                // afterwards.
                int selEndIndex = Selection.getSelectionEnd(editable);
                int i = 0;
                int len = 0;
                // Weighs the trimmed text against a budget of 10. Example: "ab" followed by five
                // CJK characters runs 1, 2, 4, 6, 8, 10, 12, so at i = 6 the text is cut to "ab"
                // plus four CJK characters.
                for (i = 0; i < str.length(); i++) {
                    char c = str.charAt(i);
                    // Characters below 32 or above 122 count as 2.
                    if (c < 32 || c > 122) {
                        // 英文及数字以外的字符按2个长度算
                        len += 2;
                    } else {
                        // 英文及数字按1个长度算
                        len++;
                    }
                    if (len > 10) {
                        String truncated = str.substring(0, i);
                        // setText calls this watcher again; the cut text weighs 10 or less, so
                        // that nested pass does not truncate again.
                        nameEdit.setText(truncated);
                        editable = nameEdit.getText();
                        int newLen = editable.length();
                        // The old caret can lie past the shorter text, and setSelection would
                        // throw if it were left there.
                        if (selEndIndex > newLen) {
                            selEndIndex = editable.length();
                        }
                        Selection.setSelection(editable, selEndIndex);
                        ToastUtil.show(AddUserinfoActivity.this, "最大长度为10个字符或5个汉字！");
                        // Stops after the first overflow, because the text has already been
                        // replaced.
                        break;
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        gradeLayout.setOnClickListener(this);
        gradeView.setOnSelectedGrade(new SelectGradeView.GradeListener() {
            @Override
            public void onGradeChanged(String newGrade, String newClass, int index1, int index2) {
            }

            @Override
            public void onGradeConfirmed(String grade, String classNum, int gradeIndex, int classIndex) {
                selectedGradeName = grade;
                selectedClassName = classNum;
                selectedGradeIndex = gradeIndex;
                selectedClassIndex = classIndex;
                gradeText.setText(selectedGradeName + selectedClassName);
                // The colour change marks that a real choice has replaced the placeholder text.
                gradeText.setTextColor(getResources().getColor(R.color.status_color));
            }
        });
        completeButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_grade:
                // The keyboard is hidden so it does not cover the grade picker.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(rootLayout.getWindowToken(), 0);
                gradeView.setVisibility(View.VISIBLE);
                // The wheels reopen at the last confirmed selection, or at (0, 0) the first time.
                gradeView.scrollWheels(selectedGradeIndex, selectedClassIndex);
                errorLayout.setVisibility(View.INVISIBLE);
                break;
            case R.id.btn_complete:
                submitUserInfo();
                break;
            case R.id.back_button:
                showLogoutDialog();
                break;
        }
    }

    /**
     * Three outcomes: a missing name error, a request, or a missing grade error. Each check
     * applies only when its row is visible.
     */
    private void submitUserInfo() {
        String name = nameEdit.getText().toString();
        if (nameLayout.getVisibility() == View.VISIBLE && TextUtils.isEmpty(name)) {
            errorText.setText("请输入学生姓名");
            errorLayout.setVisibility(View.VISIBLE);
        } else if (!TextUtils.isEmpty(selectedGradeName) && !TextUtils.isEmpty(selectedClassName)
                || gradeLayout.getVisibility() != View.VISIBLE) {
            UserInfo4Add user = new UserInfo4Add();
            // Only the visible fields are sent; hidden ones stay unset on the request object.
            if (nameLayout.getVisibility() == View.VISIBLE) {
                user.setName(name);
            }
            if (gradeLayout.getVisibility() == View.VISIBLE) {
                // The indexes start at 0 and the server gets 1-based numbers, so class index 2 is
                // sent as 3.
                user.setClassNum(selectedClassIndex + 1);
                user.setGradeNum(selectedGradeIndex + 1);
            }
            addSubscription(ApiClient.getClient(true).create(UserApi.class).createUser(user).subscribe(new ApiSubscriber<Void>(true) {
                        @Override
                        public void onSuccess(Void unused) {
                            // On success the button stays disabled and the loader stays shown
                            // until fetchUserInfo finishes.
                            fetchUserInfo();
                        }

                        @Override
                        public boolean onApiError(int code, ErrorMessage errorMessage) {
                            completeButton.setEnabled(true);
                            loadingLayout.setVisibility(View.GONE);
                            // Returns false here, while the other handlers in this class return
                            // true; ApiSubscriber decides what that flag changes.
                            return false;
                        }

                        @Override
                        public boolean onOtherError(Throwable e) {
                            completeButton.setEnabled(true);
                            loadingLayout.setVisibility(View.GONE);
                            ToastUtil.show(AddUserinfoActivity.this,
                                    getString(R.string.network_error));
                            return true;
                        }
                    }
            ));

            // Disabled until a callback re-enables it, which blocks a second submit while the
            // request runs.
            completeButton.setEnabled(false);
            loadingLayout.setVisibility(View.VISIBLE);
        } else {
            errorText.setText("请选择年级班级");
            errorLayout.setVisibility(View.VISIBLE);
        }
    }


    private void fetchUserInfo() {

        // Loads the freshly created user. Every failure path re-enables the button and hides the
        // loader before passing a message to LoginManager.
        addSubscription(ApiClient.getClient(true).create(UserApi.class).getUser()
                .subscribe(new ApiSubscriber<UserInfo>(true) {
                    @Override
                    public void onSuccess(UserInfo userInfo) {
                        // A null body is treated like a failure rather than being saved.
                        if (userInfo == null) {
                            completeButton.setEnabled(true);
                            loadingLayout.setVisibility(View.GONE);
                            LoginManager.getInstance(AddUserinfoActivity.this).dispatchMessage(31);
                        } else {
                            onUserInfoLoaded(userInfo);
                        }
                    }

                    @Override
                    public boolean onApiError(int code, ErrorMessage errorMessage) {
                        completeButton.setEnabled(true);
                        loadingLayout.setVisibility(View.GONE);
                        // An error code of -1 skips passing the text on; the button and loader are
                        // restored either way.
                        if (errorMessage.getCode() != -1) {
                            LoginManager.getInstance(AddUserinfoActivity.this).dispatchMessageText(errorMessage.getErrmsg());
                        }
                        return true;
                    }

                    @Override
                    public boolean onOtherError(Throwable e) {
                        completeButton.setEnabled(true);
                        loadingLayout.setVisibility(View.GONE);
                        LoginManager.getInstance(AddUserinfoActivity.this).dispatchMessage(31);
                        return true;
                    }
                }));

    }

    /**
     * Order: analytics property, saving the user, message 21, UI reset and RESULT_OK, and only
     * then leaving the screen.
     */
    private void onUserInfoLoaded(UserInfo userInfo) {
        reportUserBinding(userInfo);
        LoginManager.getInstance(this).saveUserInfo(userInfo);
        LoginManager.getInstance(this).dispatchMessage(21);
        completeButton.setEnabled(true);
        loadingLayout.setVisibility(View.GONE);
        setResult(Activity.RESULT_OK);
        // A from value of 0 just returns to the caller; any other value opens /app/home first and
        // then finishes.
        if (from == 0) {
            finish();
        } else {
            RouterManager.getInstance().buildPostcard("/app/home").navigation(this);
            finish();
        }
    }

    /**
     * On a JSONException the empty object is still registered.
     */
    private void reportUserBinding(UserInfo userInfo) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("app_kid_id", userInfo.getId());
        } catch (JSONException e) {
            // Ignore me
        }
        SensorsDataUtils.registerSuperProperties(this, jsonObject);
    }

    /**
     * Confirming re-enables LoginManager and starts LoginActivity without finishing this activity;
     * cancelling only dismisses the dialog.
     */
    private void showLogoutDialog() {
        DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LoginManager.getInstance(AddUserinfoActivity.this).setEnabled(true);
                startActivity(new Intent(AddUserinfoActivity.this, LoginActivity.class));
            }
        };
        DialogInterface.OnClickListener negative = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };
        DialogHelper.showTwoButtonDialog(this, getString(R.string.logout_dialog), getString(R.string.cancel_button_text),
                negative, getString(R.string.ok), positive, null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (gradeView.getVisibility() == View.VISIBLE) {
                gradeView.setVisibility(View.GONE);
            } else {
                showLogoutDialog();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Paired with trackExit in onPause under the same page key.
        PageViewTracker.trackEnter("add_user_info_view");
    }

    @Override
    protected void onPause() {
        super.onPause();
        PageViewTracker.trackExit("add_user_info_view");
    }

    /**
     * Left non-private so the generated injector can assign it; it stays 0 when the extra is
     * absent.
     */
    @Autowired(name = "from")
    int from = 0;
}
