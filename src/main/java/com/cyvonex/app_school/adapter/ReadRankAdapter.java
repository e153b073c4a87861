/*
 * Shows the reading leaderboard in a RecyclerView. Each entry of rankList becomes a row with a
 * rank icon or number, name, read count, round avatar and crown icon. One footer row follows the
 * last entry, or a single no-data row stands alone when the list is empty. getItemCount and
 * getItemViewType must agree on that layout, and onCreateViewHolder and onBindViewHolder switch on
 * the same three type codes. Avatar taps fill an optional UserRankInfoView, and updateRankItem
 * swaps in fresh data for the logged-in user's entry and refreshes only that row.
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
import com.cyvonex.app_school.bean.UserReadRankInfo;
import com.cyvonex.app_school.config.AppConfig;
import com.cyvonex.app_school.cookies.LoginManager;
import com.cyvonex.app_school.dialog.CircleCropTransformation;
import com.cyvonex.app_school.view.UserRankInfoView;

import java.util.ArrayList;

/**
 * ClassName:ReadRankAdapter
 * Description:阅读排行榜的adapter
 */
public class ReadRankAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Held by reference, so outside edits to this list appear only after a notify call.
     */
    private ArrayList<UserReadRankInfo> rankList;
    private BaseActivity context;
    /**
     * Null until setRankInfoView is called, and avatar taps are ignored while it is null.
     */
    private UserRankInfoView rankInfoView;
    public ReadRankAdapter(ArrayList<UserReadRankInfo> rankList, BaseActivity context) {
        this.rankList = rankList;
        this.context = context;
    }

    @Override
    public int getItemViewType(int position) {
        // Codes: 0 data row, 1 footer, 2 no-data. For 3 entries, positions 0 to 2 give 0 and
        // position 3 gives 1; for an empty list, position 0 gives 2.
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
                viewHolder = new ReadRankViewHolder(inflater.inflate(R.layout.item_rank_data, parent, false));
                break;
            case 1:
                viewHolder = new ReadFooterViewHolder(inflater.inflate(R.layout.item_rank_footer, parent, false));
                break;
            case 2:
                viewHolder = new ReadNoDataViewHolder(inflater.inflate(R.layout.item_rank_no_data, parent, false));
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // No case handles type 2, so the no-data row keeps its layout as inflated.
        int type = getItemViewType(position);
        switch (type) {
            case 0:
                ReadRankViewHolder readRankViewHolder = (ReadRankViewHolder)holder;
                final UserReadRankInfo info = rankList.get(position);

                //排名1，2，3使用前三名的图标，超过3名显示排名数字
                readRankViewHolder.topRankIcon.setVisibility(View.VISIBLE);
                // Visibility is reset each time because holders are reused; without this, a row
                // rebound from rank 9 to rank 2 would keep its icon hidden.
                readRankViewHolder.rankText.setVisibility(View.GONE);
                switch (info.getRank()) {
                    case 1:
                        readRankViewHolder.topRankIcon.setImageResource(R.drawable.icon_rank_first);
                        break;
                    case 2:
                        readRankViewHolder.topRankIcon.setImageResource(R.drawable.icon_rank_second);
                        break;
                    case 3:
                        readRankViewHolder.topRankIcon.setImageResource(R.drawable.icon_rank_third);
                        break;
                    default:
                        readRankViewHolder.topRankIcon.setVisibility(View.GONE);
                        readRankViewHolder.rankText.setVisibility(View.VISIBLE);
                        break;
                }
                // Set for every rank, though for ranks 1 to 3 the text view stays GONE.
                readRankViewHolder.rankText.setText(String.valueOf(info.getRank()));
                readRankViewHolder.nameText.setText(info.getName());
                // The score column shows the read count, not a score value.
                readRankViewHolder.scoreText.setText(String.valueOf(info.getReads()));

                // Also installs a new click listener on the avatar, replacing the one from the
                // row's previous binding.
                loadAvatar(readRankViewHolder.avatarView, info);

                setCrownIcon(readRankViewHolder.crownView, info.getCrownStatus());

                break;
            case 1:
                //底部的footerview不需要额外处理
                break;
        }
    }

    @Override
    public int getItemCount() {
        // The extra row is the no-data row for an empty list, otherwise the footer, so 3 entries
        // give 4.
        int count = 0;
        if (rankList.size() == 0) {//没有数据
            count = 1;
        } else {
            count = rankList.size() + 1;
        }
        return count;
    }

    /**
     * Looks up the row's child views once at creation so binding can reuse them.
     */
    public static class ReadRankViewHolder extends RecyclerView.ViewHolder {

        private ImageView topRankIcon;
        private TextView rankText;
        private ImageView avatarView;
        private ImageView crownView;
        private TextView nameText;
        private TextView scoreText;

        public ReadRankViewHolder(View v) {
            super(v);
            topRankIcon = (ImageView)v.findViewById(R.id.iv_top_rank);
            rankText = (TextView)v.findViewById(R.id.tv_rank);
            avatarView = (ImageView)v.findViewById(R.id.iv_avatar);
            crownView = (ImageView)v.findViewById(R.id.iv_crown);
            nameText = (TextView)v.findViewById(R.id.tv_name);
            scoreText = (TextView)v.findViewById(R.id.tv_score);
        }
    }

    public static class ReadFooterViewHolder extends RecyclerView.ViewHolder {

        public ReadFooterViewHolder(View v) {
            super(v);
        }
    }

    /**
     * The footer and no-data holders carry no fields; their layouts are shown as inflated.
     */
    public static class ReadNoDataViewHolder extends RecyclerView.ViewHolder {

        public ReadNoDataViewHolder(View v) {
            super(v);
        }
    }

    /**
     * Glide draws the URL as a circle and falls back to select_default_icon on a failed load. info
     * is captured by the listener, so the panel shows the entry's values from binding time.
     */
    private void loadAvatar(ImageView imgView, final UserReadRankInfo info) {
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
                    rankInfoView.setRankTitle(R.string.rank_read_title);
                    String url = info.getAvatarUrl();
                    int crownStatus = info.getCrownStatus();
                    String name = info.getName();
                    String rank = String.valueOf(info.getRank());

                    rankInfoView.setAvatarImage(url);
                    rankInfoView.setCrown(crownStatus);
                    // The crown's visibility comes from the logged-in user's status in
                    // LoginManager rather than from the tapped entry.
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
        // A status equal to AppConfig.tabIndexes[2] gets the light crown; any other value gets the
        // plain crown.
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
     * Overwrites the first entry whose id equals the logged-in user's id, regardless of the id
     * inside info; if none matches, nothing changes. notifyItemChanged redraws only position i.
     */
    public void updateRankItem(UserReadRankInfo info) {
        int len = rankList.size();
        for (int i = 0; i < len; i++) {
            if (LoginManager.getInstance(context).getUserId().equals(rankList.get(i).getId())) {
                rankList.set(i, info);
                notifyItemChanged(i);
                break;
            }
        }
    }
}
