/*
 * Supplies the pages of the recorded-books pager, each page a grid of album tiles. The page count
 * comes from the slot total given at construction. Page data comes from a private copy of the
 * caller's page map, which refresh replaces. Every grid built is kept by position, so refresh can
 * give an on-screen grid new data directly. The inner AlbumAdapter draws one tile per album and,
 * when the page's bean is flagged, one extra add tile at the end.
 */
package com.cyvonex.app_school.framework.mycenter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.cyvonex.android.router.RouterManager;
import com.cyvonex.app_school.R;
import com.cyvonex.app_school.analytics.ClickTracker;
import com.cyvonex.app_school.base.BaseApplication;
import com.cyvonex.app_school.bean.RecordBooksBean;
import com.cyvonex.app_school.config.PlaybackConfig;
import com.cyvonex.app_school.framework.mainmvp.view.MainActivity;
import com.cyvonex.app_school.dialog.RoundedCornersTransformation;

import java.util.HashMap;
import java.util.List;

public class RecordBooksPagerAdapter extends PagerAdapter {
    private Context context;
    /**
     * The adapter works on its own copy of the map, so the caller's later puts only take effect
     * after refresh.
     */
    private HashMap<String, RecordBooksBean> pages = new HashMap<>();

    /**
     * Maps each page position to its live GridView. Entries are added in instantiateItem and
     * removed in destroyItem.
     */
    private SparseArray<View> gridViews;
    private int total;
    private int pageSize;

    public RecordBooksPagerAdapter(Context context, HashMap<String, RecordBooksBean> pages, int total, int pageSize) {
        this.context = context;
        this.pages.clear();
        this.pages.putAll(pages);
        this.total = total;
        this.pageSize = pageSize;
        this.gridViews = new SparseArray<>();
    }

    /**
     * getItemPosition is not overridden, so notifyDataSetChanged does not rebuild pages that
     * already exist. For that reason the grid at position is given a new adapter directly,
     * provided it is still alive.
     */
    public void refresh(HashMap<String, RecordBooksBean> books, int position) {
        pages.clear();
        pages.putAll(books);
        notifyDataSetChanged();
        if (position < books.size()) {
            List<RecordBooksBean.AlbumsBean> albums = books.get(String.valueOf(position)).getAlbums();
            if (albums != null) {
                AlbumAdapter adapter = new AlbumAdapter(albums, books.get(String.valueOf(position)).isHavaAddView());
                GridView gridView = (GridView) gridViews.get(position);
                if (gridView != null) gridView.setAdapter(adapter);
            }
        }
    }

    @Override
    public int getCount() {
        // Ceiling of total over pageSize: 16 slots give 2 pages, and 17 give 3.
        if (total % pageSize == 0) return total / pageSize;
        else return (total / pageSize) + 1;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View root = View.inflate(context, R.layout.item_records_pager, null);
        GridView gridView = (GridView) root.findViewById(R.id.mGridView);
        // With a page size of 8, this gives 4 columns, so each page is two rows of four.
        gridView.setNumColumns(pageSize / 2);
        gridViews.put(position, gridView);

        // A page that has not been loaded yet is added empty. Its grid is filled later through
        // refresh, while its entry in gridViews is still present.
        if (position < pages.size()) {
            if (pages.get(String.valueOf(position)) != null) {
                List<RecordBooksBean.AlbumsBean> albums = pages.get(String.valueOf(position)).getAlbums();
                if (albums != null) {
                    AlbumAdapter adapter = new AlbumAdapter(albums, pages.get(String.valueOf(position)).isHavaAddView());
                    ((GridView) gridViews.get(position)).setAdapter(adapter);
                }
            }
        }

        container.addView(root);
        return root;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        // Dropping the entry stops refresh from binding data to a page that has left the pager.
        gridViews.remove(position);
    }

    /**
     * Tiles come from the album list in order. When isHaveAddView is set, one more position, equal
     * to the list size, shows the add tile.
     */
    class AlbumAdapter extends BaseAdapter {
        private List<RecordBooksBean.AlbumsBean> albums;
        private boolean isHaveAddView;

        public AlbumAdapter(List<RecordBooksBean.AlbumsBean> albums, boolean isHaveAddView) {
            this.albums = albums;
            this.isHaveAddView = isHaveAddView;
        }

        public int getCount() {
            return isHaveAddView ? albums.size() + 1 : albums.size();
        }

        public Object getItem(int i) {
            return albums.get(i);
        }

        public long getItemId(int i) {
            return (long) i;
        }

        public View getView(int position, View view, ViewGroup viewGroup) {
            // The slot just past the last album is the add tile.
            if (isHaveAddView && position == albums.size()) {
                view = View.inflate(context, R.layout.last_item_record_one, null);
                RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(R.id.layout_add);
                relativeLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(context, MainActivity.class);
                        intent.putExtra(MainActivity.TO_TAB_INDEX_EXTRA, true);
                        context.startActivity(intent);
                    }
                });
            } else {
                // A new view is inflated for every call, and the recycled view passed in is
                // ignored.
                view = View.inflate(context, R.layout.item_record_one, null);
                ImageView imageView = (ImageView) view.findViewById(R.id.iv_cover);
                TextView name = (TextView) view.findViewById(R.id.tv_name);
                TextView num = (TextView) view.findViewById(R.id.tv_count);
                RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(R.id.layout_audio);
                name.setText(albums.get(position).getPicbook_name());

                // The placeholder and error images cycle through the first ten entries by tile
                // position, so position 13 uses entry 3.
                Glide.with(BaseApplication.getInstance()).load(albums.get(position).getPicbook_cover_url())
                        .placeholder(PlaybackConfig.colorShapeIcons[position % 10])
                        .error(PlaybackConfig.colorShapeIcons[position % 10])
                        .crossFade()
                        .transform(new BitmapTransformation[]{new CenterCrop(context),
                                new RoundedCornersTransformation(context, 10)})
                        .into(imageView);

                num.setText(albums.get(position).getAudiobook_count() + "");
                relativeLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Records the click, then routes to the single-book screen with the
                        // album's id, cover URL and name.
                        ClickTracker.track(new ClickTracker.ClickEvent("school_app_center_album_click"));

                        RouterManager.getInstance()
                                .buildPostcard("/user/recordList/oneRecordBook")
                                .withString("bookId", albums.get(position).getPicbook_id())
                                .withString("coverUrl", albums.get(position).getPicbook_cover_url())
                                .withString("bookTitle", albums.get(position).getPicbook_name())
                                .navigation();
                    }
                });
            }
            return view;
        }
    }

}
