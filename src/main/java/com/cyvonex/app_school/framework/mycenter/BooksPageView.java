/*
 * Builds one page of the book grid: the constructor inflates a layout holding a four-column
 * RecyclerView and two arrow images, shows each arrow only if the page has a neighbour on that
 * side, and forwards arrow clicks to a PageNavListener. The caller then passes the server data to
 * setBooks, which attaches the adapter. The adapter loads each cover with Glide, sets the name and
 * an unreviewed-count badge, and routes a tap to the record screen for that book. The public
 * rootView is what the pager adds to its ViewPager.
 */
package com.cyvonex.app_school.framework.mycenter;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.cyvonex.app_school.R;
import com.cyvonex.app_school.base.BaseApplication;
import com.cyvonex.app_school.bean.EvaluationBooksBean;
import com.cyvonex.app_school.config.PlaybackConfig;
import com.cyvonex.app_school.dialog.RoundedCornersTransformation;
import com.cyvonex.android.router.RouterManager;

import java.util.List;

/**
 * 分页加载试听课书籍页  一页显示8个
 */
public class BooksPageView {

    private Context context;

    private RecyclerView albumList;

    private List<EvaluationBooksBean.AlbumsBean> albums;

    /**
     * Both flags are fixed at construction and read once by updateArrowVisibility, so a page's
     * arrows never change afterwards.
     */
    private boolean hasPrev;//是否还有上一页
    private boolean hasNext;//是否还有下一页
    private ImageView leftArrow;
    private ImageView rightArrow;

    /**
     * Implemented by the owning pager, which moves its ViewPager one page back or forward.
     */
    private PageNavListener listener;//监听翻页事件

    public BooksPageView(Context context, boolean hasPrev, boolean hasNext, PageNavListener listener) {
        this.context = context;
        this.hasNext = hasNext;
        this.hasPrev = hasPrev;
        this.listener = listener;
        // initViews must run before bindListeners, because the arrow images the listeners are set
        // on are only found there.
        initViews();
        bindListeners();
    }

    private void bindListeners() {

        leftArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onPrev();
            }
        });

        rightArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onNext();
            }
        });
    }

    private void initViews() {
        // Inflated with a null parent, so the view is unattached until the pager adapter adds it
        // to its container.
        rootView = View.inflate(context, R.layout.item_books_viewpager, null);
        albumList = (RecyclerView) rootView.findViewById(R.id.mRecyclerView);
        leftArrow = (ImageView) rootView.findViewById(R.id.iv_left);
        rightArrow = (ImageView) rootView.findViewById(R.id.iv_right);
        // Created here but attached only in setBooks, so the grid is never asked for getItemCount
        // while albums is still null.
        adapter = new AlbumAdapter();
        GridLayoutManager layoutManager = new GridLayoutManager(context, 4);
        albumList.setLayoutManager(layoutManager);

        updateArrowVisibility();
    }

    private void updateArrowVisibility() {
        if (hasPrev) {
            leftArrow.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the arrow's space, so the grid stays in the same
            // place on the first, middle and last pages.
            leftArrow.setVisibility(View.INVISIBLE);
        }

        if (hasNext) {
            rightArrow.setVisibility(View.VISIBLE);
        } else {
            rightArrow.setVisibility(View.INVISIBLE);
        }
    }

    public void setBooks(EvaluationBooksBean albums) {
        this.albums = albums.getAlbums();
        // A response with no album list leaves the grid without an adapter, so the page stays
        // empty instead of failing in getItemCount.
        if (this.albums != null) {
            albumList.setAdapter(adapter);
        }
    }

    /**
     * Read by the pager adapter in instantiateItem and destroyItem.
     */
    public View rootView;
    private AlbumAdapter adapter;

    class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.AlbumViewHolder> {

        private AlbumViewHolder holder;

        @Override
        public AlbumViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(AlbumViewHolder holder, int position) {
            bindAlbum(holder, position);
        }

        public AlbumViewHolder createHolder(final ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_alum_one, parent, false);
            holder = new AlbumViewHolder(view);
            return holder;
        }

        public void bindAlbum(final AlbumViewHolder holder, final int position) {
            // The placeholder and error image are chosen by position modulo 10 (position 13 uses
            // entry 3), so colorShapeIcons needs at least ten entries.
            Glide.with(BaseApplication.getInstance()).load(albums.get(position).getPicbook_cover_url())
                    .placeholder(PlaybackConfig.colorShapeIcons[position%10]).error(PlaybackConfig.colorShapeIcons[position%10]).crossFade()
                    .transform(new BitmapTransformation[]{new CenterCrop(context), new RoundedCornersTransformation(context, 10)}).into(holder.cover);
            holder.nameText.setText(albums.get(position).getPicbook_name());

            int unreviewedCount = albums.get(position).getUnreviewed_count();
            // Reset to VISIBLE first because holders are recycled: a holder hidden for a zero
            // count would otherwise stay hidden for the next book bound to it.
            holder.unreviewedCountText.setVisibility(View.VISIBLE);
            // Caps the badge text: a count of 150 shows "99+", 0 hides the badge, and 5 shows "5".
            if (unreviewedCount > 99) {
                holder.unreviewedCountText.setText("99+");
            } else if(unreviewedCount==0){
                holder.unreviewedCountText.setVisibility(View.GONE);
            }else {
                holder.unreviewedCountText.setText(unreviewedCount + "");
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads albums at tap time using the position captured when the holder was
                    // bound; sends the book id, cover url and title as string extras.
                    RouterManager.getInstance().buildPostcard("/user/recordList/evaluation/oneRecordBook")
                            .withString("bookId",albums.get(position).getPicbook_id() )
                            .withString("coverUrl",albums.get(position).getPicbook_cover_url() )
                            .withString("bookTitle",albums.get(position).getPicbook_name() )
                            .navigation();
                }
            });
        }

        @Override
        public int getItemCount() {
            // Only reached once setBooks has attached the adapter with a non-null list.
            return albums.size();
        }

        class AlbumViewHolder extends RecyclerView.ViewHolder {

            private ImageView cover;
            private TextView nameText;
            private TextView unreviewedCountText;
            View itemView;

            public AlbumViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
                initViews(this.itemView);
            }

            private void initViews(View itemView) {
                cover = (ImageView) itemView.findViewById(R.id.iv_cover);
                nameText = (TextView) itemView.findViewById(R.id.tv_name);
                unreviewedCountText = (TextView) itemView.findViewById(R.id.tv_unreviewed_count);
            }
        }
    }

    interface PageNavListener {
        void onPrev();

        void onNext();
    }
}
