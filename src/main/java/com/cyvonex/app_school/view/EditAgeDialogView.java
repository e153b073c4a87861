/*
 * Shows a grid of age icons, lets the user tap one, and reports the chosen age to an
 * AgeSelectListener. initViews inflates the layout, makes the close button hide the whole view,
 * and backs the grid with AgeAdapter, whose cell count is the length of AppConfig.ageNormalIcons.
 * A tap repaints the grid's child views directly and reports the position plus 4. setAge works the
 * other way, turning an age into an adapter position and redrawing.
 */
package com.cyvonex.app_school.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cyvonex.app_school.R;
import com.cyvonex.app_school.config.AppConfig;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 学生调整年龄选择 View
 */
public class EditAgeDialogView extends LinearLayout {
  private GridView ageGrid;
  private AgeAdapter adapter;
  private Button closeButton;
  private int selectedAge;

  public EditAgeDialogView(Context context) {
    super(context);
    initViews();
  }

  public EditAgeDialogView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initViews();
  }

  public EditAgeDialogView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initViews();
  }

  private void initViews() {
    LayoutInflater.from(getContext()).inflate(R.layout.edit_age_layout, this);
    ageGrid = (GridView) findViewById(R.id.age_grid_view);
    closeButton = (Button) findViewById(R.id.close);
    closeButton.setOnClickListener(new OnClickListener() {
      @Override public void onClick(View v) {
        setVisibility(GONE);
      }
    });

    ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
    items.clear();

    adapter = new AgeAdapter(getContext());
    ageGrid.setAdapter(adapter);
    ageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Each cell gets either its selected or its normal icon, so only the tapped cell is
        // highlighted. Tapping the third cell, position 2, reports age 6. The adapter's
        // selectedPosition is not changed here, so a later redraw shows the position last given to
        // setAge.
        for (int i = 0; i < AppConfig.ageSelectedIcons.length; i++) {
          if (position == i) {
            ((ImageView) parent.getChildAt(i)).setImageResource(AppConfig.ageSelectedIcons[i]);
            selectedAge = i + 4;
            if (ageListener != null) {
              ageListener.onAgeSelected(selectedAge);
            }
          } else {
            ((ImageView) parent.getChildAt(i)).setImageResource(AppConfig.ageNormalIcons[i]);
          }
        }
      }
    });
  }

  public void setAge(int age) {
    // This reverses the tap mapping, so age 6 selects position 2. An age below 4, or one past the
    // icon count, gives a position that no cell matches, and every cell then draws its normal
    // icon.
    adapter.setSelectedPosition(age - 4);
    adapter.notifyDataSetChanged();
  }

  /**
   * Consumes every touch so that taps on empty parts of the panel do not reach the views beneath
   * it.
   */
  @Override public boolean onTouchEvent(MotionEvent event) {
    return true;
  }

  class AgeAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    /**
     * -1 matches no position, so no cell is highlighted until setAge is called.
     */
    private int selectedPosition = -1;

    public AgeAdapter(Context context) {
      inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override public int getCount() {
      return AppConfig.ageNormalIcons.length;
    }

    @Override public Object getItem(int i) {
      return i;
    }

    @Override public long getItemId(int i) {
      return i;
    }

    public void setSelectedPosition(int position) {
      selectedPosition = position;
    }

    @Override public View getView(int i, View view, ViewGroup viewGroup) {
      ImageView imageView;
      // A new ImageView is inflated on every call, and the recycled view argument is ignored.
      imageView = (ImageView) inflater.inflate(R.layout.layout_choose_age_item, null);
      if (selectedPosition == i) {
        imageView.setImageResource(AppConfig.ageSelectedIcons[i]);
      } else {
        imageView.setImageResource(AppConfig.ageNormalIcons[i]);
      }
      return imageView;
    }
  }

  public void setAgeItemOnClickListener(AgeSelectListener ageListener) {
    this.ageListener = ageListener;
  }

  /**
   * Stays null until setAgeItemOnClickListener is called, which is why the tap handler checks it
   * before reporting.
   */
  private AgeSelectListener ageListener;

  public interface AgeSelectListener {
    void onAgeSelected(int age);
  }
}
