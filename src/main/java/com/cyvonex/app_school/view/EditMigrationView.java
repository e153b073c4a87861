/*
 * Collects one line of text for merging classes and hands it to a CompleteListener when the
 * complete button is pressed. A text watcher removes spaces as they are typed or pasted. The close
 * button hides the view and dismisses the soft keyboard.
 */
package com.cyvonex.app_school.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cyvonex.app_school.R;

/**
 * 并班输入 View
 */
public class EditMigrationView extends LinearLayout {
  private ClearEditText migrationEdit;
  private Button closeButton;
  private Button completeButton;
  private CompleteListener completeListener;
  private RelativeLayout root;
  /**
   * Kept so the close handler can look up the input method service.
   */
  private Context context;

  public EditMigrationView(Context context) {
    super(context);
    this.context = context;
    initViews();
  }

  public EditMigrationView(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
    initViews();
  }

  public EditMigrationView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    this.context = context;
    initViews();
  }

  private void initViews() {
    LayoutInflater.from(getContext()).inflate(R.layout.edit_migration_layout, this);
    root = (RelativeLayout) findViewById(R.id.root);
    migrationEdit = (ClearEditText) findViewById(R.id.edit_migration);

    migrationEdit.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

      }

      @Override public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // Splitting on spaces and joining the parts removes every space, so "12 34" becomes
        // "1234". setText runs this watcher again, but the new text has no spaces, so it does not
        // loop.
        if (charSequence.toString().contains(" ")) {
          String[] str = charSequence.toString().split(" ");
          String newStr = "";
          for (int j = 0; j < str.length; j++) {
            newStr += str[j];
          }
          migrationEdit.setText(newStr);
          // Puts the cursor at the start of the changed range. Typing a space after "12" has start
          // 2, which leaves the cursor after "12".
          migrationEdit.setSelection(i);
        }
      }

      @Override public void afterTextChanged(Editable editable) {

      }
    });

    closeButton = (Button) findViewById(R.id.close);
    closeButton.setOnClickListener(new OnClickListener() {
      @Override public void onClick(View v) {
        setVisibility(GONE);
        InputMethodManager imm =
          (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hiding the view alone would leave the keyboard open, so the keyboard is closed through
        // root's window token.
        imm.hideSoftInputFromWindow(root.getWindowToken(), 0);
      }
    });
    completeButton = (Button) findViewById(R.id.btn_complete);
    completeButton.setOnClickListener(new OnClickListener() {
      @Override public void onClick(View v) {
        // Sends the text with spaces already removed. completeListener is not null-checked, so it
        // must be set first. The view stays visible, and closing it is left to the caller.
        completeListener.onComplete(migrationEdit.getText().toString());
      }
    });
  }

  /**
   * Consumes all touches so they do not reach the views behind the panel.
   */
  @Override public boolean onTouchEvent(MotionEvent event) {
    return true;
  }

  public void setCompleteOnClickListener(CompleteListener completeListener) {
    this.completeListener = completeListener;
  }

  public interface CompleteListener {
    void onComplete(String studentNumber);
  }
}
