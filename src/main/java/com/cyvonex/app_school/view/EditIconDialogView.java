/*
 * Shows a grid of avatar icons with a crown on the chosen one, plus a panel for taking a photo or
 * opening the album. The grid is filled from AppConfig.avatarIcons, one map per icon under the key
 * "ItemImage". The last cell toggles that panel instead of standing for an avatar. Tapping any
 * other cell moves the selection frame and crown on the visible cells and reports the position to
 * an IconClickListener, which also receives photo, album and crown-button taps. crownStatus is set
 * from outside and decides both whether crowns animate and which hint updateCrownTip shows.
 */
package com.cyvonex.app_school.view;

import android.animation.ObjectAnimator;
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
import android.widget.TextView;

import com.cyvonex.app_school.R;
import com.cyvonex.app_school.config.AppConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 学生更改头像 View
 */
public class EditIconDialogView extends LinearLayout {
  private GridView iconGrid;
  private IconAdapter iconAdapter;
  private Button closeButton;
  private LinearLayout photoLayout, openLayout, takeLayout, crownClickLayout;
  private IconClickListener iconListener;
  private int crownStatus;
  private ImageView crownClickIcon;
  private TextView tipText;

  public EditIconDialogView(Context context) {
    super(context);
    initViews();
  }

  public EditIconDialogView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initViews();
  }

  public EditIconDialogView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initViews();
  }

  private void initViews() {
    LayoutInflater.from(getContext()).inflate(R.layout.edit_icon_layout, this);
    iconGrid = (GridView) findViewById(R.id.icon_grid_view);
    photoLayout = (LinearLayout) findViewById(R.id.layout_photo);
    closeButton = (Button) findViewById(R.id.close);
    closeButton.setOnClickListener(new OnClickListener() {
      @Override public void onClick(View v) {
        setVisibility(GONE);
        // Collapses the photo panel as well, so the view starts with it hidden the next time it
        // opens.
        setPhotoLayoutVisible(false);
      }
    });

    // Declared final so the click listener below can read its size to find the last cell.
    final ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
    items.clear();
    int length = AppConfig.avatarIcons.length;

    for (int i = 0; i < length; i++) {
      HashMap<String, Object> item = new HashMap<String, Object>();
      item.put("ItemImage", AppConfig.avatarIcons[i]);
      items.add(item);
    }

    iconAdapter = new IconAdapter(getContext(), items);
    iconGrid.setAdapter(iconAdapter);
    iconGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The last cell toggles the photo panel rather than choosing an avatar. With nine icons,
        // for example, that is position 8.
        if (position == items.size() - 1) {
          ImageView mineIcon = (ImageView) parent.getChildAt(position).findViewById(R.id.mine_icon);
          togglePhotoLayout(mineIcon);
        } else {
          // The loop runs over AppConfig.avatarIds and repaints cells through getChildAt, so every
          // other cell loses its frame and crown. The adapter's selection is updated as well, so
          // the choice survives a redraw of the grid.
          for (int i = 0; i < AppConfig.avatarIds.length; i++) {
            if (position == i) {
              iconAdapter.setSelectedPosition(position);
              ((ImageView) parent.getChildAt(i).findViewById(R.id.mine_icon_selected)).setImageResource(
                  R.drawable.selected_icon);
              // 展示皇冠内部动画
              final CrownImageView crownImageView =
                (CrownImageView) parent.getChildAt(i).findViewById(R.id.mCrown);
              crownImageView.setVisibility(View.VISIBLE);
              setCrown(crownImageView);

              if (iconListener != null) {
                iconListener.onIconSelected(position);
              }
            } else {
              ((ImageView) parent.getChildAt(i).findViewById(R.id.mine_icon_selected)).setImageResource(
                  R.drawable.mine_icon_shape);
              ((CrownImageView) parent.getChildAt(i).findViewById(R.id.mCrown)).setVisibility(
                  View.GONE);
            }
          }
        }
      }
    });

    takeLayout = (LinearLayout) findViewById(R.id.layout_take);
    takeLayout.setOnClickListener(new OnClickListener() {
      @Override public void onClick(View v) {
        // This handler and the next two call iconListener without a null check, so
        // setIconItemOnClickListener must be called before the user can tap these controls.
        iconListener.onTakePhoto();
      }
    });

    openLayout = (LinearLayout) findViewById(R.id.layout_open);
    openLayout.setOnClickListener(new OnClickListener() {
      @Override public void onClick(View v) {
        iconListener.onOpenAlbum();
      }
    });
    crownClickLayout = (LinearLayout) findViewById(R.id.layout_click_crown);
    crownClickIcon = (ImageView) findViewById(R.id.iv_click_crown);
    tipText = (TextView) findViewById(R.id.tv_tip);
    crownClickIcon.setOnClickListener(new OnClickListener() {
      @Override public void onClick(View v) {
        iconListener.onCrownClick();
      }
    });
  }

  public void onOpenRequested() {
  }

  public void setPhotoLayoutVisible(boolean visible) {
    if (visible) {
      photoLayout.setVisibility(View.VISIBLE);
    } else {
      photoLayout.setVisibility(View.GONE);
    }
  }

  /**
   * Compares crownStatus with AppConfig.tabIndexes. The first entry shows the crown button, the
   * second shows the tip text, and any other value hides both. setCrownStatus does not call this
   * method, so callers run it after changing the status.
   */
  public void updateCrownTip() {
    if (crownStatus == AppConfig.tabIndexes[0]) {
      crownClickLayout.setVisibility(View.VISIBLE);
      tipText.setVisibility(View.GONE);
    } else if (crownStatus == AppConfig.tabIndexes[1]) {
      crownClickLayout.setVisibility(View.GONE);
      tipText.setVisibility(View.VISIBLE);
    } else {
      crownClickLayout.setVisibility(View.GONE);
      tipText.setVisibility(View.GONE);
    }
  }

  /**
   * Both animations start from 0 degrees. Opening rotates the icon to 225 over 500 ms, and closing
   * rotates it to -90 over 300 ms. The panel's current visibility decides which one runs.
   */
  private void togglePhotoLayout(ImageView mineIcon) {
    ObjectAnimator arrow225 =
      ObjectAnimator.ofFloat(mineIcon, "rotation", 0.0F, 225.0F);
    ObjectAnimator arrow90 =
      ObjectAnimator.ofFloat(mineIcon, "rotation", 0.0F, -90.0F);
    arrow225.setDuration(500);
    arrow90.setDuration(300);

    if (photoLayout.getVisibility() == View.GONE) {
      arrow225.start();
      photoLayout.setVisibility(View.VISIBLE);
    } else {
      arrow90.start();
      photoLayout.setVisibility(View.GONE);
    }
  }

  /**
   * Selects a cell without notifying the listener, then redraws so that getView applies the frame
   * and crown.
   */
  public void setChooseIcon(int position) {
    iconAdapter.setSelectedPosition(position);
    iconAdapter.notifyDataSetChanged();
  }

  /**
   * Redraws the grid so the selected cell's crown picks up the new animation state through
   * setCrown.
   */
  public void setCrownStatus(int status) {
    crownStatus = status;
    if (iconAdapter != null) {
      iconAdapter.notifyDataSetChanged();
    }
  }

  /**
   * Consumes all touches so they stay within this panel.
   */
  @Override public boolean onTouchEvent(MotionEvent event) {
    return true;
  }

  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  class IconAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private List items = new ArrayList();
    /**
     * -1 matches no cell, so nothing is framed until a selection is made.
     */
    private int selectedPosition = -1;

    public IconAdapter(Context context, List items) {
      inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      this.items = items;
    }

    @Override public int getCount() {
      return items.size();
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
      // Builds a fresh item view on every call and ignores the recycled one.
      View itemLayout =
        inflater.inflate(R.layout.layout_mine_icon_item, viewGroup, false);
      ImageView itemImage = (ImageView) itemLayout.findViewById(R.id.mine_icon_selected);
      ImageView mineImage = (ImageView) itemLayout.findViewById(R.id.mine_icon);
      final CrownImageView mCrown = (CrownImageView) itemLayout.findViewById(R.id.mCrown);

      // Reads the resource id stored under "ItemImage" when the list was built.
      mineImage.setImageResource(
          ((Integer) ((HashMap<String, Object>) items.get(i)).get("ItemImage")).intValue());
      if (selectedPosition == i) {
        itemImage.setImageResource(R.drawable.selected_icon);
        mCrown.setVisibility(View.VISIBLE);
        setCrown(mCrown);
      } else {
        itemImage.setImageResource(R.drawable.mine_icon_shape);
        mCrown.setVisibility(View.GONE);
      }

      // The last cell is the photo toggle, so it never shows a selection frame.
      if (i == items.size() - 1) {
        itemImage.setVisibility(View.GONE);
      }
      return itemLayout;
    }
  }

  /**
   * Crowns animate only while crownStatus equals AppConfig.tabIndexes[2]. Any other status stops
   * the animation.
   */
  public void setCrown(final CrownImageView mCrown) {
    if (crownStatus == AppConfig.tabIndexes[2]) {
      mCrown.setAnimating(true);
    } else {
      mCrown.setAnimating(false);
    }
  }

  public void setIconItemOnClickListener(IconClickListener listener) {
    iconListener = listener;
  }

  public interface IconClickListener {
    void onTakePhoto();

    void onIconSelected(int position);

    void onOpenAlbum();

    void onCrownClick();
  }
}
