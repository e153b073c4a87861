/*
 * Edits a student's name in a single-line field with save, cancel and close controls, and passes
 * the saved text to a SaveListener. Each character is weighed at 1 if it falls in the range 0x20
 * to 0x7A and at 2 otherwise, with a limit of 10, and lengthWatcher cuts input that goes past it.
 * That watcher is built in initViews but attached only by setName, so the limit takes effect only
 * after setName has run with a name within it. Every layout pass also checks whether the soft
 * keyboard covers more than a third of the screen and resizes the spacer views to match.
 */
package com.cyvonex.app_school.view;

import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvonex.app_school.R;
import com.cyvonex.app_school.ad.ToastUtil;

/**
 * 学生名字输入 View
 */
public class EditNameDialogView extends LinearLayout {
  private ClearEditText nameEdit;
  private Button closeButton;
  private TextView cancelView, saveView;
  private SaveListener saveListener;
  private LinearLayout root, editLayout;
  private View seizeView1, seizeView2, seizeView3;
  /**
   * Set when a layout pass finds the keyboard hidden and cleared once the spacers shrink, so the
   * shrink runs only once each time the keyboard opens.
   */
  private boolean keyboardShown;

  private int usableHeight;
  private Context context;
  private LinearLayout errorLayout;
  private TextView errorText;
  private TextWatcher lengthWatcher;

  public EditNameDialogView(Context context) {
    super(context);
    this.context = context;
    initViews();
  }

  public EditNameDialogView(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
    initViews();
  }

  public EditNameDialogView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    this.context = context;
    initViews();
  }

  private void initViews() {
    LayoutInflater.from(getContext()).inflate(R.layout.edit_english_name_layout, this);
    nameEdit = (ClearEditText) findViewById(R.id.edit_english_name);
    root = (LinearLayout) findViewById(R.id.root);
    editLayout = (LinearLayout) findViewById(R.id.edit_layout);
    seizeView1 = findViewById(R.id.seize_view_1);
    seizeView2 = findViewById(R.id.seize_view_2);
    seizeView3 = findViewById(R.id.seize_view_3);
    cancelView = (TextView) findViewById(R.id.cancel);
    saveView = (TextView) findViewById(R.id.save);
    errorLayout = (LinearLayout) findViewById(R.id.layout_error);
    errorText = (TextView) findViewById(R.id.tv_error);
    // Save stays disabled until the field's state listener enables it.
    saveView.setEnabled(false);

    closeButton = (Button) findViewById(R.id.close);
    closeButton.setOnClickListener(new OnClickListener() {
      @Override public void onClick(View v) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(root.getWindowToken(), 0);
        setVisibility(GONE);
      }
    });
    nameEdit.setSingleLine(true);
    nameEdit.setMaxLines(1);
    nameEdit.setEditTextStateListener(new ClearEditText.EditTextStateListener() {
      @Override public void onStateChanged(int state) {
        // Empty text always disables save, whatever state is reported.
        if (TextUtils.isEmpty(nameEdit.getText().toString()) || TextUtils.isEmpty(
          nameEdit.getText().toString())) {
          saveView.setBackgroundResource(R.drawable.small_gray_button_normal_2);
          saveView.setEnabled(false);
          return;
        }

        // Save is enabled only while the field reports text being entered. Every other state greys
        // it out.
        if (state == ClearEditText.EDITTEXT_STATE_INPUTTING) {
          saveView.setBackgroundResource(R.drawable.small_orange_button_2_selector);
          saveView.setEnabled(true);
        } else {
          saveView.setBackgroundResource(R.drawable.small_gray_button_normal_2);
          saveView.setEnabled(false);
        }
      }
    });

    saveView.setOnClickListener(new OnClickListener() {
      @Override public void onClick(View v) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(root.getWindowToken(), 0);

        // Only hides the keyboard and reports the text. The panel stays visible, and closing it is
        // left to the listener.
        if (saveListener != null) {
          saveListener.onSave(nameEdit.getText().toString());
        }
      }
    });

    cancelView.setOnClickListener(new OnClickListener() {
      @Override public void onClick(View v) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(root.getWindowToken(), 0);
        setVisibility(GONE);
      }
    });
    // Tapping the area around the field dismisses the keyboard.
    editLayout.setOnClickListener(new OnClickListener() {
      @Override public void onClick(View v) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(root.getWindowToken(), 0);
      }
    });

    lengthWatcher = new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
      }

      @Override public void onTextChanged(CharSequence s, int i, int i1, int i2) {
        Editable editable = nameEdit.getText();
        String newStr = editable.toString();
        if (newStr.length() != 0) {
          // INVISIBLE keeps the error row's space, so the layout does not shift when it hides.
          errorLayout.setVisibility(View.INVISIBLE);
        }

        // ASCII characters count as one, all others as two
        int count = 0;
        // Remembered so the cursor can be put back after the text is cut.
        int end = Selection.getSelectionEnd(editable);
        for (int j = 0; j < newStr.length(); j++) {
          char temp = newStr.charAt(j);
          if (temp >= 0x20 && temp <= 0x7A) {
            count += 1;
          } else {
            count += 2;
          }
          // For example, "abc" followed by four Chinese characters weighs 3, then 5, 7, 9 and 11.
          // The limit is passed at j = 6, so the text becomes the first six characters, with a
          // weight of 9.
          if (count > 10) {
            // setText runs this watcher again before it returns, but the shortened text is within
            // the limit, so the nested pass cuts nothing.
            nameEdit.setText(newStr.substring(0, j));
            editable = nameEdit.getText();
            int newLen = editable.length();
            // Clamps the cursor to the shortened text, because the old end may now lie past it.
            if (end > newLen) {
              end = editable.length();
            }
            Selection.setSelection(editable, end);
            ToastUtil.show(context, "最大长度为10个字符或5个汉字！");
            break;
          }
        }
      }

      @Override public void afterTextChanged(Editable editable) {
      }
    };
  }

  public void setName(String name) {
    // Detaching the watcher first keeps setText from cutting the given name or showing the toast,
    // and stops repeated calls from attaching it twice. A name that is already too long is shown
    // in full, and the watcher stays detached.
    nameEdit.removeTextChangedListener(lengthWatcher);
    nameEdit.setText(name);
    if (!isTooLong(name)) {
      nameEdit.addTextChangedListener(lengthWatcher);
    }
    if (!TextUtils.isEmpty(name)) {
      // Moves the cursor to the end of the loaded name.
      nameEdit.setSelection(name.length());
    }
  }

  /**
   * Uses the same weighting as lengthWatcher but leaves the text unchanged. An empty name returns
   * false.
   */
  private boolean isTooLong(String name) {
    int count = 0;
    boolean result = false;
    for (int j = 0; j < name.length(); j++) {
      char temp = name.charAt(j);
      if (temp >= 0x20 && temp <= 0x7A) {
        count += 1;
      } else {
        count += 2;
      }

      if (count > 10) {
        result = true;
        break;
      }
    }
    return result;
  }

  public void setSaveButtonOnClickListener(SaveListener listener) {
    saveListener = listener;
  }

  @Override public boolean onTouchEvent(MotionEvent event) {
    return true;
  }

  /**
   * Checks the keyboard again on every layout pass so the spacers follow it as it opens or closes.
   */
  @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);
    adjustLayoutForKeyboard();
  }

  private void adjustLayoutForKeyboard() {
    LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    // While the keyboard is up, seizeView1 is hidden and seizeView3 takes the covered height. Once
    // it is down, the spacers come back and seizeView3 returns to MATCH_PARENT.
    if (isKeyboardShown(root)) {
      if (keyboardShown) {
        params.height = usableHeight;
        seizeView1.setVisibility(View.GONE);
        seizeView2.setVisibility(View.VISIBLE);
        seizeView3.setLayoutParams(params);
      }
      keyboardShown = false;
    } else {
      seizeView1.setVisibility(View.VISIBLE);
      seizeView2.setVisibility(View.VISIBLE);
      seizeView3.setLayoutParams(params);
      keyboardShown = true;
    }
  }

  private void setUsableHeight(int usableHeight) {
    this.usableHeight = usableHeight;
  }

  private boolean isKeyboardShown(View rootView) {
    Rect r = new Rect();

    DisplayMetrics metrics = getResources().getDisplayMetrics();

    // a covered height above a third of the screen counts as the keyboard being shown
    float heightDiff = (metrics.heightPixels / 3);

    int contentViewBottom = rootView.getBottom();

    rootView.getWindowVisibleDisplayFrame(r);

    int visibleContentViewBottom = r.bottom;

    // On a 1920-pixel screen the threshold is 640, computed by integer division. If root's bottom
    // is at 1920 and the visible frame ends at 1100, 820 pixels are covered and the keyboard
    // counts as shown.
    int usableHeight = contentViewBottom - visibleContentViewBottom;

    // Stored as a side effect so adjustLayoutForKeyboard can size seizeView3 from it.
    setUsableHeight(usableHeight);

    return (usableHeight > heightDiff);
  }

  public interface SaveListener {
    /**
     * Receives the field's text as it stands when save is tapped.
     */
    void onSave(String englishName);
  }
}
