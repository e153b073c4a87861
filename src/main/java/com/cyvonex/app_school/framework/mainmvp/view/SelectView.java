/*
 * A full-size overlay that lists option categories, each as a title above a horizontal strip of
 * icon options, and lets the user pick one option per category before confirming. setData copies
 * the caller's choices into a private map from category index to chosen option position.
 * TypeAdapter builds one row per category and gives each row its own OptionAdapter; all of them
 * read and write that single map. restoreSelection is true after each setData, so rows scroll to
 * and mark the stored choices, and the first tap clears it. Confirm passes the live map and the
 * disabled button to the listener.
 */
package com.cyvonex.app_school.framework.mainmvp.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.cyvonex.app_school.R;
import com.cyvonex.app_school.dialog.RoundedCornersTransformation;
import com.cyvonex.app_school.base.BaseApplication;
import com.cyvonex.app_school.bean.SelectTypesBean;
import com.cyvonex.app_school.view.NoScrollListView;

import java.util.ArrayList;
import java.util.HashMap;

public class SelectView extends LinearLayout {

    /**
     * The same list instance is kept for the view's lifetime; setData clears and refills it, so an
     * existing TypeAdapter sees the new rows after a notify.
     */
    private ArrayList<SelectTypesBean> types = new ArrayList<>();

    private NoScrollListView typeList;
    private Button chooseButton;
    private ImageView dismissView;
    /**
     * Maps a category's position in types to the position of the chosen option in that category.
     * It is null until the first setData call.
     */
    private HashMap<Integer, Integer> selections;
    /**
     * While true, every bind re-reads the stored choice from selections and scrolls the row to it.
     * It is cleared for all rows by the first tap on any option.
     */
    private boolean restoreSelection = true;
    private TypeAdapter typeAdapter;
    private OnChooseClickListener listener;

    public interface OnChooseClickListener {
        void onConfirm(HashMap<Integer, Integer> selections, Button chooseButton);
        void onDismiss();
    }

    /**
     * Both arguments must be non-null, since putAll and addAll are called on them directly.
     * Copying into a fresh HashMap means taps later change this map and not the caller's.
     */
    public void setData(ArrayList<SelectTypesBean> types, HashMap<Integer, Integer> selections) {
        this.selections = new HashMap<>();
        this.selections.putAll(selections);
        this.types.clear();
        this.types.addAll(types);
        this.restoreSelection = true;
        if (types != null) {
            // Only the first call creates the adapter and makes the view visible; later calls just
            // refresh the rows already shown.
            if (typeAdapter == null) {
                typeAdapter = new TypeAdapter();
                typeList.setAdapter(typeAdapter);
                setVisibility(View.VISIBLE);
            } else {
                typeAdapter.notifyDataSetChanged();
            }
        }
    }

    public SelectView(Context context, AttributeSet set) {
        super(context, set);
        initViews();
    }

    public SelectView(Context context, AttributeSet set, int id) {
        super(context, set, id);
        initViews();
    }

    private void initViews() {
        // Inflating with this as the root attaches the layout's children directly to this
        // LinearLayout, which is why the findViewById calls below succeed.
        LayoutInflater.from(getContext()).inflate(R.layout.activity_selectpop, this);
        chooseButton = (Button) findViewById(R.id.btn_choose);
        dismissView = (ImageView) findViewById(R.id.iv_dismiss);
        typeList = (NoScrollListView) findViewById(R.id.lv_select);
        chooseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled before the listener runs, and the button itself is passed
                // along, so it stays disabled until the listener turns it back on.
                chooseButton.setEnabled(false);
                if (listener != null) {
                    // The listener receives the live selections map rather than a copy, so any
                    // change it makes is seen by later binds.
                    listener.onConfirm(selections, chooseButton);
                }

            }
        });

        dismissView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDismiss();
                }
            }
        });
    }


    public void setOnChooesClickListener(OnChooseClickListener listener) {
        this.listener = listener;
    }


    /**
     * Builds one list row per category in types, each holding a title and a horizontal
     * RecyclerView of that category's options.
     */
    class TypeAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return types.size();
        }

        @Override
        public Object getItem(int position) {
            return types.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows keep their inflated layout, but the layout manager and OptionAdapter
            // below are replaced on every call, so an old row never shows another category's
            // options.
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.item_select_type, null);
            }
            TextView typeNameView = (TextView) convertView.findViewById(R.id.tv_type_name);
            RecyclerView optionList = (RecyclerView) convertView.findViewById(R.id.rc_type);
            typeNameView.setText(types.get(position).getName());
            LinearLayoutManager layout = new LinearLayoutManager(getContext());
            layout.setOrientation(LinearLayoutManager.HORIZONTAL);
            optionList.setLayoutManager(layout);
            optionList.setAdapter(new OptionAdapter(types.get(position), position));

            // The scroll happens only while restoring. After a tap, a rebind leaves each strip
            // where the user left it instead of jumping back to the stored choice.
            if (restoreSelection) {
                if (selections.get(position) != null) {
                    optionList.scrollToPosition(selections.get(position));
                }
            }
            return convertView;
        }

    }

    /**
     * Adapter for one category's option strip. With no stored choice, selectedPosition stays at
     * its default of 0. For example, an empty selections map marks option 0 as chosen on screen,
     * even though nothing is written to the map until a tap.
     */
    public class OptionAdapter extends RecyclerView.Adapter {

        private SelectTypesBean type;
        private int typeIndex;
        private int selectedPosition;

        public OptionAdapter(SelectTypesBean type, int typeIndex) {
            this.type = type;
            this.typeIndex = typeIndex;
            if (selections != null && selections.get(typeIndex) != null) {
                this.selectedPosition = selections.get(typeIndex);
            }
        }

        @Override
        public int getItemCount() {
            return type.getOptions().size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
            // The second argument is the view type and is passed on as createHolder's position
            // parameter, which createHolder does not use.
            return createHolder(parent, i);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((OptionHolder) holder, position);
        }

        public OptionHolder createHolder(ViewGroup parent, int position) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.item_item_select, parent, false);
            OptionHolder holder = new OptionHolder(view);
            return holder;
        }

        public void bindHolder(OptionHolder holder, final int position) {
            // Loads each option icon through Glide, applying a center crop and then rounded
            // corners of radius 10. The default select icon is shown while loading and on failure.
            Glide.with(BaseApplication.getInstance()).load(type.getOptions().get(position).getIcon())
                    .placeholder(R.drawable.select_default_icon)
                    .error(R.drawable.select_default_icon)
                    .crossFade()
                    .transform(new BitmapTransformation[]{new CenterCrop(getContext()), new RoundedCornersTransformation(getContext(), 10)})
                    .into(holder.iconView);
            holder.nameView.setText(type.getOptions().get(position).getName());
            // While restoring, the stored choice overrides whatever selectedPosition held from
            // earlier binds.
            if (restoreSelection) {
                if (selections != null) {
                    if (selections.get(typeIndex) != null) {
                        selectedPosition = selections.get(typeIndex);
                    }
                }
            }
            if (position == selectedPosition) {
                holder.checkView.setBackgroundResource(R.drawable.icon_selected);
                holder.nameView.setSelected(true);
            } else {
                // Resource 0 clears the check background. This matters because recycled holders
                // may still show the mark from another position.
                holder.checkView.setBackgroundResource(0);
                holder.nameView.setSelected(false);
            }
            holder.optionLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag is shared by the whole view, so one tap stops every row from
                    // re-reading the map. Each row's adapter then keeps its own selectedPosition.
                    restoreSelection = false;
                    selectedPosition = position;
                    // Writing to the shared map is what makes this choice reach the listener on
                    // confirm.
                    selections.put(typeIndex, position);
                    // Rebinding the whole strip removes the check from the previously chosen
                    // option and draws it on the new one.
                    OptionAdapter.this.notifyDataSetChanged();
                }
            });
        }

        public class OptionHolder extends RecyclerView.ViewHolder {

            public LinearLayout optionLayout;
            public final ImageView iconView;
            public final ImageView checkView;
            public final TextView nameView;

            public OptionHolder(View itemView) {
                super(itemView);
                optionLayout = (LinearLayout) itemView.findViewById(R.id.ll_layout);
                iconView = (ImageView) itemView.findViewById(R.id.iv_img);
                checkView = (ImageView) itemView.findViewById(R.id.iv_check);
                nameView = (TextView) itemView.findViewById(R.id.tv_name);
            }
        }

    }

    // Consume all touches so they don't reach the views underneath.
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

}
