/*
 * Screen for one book's evaluation history. It shows the book's title and rounded cover from
 * intent extras, plus a list of evaluations fetched through PicBookApi.getEvaluationBookDetail
 * every time the activity resumes. Each row shows the creation date, the score and an unreviewed
 * marker. Tapping a row turns the evaluation's link into a vkschool browser command run by
 * RouterCommands. A failed request shows the server-error or network-error state, and onRetry
 * repeats the load only when a network is available.
 */
package com.cyvonex.app_school.framework.mycenter;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.cyvonex.app_school.R;
import com.cyvonex.app_school.ad.DateUtils;
import com.cyvonex.app_school.ad.NetworkUtils;
import com.cyvonex.app_school.ad.StringUtils;
import com.cyvonex.app_school.ad.ToastUtil;
import com.cyvonex.app_school.ad.click.RouterCommands;
import com.cyvonex.app_school.dialog.RoundedCornersTransformation;
import com.cyvonex.app_school.base.BaseApplication;
import com.cyvonex.app_school.base.SuperActivity;
import com.cyvonex.app_school.bean.ErrorMessage;
import com.cyvonex.app_school.bean.EvaluationOneBookBean;
import com.cyvonex.app_school.net.ApiClient;
import com.cyvonex.app_school.api.PicBookApi;
import com.cyvonex.app_school.network.subscriber.ApiSubscriber;

import java.net.URLEncoder;
import java.util.ArrayList;

@Route(path = "/user/recordList/evaluation/oneRecordBook")
public class OneEvaluationBookActivity extends SuperActivity {

    /**
     * These three fields are package-private so the injector class in the same package can assign
     * them from the intent extras.
     */
    String bookId;

    String coverUrl;

    String bookTitle;

    private TextView titleView;
    private ImageView coverView;
    private ListView listView;
    private ArrayList<EvaluationOneBookBean> books;
    private EvaluationAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_one_evaluation_book);
        // showLoading2 reads bookTitle and coverUrl, so the injected fields must already be set
        // when onCreate runs. The list itself is filled later, from onResume.
        startLoading();
        showLoading2();
    }

    private void showLoading2() {
        setRootBackground(R.drawable.bg_cartoon);
        listView = (ListView) this.findViewById(R.id.lv_records);
        titleView = (TextView) this.findViewById(R.id.tv_title);
        titleView.setText(bookTitle);
        coverView = (ImageView) this.findViewById(R.id.iv_corver);
        // The cover gets a center crop followed by rounded corners of radius 10, the same
        // treatment as the option icons in SelectView.
        Glide.with(BaseApplication.getInstance()).load(coverUrl).transform(new BitmapTransformation[]{new CenterCrop(this), new RoundedCornersTransformation(this, 10)}).into(coverView);
    }

    /**
     * An empty id sends no request. Any other id must be numeric, because Integer.parseInt throws
     * NumberFormatException otherwise.
     */
    private void loadBooks(String id) {
        if (!StringUtils.isEmpty(id)) {
            addSubscription(ApiClient
                    .getClient(true)
                    .create(PicBookApi.class)
                    .getEvaluationBookDetail(Integer.parseInt(id))
                    .subscribe(new ApiSubscriber<ArrayList<EvaluationOneBookBean>>(true) {
                        @Override
                        public void onNext(ArrayList<EvaluationOneBookBean> items) {
                            handleBooks(items);
                        }

                        @Override
                        public boolean onApiError(int code, ErrorMessage error) {
                            showServerError2();
                             return false;
                        }

                        @Override
                        public boolean onOtherError(Throwable e) {
                            showNetworkError();
                            return true;
                        }

                        public void handleBooks(ArrayList<EvaluationOneBookBean> items) {
                            // A null result is ignored and the current state left as is. An empty
                            // list still switches to content and shows zero rows.
                            if (items != null){
                                showContent();
                                // The adapter reads the books field on every call, so replacing
                                // the reference and calling notifyDataSetChanged is enough to show
                                // the new list.
                                books = items;
                                if (adapter == null){
                                    adapter = new EvaluationAdapter();
                                    listView.setAdapter(adapter);
                                }else {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    })
            );
        }
    }

    @Override
    public void onRetry() {
        if (NetworkUtils.isNetworkAvailable(this)){
            loadBooks(bookId);
        }else {
            // Without a network, the retry shows a long toast and sends no request.
            Toast.makeText(this, "网络错误，请连接后重试", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading here runs on first start and on every return to the screen, so the list is
        // fetched again after coming back from the browser.
        loadBooks(bookId);
    }

    public class EvaluationAdapter extends BaseAdapter{

        /**
         * One holder field serves all rows. getView assigns it and bindItem uses it right away, so
         * the two calls must stay in that order.
         */
        private EvaluationHolder holder;

        @Override
        public int getCount() {
            // The adapter is attached only after books gets a non-null list, so books is non-null
            // whenever this runs.
            return books.size();
        }

        @Override
        public Object getItem(int position) {
            return books.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // New rows store their holder as the view tag, and recycled rows fetch it back instead
            // of looking up the child views again.
            if (convertView == null){
                convertView = View.inflate(OneEvaluationBookActivity.this, R.layout.evaluation_one, null);
                holder = new EvaluationHolder(convertView);
                convertView.setTag(holder);
            }else {
                holder = (EvaluationHolder) convertView.getTag();
            }
            bindItem(position);
            return convertView;
        }

        private void bindItem(final int position) {
            holder.createTimeView.setText(DateUtils.formatDate(books.get(position).getCreate_time()));
            float score = books.get(position).getScore();
            // Concatenating a float always keeps the decimal part, so a score of 85 is shown as
            // "85.0".
            holder.scoreView.setText(score+"");
            if (books.get(position).isReviewed()){
                // A reviewed evaluation hides the marker with INVISIBLE rather than GONE, so the
                // row keeps the same layout either way.
                holder.reviewedView.setVisibility(View.INVISIBLE);
            }else {
                holder.reviewedView.setVisibility(View.VISIBLE);
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The record link is URL-encoded so it can ride as the url query value. For
                    // example, "a b&c=d" becomes "a+b%26c%3Dd" and cannot break up the outer
                    // query.
                    String finalLink = "vkschool://open?target=browser&url="+ URLEncoder.encode(books.get(position).getLink());
                    // Network availability is checked at tap time. Without it, only a
                    // network-error toast is shown.
                    if (NetworkUtils.isNetworkAvailable(OneEvaluationBookActivity.this)) {
                        RouterCommands.executeCommand(finalLink,OneEvaluationBookActivity.this);
                    }else {
                        ToastUtil.show(OneEvaluationBookActivity.this,getString(R.string.network_error));
                    }
                }
            });

        }

    }

    public class EvaluationHolder{

        TextView createTimeView;
        TextView scoreView;
        ImageView playView;
        ImageView reviewedView;
        RelativeLayout itemView;

        public EvaluationHolder(View convertView) {
            createTimeView = (TextView) convertView.findViewById(R.id.tv_create_time);
            scoreView = (TextView) convertView.findViewById(R.id.tv_score);
            playView = (ImageView) convertView.findViewById(R.id.iv_play);
            reviewedView = (ImageView) convertView.findViewById(R.id.iv_reviewed);
            itemView = (RelativeLayout) convertView.findViewById(R.id.mView);

        }
    }

}
