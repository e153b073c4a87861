/*
 * Shows a user's recorded books as a paged grid and loads each page from the server as the user
 * moves to it. The constructor inflates the layout, binds the views and requests page 0. Each
 * response is cached in a map keyed by page index and handed to RecordBooksPagerAdapter, which
 * draws the grids. Page swipes and the arrow buttons update currentPage and then load that page.
 * Loading, network-error, server-error, empty and content states are switched by toggling view
 * visibility.
 */
package com.cyvonex.app_school.framework.mycenter;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cyvonex.app_school.R;
import com.cyvonex.app_school.base.BaseActivity;
import com.cyvonex.app_school.bean.ErrorMessage;
import com.cyvonex.app_school.bean.RecordBooksBean;
import com.cyvonex.app_school.framework.mainmvp.view.MainActivity;
import com.cyvonex.app_school.net.ApiClient;
import com.cyvonex.app_school.api.PicBookApi;
import com.cyvonex.app_school.network.subscriber.ApiSubscriber;
import com.cyvonex.app_school.view.LoadingView;
import com.cyvonex.app_school.view.NetErrorView;
import com.cyvonex.app_school.view.ServerErrorView;

import java.util.ArrayList;
import java.util.HashMap;

import rx.Subscription;

public class RecordBooksPager implements View.OnClickListener {

    private BaseActivity activity;
    public View root;

    private LoadingView loadingView;
    private NetErrorView netErrorView;
    private ServerErrorView serverErrorView;

    private LinearLayout emptyLayout, contentLayout;
    private ViewPager viewPager;
    private Button recordButton;
    private ImageView leftArrow, rightArrow;

    /**
     * Holds the server's count of books. When that count is nonzero, one is added for the trailing
     * add tile, and onPageSelected relies on that adjusted value.
     */
    private int total;
    /**
     * Keyed by page index as a decimal string, such as "0" or "1". Both the response handler and
     * onPageSelected write to it, and the adapter receives a copy of it on every refresh.
     */
    private HashMap<String, RecordBooksBean> pages;
    private int currentPage = 0;

    private RecordBooksPagerAdapter pagerAdapter;
    /**
     * Used for the request offset and size, for the page-count arithmetic and, through the
     * adapter, for the grid's column count.
     */
    private static int pageSize = 8;

    public RecordBooksPager(BaseActivity activity) {
        this.activity = activity;
        root = View.inflate(activity, R.layout.record_books_pager, null);

        // initViews must run before loadPage, because it creates the pages map that loadPage
        // reads.
        initViews();
        loadPage();
    }

    private void initViews() {
        viewPager = (ViewPager) root.findViewById(R.id.vp_record_books);
        loadingView = (LoadingView) root.findViewById(R.id.mLoadingView);
        emptyLayout = (LinearLayout) root.findViewById(R.id.layout_zero);
        contentLayout = (LinearLayout) root.findViewById(R.id.layout_viewPager);
        recordButton = (Button) root.findViewById(R.id.btn_to_record);
        recordButton.setOnClickListener(this);
        leftArrow = (ImageView) root.findViewById(R.id.iv_left);
        rightArrow = (ImageView) root.findViewById(R.id.iv_right);
        leftArrow.setOnClickListener(this);
        rightArrow.setOnClickListener(this);
        netErrorView = (NetErrorView) root.findViewById(R.id.mNetErrorView);
        serverErrorView = (ServerErrorView) root.findViewById(R.id.mServerErrorView);
        netErrorView.setOnClickListener(this);
        serverErrorView.setOnClickListener(this);

        pages = new HashMap<>();
    }

    public void loadPage() {

        // A page that is already cached is requested again, but without the spinner, so its old
        // grid stays on screen until the new data arrives.
        if (!pages.containsKey(String.valueOf(currentPage)))
            showLoading();

        // The page index is captured now, so the callback can tell whether currentPage has moved
        // on before the response arrives.
        final int requestedPage = currentPage;
        // The offset is page index times page size: page 2 asks for 8 books starting at offset
        // "16".
        Subscription s = ApiClient.getClient(true).create(PicBookApi.class)
                .getRecordBooks(String.valueOf(currentPage * pageSize),
                        String.valueOf(pageSize))
                .subscribe(new ApiSubscriber<RecordBooksBean>(true) {
                    @Override
                    public void onSuccess(RecordBooksBean recordBooksBean) {
                        handleBooks(recordBooksBean);
                    }

                    @Override
                    public boolean onApiError(int code, ErrorMessage errorMessage) {
                        showServerError();
                        return false;
                    }

                    @Override
                    public boolean onOtherError(Throwable throwable) {
                        showNetError();
                        return true;
                    }

                    public void handleBooks(RecordBooksBean books) {
                        // A response for a page that is no longer on screen is dropped.
                        if (requestedPage != currentPage) return;
                        leftArrow.setVisibility(View.VISIBLE);
                        rightArrow.setVisibility(View.VISIBLE);
                        pages.put(String.valueOf(currentPage), books);
                        total = books.getTotal();
                        showContent();
                        if (total == 0) {
                            emptyLayout.setVisibility(View.VISIBLE);
                            contentLayout.setVisibility(View.GONE);
                        } else {
                            // one extra slot for the trailing "add" item
                            total += 1;
                            // Ceiling division: 15 books become 16 slots, which is 2 pages; 16
                            // books become 17 slots, which is 3 pages.
                            int pages = total / pageSize;
                            if (total % pageSize != 0) pages += 1;
                            // On the last page the cached bean is flagged so the adapter appends
                            // the add tile, and there is no next page to move right to.
                            if (pages == (currentPage + 1)) {
                                // The qualified name is needed because the local int pages hides
                                // the map field here.
                                RecordBooksPager.this.pages.get(String.valueOf(currentPage)).setHavaAddView(true);
                                rightArrow.setVisibility(View.INVISIBLE);
                            }
                            if (currentPage == 0) {
                                leftArrow.setVisibility(View.INVISIBLE);
                            }
                            emptyLayout.setVisibility(View.GONE);
                            contentLayout.setVisibility(View.VISIBLE);
                            setupPager();
                        }
                    }
                });
        activity.addSubscription(s);
    }

    private void setupPager() {
        // The adapter is created only once and keeps the total from the first non-empty response.
        // Later responses only push the updated map to it.
        if (null == pagerAdapter) {
            pagerAdapter = new RecordBooksPagerAdapter(activity, pages, total, pageSize);
            viewPager.setAdapter(pagerAdapter);
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i1) {
                }

                @Override
                public void onPageSelected(int posi) {
                    // currentPage is updated first, so loadPage requests and caches the newly
                    // selected page.
                    currentPage = posi;
                    // the last page only holds the "add" item, so it is built locally
                    if (total / pageSize == posi && total % pageSize == 1) {

                        leftArrow.setVisibility(View.VISIBLE);
                        rightArrow.setVisibility(View.INVISIBLE);

                        // With 17 slots, 17 / 8 = 2 and 17 % 8 = 1, so page 2 holds only the add
                        // tile and is built here without a request.
                        RecordBooksBean books = new RecordBooksBean();
                        books.setHavaAddView(true);
                        books.setAlbums(new ArrayList<>());

                        pages.put(String.valueOf(currentPage), books);

                        pagerAdapter.refresh(pages, currentPage);

                    } else {
                        loadPage();
                    }
                }

                @Override
                public void onPageScrollStateChanged(int i) {
                }
            });
        } else {
            pagerAdapter.refresh(pages, currentPage);
        }
    }

    /**
     * Makes both the content and empty layouts visible. handleBooks then hides whichever one does
     * not apply.
     */
    public void showContent() {
        contentLayout.setVisibility(View.VISIBLE);
        emptyLayout.setVisibility(View.VISIBLE);

        loadingView.setVisibility(View.GONE);
        serverErrorView.setVisibility(View.GONE);
        netErrorView.setVisibility(View.GONE);
    }

    public void showLoading() {
        contentLayout.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.GONE);

        loadingView.setVisibility(View.VISIBLE);
        serverErrorView.setVisibility(View.GONE);
        netErrorView.setVisibility(View.GONE);
    }

    public void showNetError() {
        contentLayout.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.GONE);

        loadingView.setVisibility(View.GONE);
        serverErrorView.setVisibility(View.GONE);
        netErrorView.setVisibility(View.VISIBLE);
    }

    /**
     * Unlike the other states, this leaves the content and empty layouts as they are.
     */
    public void showServerError() {
        loadingView.setVisibility(View.GONE);
        serverErrorView.setVisibility(View.VISIBLE);
        netErrorView.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        // Tapping either error view retries the current page. The arrows only move the pager, and
        // the resulting onPageSelected does the loading.
        switch (view.getId()) {

            case R.id.mNetErrorView:
                loadPage();
                break;
            case R.id.mServerErrorView:
                loadPage();
                break;
            case R.id.iv_left:
                viewPager.setCurrentItem(currentPage - 1);
                break;
            case R.id.iv_right:
                viewPager.setCurrentItem(currentPage + 1);
                break;
            case R.id.btn_to_record:
                // Opens MainActivity with the tab extra set, the same as the add tile in the grid.
                Intent intent = new Intent(activity, MainActivity.class);
                intent.putExtra(MainActivity.TO_TAB_INDEX_EXTRA, true);
                activity.startActivity(intent);
                break;
        }
    }
}
