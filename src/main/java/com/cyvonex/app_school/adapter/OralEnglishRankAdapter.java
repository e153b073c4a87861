/*
 * Shows the oral-English leaderboard in a RecyclerView. Each entry of rankList becomes a row with
 * a medal or rank number, name, score, round avatar and crown icon. One footer row follows the
 * last entry, or a single no-data row replaces everything when the list is empty. getItemCount and
 * getItemViewType must agree on this layout, and onCreateViewHolder and onBindViewHolder key off
 * the same three type codes. Tapping an avatar fills the optional UserRankInfoView given through
 * setRankInfoView, and updateRankItem swaps in fresh data for the logged-in user's entry.
 */
package com.cyvonex.app_school.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cyvonex.app_school.R;
import com.cyvonex.app_school.base.BaseActivity;
import com.cyvonex.app_school.bean.UserOralEnglishRankInfo;
import com.cyvonex.app_school.config.AppConfig;
import com.cyvonex.app_school.cookies.LoginManager;
import com.cyvonex.app_school.dialog.CircleCropTransformation;
import com.cyvonex.app_school.view.UserRankInfoView;

import java.util.ArrayList;

/**
 * ClassName:OralEnglishRankAdapter
 * Description:口语排行榜的adapter
 */
public class OralEnglishRankAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Held by reference, so changes the caller makes to this list show up here, but only after a
     * notify call.
     */
    private ArrayList<UserOralEnglishRankInfo> rankList;
    private BaseActivity context;
    /**
     * Stays null until setRankInfoView is called; avatar taps do nothing while it is null.
     */
    private UserRankInfoView rankInfoView;

    public OralEnglishRankAdapter(ArrayList<UserOralEnglishRankInfo> rankList, BaseActivity context) {
        this.rankList = rankList;
        this.context = context;
    }

    @Override
    public int getItemViewType(int position) {
        // Type codes: 0 data row, 1 footer, 2 no-data. With 5 entries, positions 0 to 4 give 0 and
        // position 5 gives 1; with none, position 0 gives 2.
        int type = 0;
        if (rankList.size() == 0) {//没有数据
            type = 2;
        } else if (position < rankList.size()) {//Item item
            type = 0;
        } else {//最后一个item footer
            type = 1;
        }

        return type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        LayoutInflater inflater = LayoutInflater.from(context);
        switch (viewType) {
            case 0:
                viewHolder = new OralRankViewHolder(inflater.inflate(R.layout.item_rank_data, parent, false));
                break;
            case 1:
                viewHolder = new OralFooterViewHolder(inflater.inflate(R.layout.item_rank_footer, parent, false));
                break;
            case 2:
                viewHolder = new OralNoDataViewHolder(inflater.inflate(R.layout.item_rank_no_data, parent, false));
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Type 2 has no case below, so the no-data row shows its inflated layout with nothing
        // bound.
        int type = getItemViewType(position);
        switch (type) {
            case 0:
                OralRankViewHolder oralRankViewHolder = (OralRankViewHolder)holder;
                final UserOralEnglishRankInfo info = rankList.get(position);

                //排名1，2，3使用前三名的图标，超过3名显示排名数字
                oralRankViewHolder.topRankIcon.setVisibility(View.VISIBLE);
                // Both visibilities are reset on every bind because holders are recycled; a row
                // that last showed rank 7 would otherwise keep the medal hidden when rebound to
                // rank 1.
                oralRankViewHolder.rankText.setVisibility(View.GONE);
                switch (info.getRank()) {
                    case 1:
                        oralRankViewHolder.topRankIcon.setImageResource(R.drawable.medal_first);
                        break;
                    case 2:
                        oralRankViewHolder.topRankIcon.setImageResource(R.drawable.medal_second);
                        break;
                    case 3:
                        oralRankViewHolder.topRankIcon.setImageResource(R.drawable.medal_third);
                        break;
                    default:
                        oralRankViewHolder.topRankIcon.setVisibility(View.GONE);
                        oralRankViewHolder.rankText.setVisibility(View.VISIBLE);
                        break;
                }
                // The number is written even for ranks 1 to 3, where the text view stays GONE.
                oralRankViewHolder.rankText.setText(String.valueOf(info.getRank()));
                oralRankViewHolder.nameText.setText(info.getName());
                oralRankViewHolder.scoreText.setText(String.valueOf(info.getScore()));

                // This also replaces the avatar's click listener, so a tap always shows the entry
                // bound to the row most recently.
                loadAvatar(oralRankViewHolder.avatarView, info);

                setCrownIcon(oralRankViewHolder.crownView, info.getCrownStatus());

                break;
            case 1:
                //底部的footerview不需要额外处理
                break;
        }
    }

    @Override
    public int getItemCount() {
        // One extra row is always counted: the no-data row when rankList is empty, otherwise the
        // footer after the last entry, so 5 entries give 6.
        int count = 0;
        if (rankList.size() == 0) {//没有数据
            count = 1;
        } else {
            count = rankList.size() + 1;
        }
        return count;
    }

    public static class OralRankViewHolder extends RecyclerView.ViewHolder {

        private ImageView topRankIcon;
        private TextView rankText;
        private ImageView avatarView;
        private ImageView crownView;
        private TextView nameText;
        private TextView scoreText;

        public OralRankViewHolder(View v) {
            super(v);
            topRankIcon = (ImageView)v.findViewById(R.id.iv_top_rank);
            rankText = (TextView)v.findViewById(R.id.tv_rank);
            avatarView = (ImageView)v.findViewById(R.id.iv_avatar);
            crownView = (ImageView)v.findViewById(R.id.iv_crown);
            nameText = (TextView)v.findViewById(R.id.tv_name);
            scoreText = (TextView)v.findViewById(R.id.tv_score);
        }
    }

    /**
     * The footer and no-data holders only wrap their inflated layouts; nothing is bound into them.
     */
    public static class OralFooterViewHolder extends RecyclerView.ViewHolder {

        public OralFooterViewHolder(View v) {
            super(v);
        }
    }

    public static class OralNoDataViewHolder extends RecyclerView.ViewHolder {

        public OralNoDataViewHolder(View v) {
            super(v);
        }
    }

    /**
     * Glide loads the URL with a circular crop and shows select_default_icon if the load fails.
     * The listener captures info, so a tap shows the data as it was when the row was bound.
     */
    private void loadAvatar(ImageView imgView, final UserOralEnglishRankInfo info) {
        Glide.with(context)
                .load(info.getAvatarUrl())
                .transform(new CircleCropTransformation(context))
                .error(R.drawable.select_default_icon)
                .into(imgView);

        imgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rankInfoView != null) {
                    if (rankInfoView.getVisibility() != View.VISIBLE) {
                        rankInfoView.setVisibility(View.VISIBLE);
                    }
                    rankInfoView.setRankTitle(R.string.rank_oral_english_title);
                    String url = info.getAvatarUrl();
                    int crownStatus = info.getCrownStatus();
                    String name = info.getName();
                    String rank = String.valueOf(info.getRank());

                    rankInfoView.setAvatarImage(url);
                    rankInfoView.setCrown(crownStatus);
                    // Crown visibility follows the logged-in user's crown status from
                    // LoginManager, not the tapped entry's.
                    rankInfoView.updateCrownVisibility(LoginManager.getInstance(context).getCrownStatus());
                    rankInfoView.setName(name);
                    rankInfoView.setRank(rank);
                }
            }
        });
    }

    /**
     * 设置皇冠图标
     */
    private void setCrownIcon(ImageView imageView, int crownStatus) {
        // Only a status equal to AppConfig.tabIndexes[2] gets the light crown; every other value
        // gets the plain one.
        if (crownStatus == AppConfig.tabIndexes[2]) {
            imageView.setImageResource(R.drawable.crown_light_rank);
        } else {
            imageView.setImageResource(R.drawable.crown_rank);
        }
    }

    public void setRankInfoView(UserRankInfoView infoView) {
        rankInfoView = infoView;
    }

    /**
     * Replaces the first entry whose id matches the logged-in user's id, whatever id info itself
     * carries; with no match nothing changes. notifyDataSetChanged then redraws every row.
     */
    public void updateRankItem(UserOralEnglishRankInfo info) {
        int len = rankList.size();
        for (int i = 0; i < len; i++) {
            if (LoginManager.getInstance(context).getUserId().equals(rankList.get(i).getId())) {
                rankList.set(i, info);
                notifyDataSetChanged();
                break;
            }
        }
    }
}
