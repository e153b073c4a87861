/*
 * Shows the evaluation picture books as swipeable pages of eight. The constructor inflates the
 * layout and requests page 0; the first successful response gives the total, from which one
 * BooksPageView per page is built and the ViewPager adapter and page listener are attached. After
 * that, each settled page change calls loadCurrentPage again for the newly selected page.
 * currentPage, lastPage, the loadedPages cache keyed by page number and the pageViews array are
 * shared by the request callback, the page listener and the arrow listeners. The show methods
 * switch between the pager, empty, loading and two error views.
 */
package com.cyvonex.app_school.framework.mycenter;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.cyvonex.app_school.R;
import com.cyvonex.app_school.base.BaseActivity;
import com.cyvonex.app_school.bean.ErrorMessage;
import com.cyvonex.app_school.bean.EvaluationBooksBean;
import com.cyvonex.app_school.framework.mainmvp.view.MainActivity;
import com.cyvonex.app_school.net.ApiClient;
import com.cyvonex.app_school.api.PicBookApi;
import com.cyvonex.app_school.network.subscriber.ApiSubscriber;
import com.cyvonex.app_school.view.LoadingView;
import com.cyvonex.app_school.view.NetErrorView;
import com.cyvonex.app_school.view.ServerErrorView;

import java.util.HashMap;

import rx.Subscription;

/**
 * 试听课绘本
 */
public class BooksPagerView implements View.OnClickListener {

    public View rootView;

    private BaseActivity activity;

    private ViewPager pager;
    private LinearLayout pagerContainer;
    private LoadingView loadingView;
    private NetErrorView netErrorView;
    private ServerErrorView serverErrorView;
    private LinearLayout zeroView;
    private Button recordButton;

    private BooksPagerAdapter pageAdapter;

    /**
     * Keyed by page index from 0; filled once in buildPages and shared with the pager adapter.
     */
    private SparseArray<BooksPageView> pageViews;// 所有的绘本页
    /**
     * Keyed by the page index as a string; only decides whether the loading view is shown, since a
     * page is requested again on every visit.
     */
    private HashMap<String, EvaluationBooksBean> loadedPages;// 已经加载过的页

    private int currentPage = 0;// 当前点在第几页
    /**
     * Set from currentPage on each selection, so the idle check can tell whether the user actually
     * landed on a different page.
     */
    private int lastPage;//上一次点击的页

    private int pageSize = 8;// 每页显示几个绘本
    /**
     * -1 means no response yet and makes the first success build the pages; 0 means the server has
     * no books.
     */
    private int totalCount = -1;// 请求一次数据之后才能知道 总共有多少绘本

    public BooksPagerView(BaseActivity activity) {
        this.activity = activity;
        rootView = View.inflate(activity, R.layout.test_books_pager, null);
        initViews();
        // Runs with currentPage 0, which fetches the first page and, through onBooksLoaded, builds
        // all the pages.
        loadCurrentPage();
    }

    // 初始化控件
    private void initViews() {
        pager = (ViewPager) rootView.findViewById(R.id.mViewPager);
        pagerContainer = (LinearLayout) rootView.findViewById(R.id.layout_viewPager);
        loadingView = (LoadingView) rootView.findViewById(R.id.mLoadingView);
        netErrorView = (NetErrorView) rootView.findViewById(R.id.mNetErrorView);
        serverErrorView = (ServerErrorView) rootView.findViewById(R.id.mServerErrorView);
        netErrorView.setOnClickListener(this);
        serverErrorView.setOnClickListener(this);
        zeroView = (LinearLayout) rootView.findViewById(R.id.layout_zero);
        recordButton = (Button) rootView.findViewById(R.id.btn_to_record);
        recordButton.setOnClickListener(this);
        loadedPages = new HashMap<>();
        pageViews = new SparseArray<>();
    }

    // 加载当前页 翻页的时候调用
    public void loadCurrentPage() {
        // A page already seen keeps its old content on screen while it refreshes; only the first
        // visit shows the loading view.
        if (!loadedPages.containsKey(String.valueOf(currentPage))) {// 没有加载过
            showLoading();
        }
        // Captured so a response that arrives after the user has swiped still goes to the page it
        // was asked for.
        final int requestedPage = currentPage;
        // The offset is page times page size, so page 2 asks for offset "16" and count "8".
        Subscription subscription = ApiClient.getClient(true).create(PicBookApi.class)
                .getEvaluationBooks(String.valueOf(requestedPage * pageSize), String.valueOf(pageSize))
                .subscribe(new ApiSubscriber<EvaluationBooksBean>(true) {
                    @Override
                    public void onSuccess(EvaluationBooksBean evaluationBooksBean) {
                        handleBooks(evaluationBooksBean);
                    }

                    @Override
                    public boolean onApiError(int code, ErrorMessage errorMsg) {
                        showServerError();
                        return false;
                    }

                    @Override
                    public boolean onOtherError(Throwable e) {
                        showNetError();
                        return true;
                    }

                    public void handleBooks(EvaluationBooksBean evaluationBooksBean) {
                        showContent();
                        // Cached before the page is filled, so later visits to this page skip the
                        // loading view.
                        loadedPages.put(String.valueOf(requestedPage), evaluationBooksBean);
                        // Must run before pageViews.get below, because the pages only exist after
                        // buildPages; on the first response requestedPage is 0, which always
                        // exists.
                        if (totalCount < 0) onBooksLoaded(evaluationBooksBean);// 搜集一次数据
                        if (totalCount == 0) {// 服务器返回0
                            zeroView.setVisibility(View.VISIBLE);
                            pagerContainer.setVisibility(View.GONE);
                        } else {
                            // With a non-zero total, requestedPage is one of the pages built from
                            // that total.
                            pageViews.get(requestedPage).setBooks(evaluationBooksBean);// 设置绘本
                        }
                    }

                });

        // Hands the subscription to the activity, which manages it.
        activity.addSubscription(subscription);
    }

    private void onBooksLoaded(EvaluationBooksBean evaluationBooksBean) {
        totalCount = evaluationBooksBean.getTotal();
        if (totalCount == 0) {
            zeroView.setVisibility(View.VISIBLE);
            pagerContainer.setVisibility(View.GONE);
        } else {
            buildPages();
            // Keeps the adapter and the page listener from being attached more than once.
            if (pageAdapter == null) {
                pageAdapter = new BooksPagerAdapter(pageViews);
                pager.setAdapter(pageAdapter); // set adapter
                pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {

                        // onPageSelected only records the move; loading waits until scrolling
                        // stops.
                        lastPage = currentPage;
                        currentPage = position;
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                        // Loads only once the pager is idle on a new page, e.g. a swipe from 0 to
                        // 1 sets lastPage 0 and currentPage 1, and the idle state then loads page
                        // 1.
                        if (state == ViewPager.SCROLL_STATE_IDLE && currentPage != lastPage) {
                            loadCurrentPage();
                        }
                    }
                });

            }
        }
    }


    // 所有的页
    private void buildPages() {
        // Rounds the total up to whole pages with at least one: a total of 20 gives 2 full pages
        // plus a remainder of 4, so 3 pages; 16 gives 2; 5 gives 1.
        int pageCount;
        if (totalCount / pageSize == 0) {
            pageCount = 1;
        } else {
            if ((totalCount % pageSize) == 0) {
                pageCount = (totalCount / pageSize);
            } else {
                pageCount = (totalCount / pageSize) + 1;
            }
        }

        for (int i = 0; i < pageCount; i++) {
            boolean hasPrevPage = true;
            boolean hasNextPage = true;
            // With a single page both checks apply, so neither arrow is shown.
            if (i == 0) {   // 第一页
                hasPrevPage = false;
            }
            if (i == pageCount - 1) {// 最后一页
                hasNextPage = false;
            }
            // The arrow listeners read currentPage when clicked, so they move relative to the page
            // on screen, and setCurrentItem then goes through the same selection and idle path as
            // a swipe.
            pageViews.put(i, new BooksPageView(activity, hasPrevPage, hasNextPage, new BooksPageView.PageNavListener() {
                @Override
                public void onPrev() {
                    int prev = currentPage - 1;
                    pager.setCurrentItem(prev);
                }

                @Override
                public void onNext() {
                    int next = currentPage + 1;
                    pager.setCurrentItem(next);
                }
            }));
        }
    }

    //绘本适配器 有多少页
    public class BooksPagerAdapter extends android.support.v4.view.PagerAdapter {// pager adapter

        /**
         * The same SparseArray as the outer pageViews, so the page count follows buildPages.
         */
        SparseArray<BooksPageView> pageViews;

        public BooksPagerAdapter(SparseArray<BooksPageView> pages) {
            pageViews = pages;
        }

        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) { // view == object 返回的是true
            // instantiateItem returns the page's root view as its key, so a view matches its key
            // by identity.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) { // 初始化position
            // 位置的界面 // description:container:传入的那个包含ViewPage那个Cotainer
            // position:是相对于Cotainer(ViewPager)那个要初始化的界面///那么从上面的定义我们就可以找到一个个的写好的界面
            container.addView(pageViews.get(position).rootView);
            // BooksPageView objects are kept in pageViews, so a page destroyed and recreated by
            // the pager reuses the same view with its books already set.
            return pageViews.get(position).rootView;

        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes only the view; the BooksPageView and its data stay in pageViews.
            container.removeView(pageViews.get(position).rootView);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mNetErrorView:
                // Both error views retry the page that was being shown.
                loadCurrentPage();
                break;
            case R.id.mServerErrorView:
                loadCurrentPage();
                break;
            case R.id.btn_to_record:
                Intent intent = new Intent(activity, MainActivity.class);
                // The extra is set to true; MainActivity reads it under TO_TAB_INDEX_EXTRA.
                intent.putExtra(MainActivity.TO_TAB_INDEX_EXTRA, true);
                activity.startActivity(intent);
                break;
        }
    }


    /**
     * Each of showContent, showLoading and showNetError makes exactly one of the five state views
     * visible.
     */
    public void showContent() {
        pagerContainer.setVisibility(View.VISIBLE);
        zeroView.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
        serverErrorView.setVisibility(View.GONE);
        netErrorView.setVisibility(View.GONE);
    }


    public void showLoading() {
        pagerContainer.setVisibility(View.GONE);
        zeroView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        serverErrorView.setVisibility(View.GONE);
        netErrorView.setVisibility(View.GONE);
    }

    public void showNetError() {
        pagerContainer.setVisibility(View.GONE);
        zeroView.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
        serverErrorView.setVisibility(View.GONE);
        netErrorView.setVisibility(View.VISIBLE);
    }

    /**
     * Changes only the loading and the two error views; the pager and the empty view are left as
     * they are.
     */
    public void showServerError() {
        loadingView.setVisibility(View.GONE);
        serverErrorView.setVisibility(View.VISIBLE);
        netErrorView.setVisibility(View.GONE);
    }
}
