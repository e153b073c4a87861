/*
 * Lets the user mark boy or girl and reports the choice to a GenderSelectListener as 1 or 0. The
 * view itself is the click listener for the close button and both option rows, and onClick tells
 * them apart by view id. setGender only moves the check marks and does not notify the listener, so
 * it can load a stored value without raising a selection event.
 */
package com.cyvonex.app_school.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cyvonex.app_school.R;

/**
 * 编辑性别 View
 */
public class EditGenderDialogView extends LinearLayout implements View.OnClickListener{
  private LinearLayout boyLayout, girlLayout;
  private ImageView girlSelected, boySelected;
  private Button closeButton;
  private GenderSelectListener genderListener;
  /**
   * These are the codes passed to the listener and accepted by setGender: 0 for girl, 1 for boy.
   */
  private int genderGirl = 0;
  private int genderBoy = 1;

  public EditGenderDialogView(Context context) {
    super(context);
    initViews();
  }

  public EditGenderDialogView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initViews();
  }

  public EditGenderDialogView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initViews();
  }

  private void initViews() {
    LayoutInflater.from(getContext()).inflate(R.layout.edit_gender_layout, this);
    boyLayout = (LinearLayout) findViewById(R.id.boy_layout);
    girlLayout = (LinearLayout) findViewById(R.id.girl_layout);
    girlSelected = (ImageView) findViewById(R.id.girl_selected);
    boySelected = (ImageView) findViewById(R.id.boy_selected);
    closeButton = (Button) findViewById(R.id.close);
    closeButton.setOnClickListener(this);
    boyLayout.setOnClickListener(this);
    girlLayout.setOnClickListener(this);
  }

  @Override public void onClick(View v) {
    switch (v.getId()) {
      case R.id.close:
        setVisibility(GONE);
        break;
      case R.id.boy_layout:
        // Showing one mark while hiding the other keeps at most one option marked.
        boySelected.setVisibility(VISIBLE);
        girlSelected.setVisibility(GONE);
        if (genderListener != null) {
          genderListener.onGenderSelected(genderBoy);
        }
        break;
      case R.id.girl_layout:
        boySelected.setVisibility(GONE);
        girlSelected.setVisibility(VISIBLE);
        if (genderListener != null) {
          genderListener.onGenderSelected(genderGirl);
        }
        break;
    }
  }

  public void setGender(int gender) {
    if (gender == genderBoy) {
      boySelected.setVisibility(VISIBLE);
      girlSelected.setVisibility(GONE);
    } else if (gender == genderGirl) {
      girlSelected.setVisibility(VISIBLE);
      boySelected.setVisibility(GONE);
    } else {
      // Any value other than 0 or 1, such as -1, clears both marks so that nothing appears
      // selected.
      girlSelected.setVisibility(GONE);
      boySelected.setVisibility(GONE);
    }
  }

  /**
   * Consumes all touches so they do not pass through the panel to the views below.
   */
  @Override public boolean onTouchEvent(MotionEvent event) {
    return true;
  }


  public void setGenderItemOnClickListener(GenderSelectListener genderListener) {
    this.genderListener = genderListener;
  }

  public interface GenderSelectListener {
    /**
     * Receives the chosen code, 0 for girl or 1 for boy.
     */
    void onGenderSelected(int genderBoy);
  }
}
