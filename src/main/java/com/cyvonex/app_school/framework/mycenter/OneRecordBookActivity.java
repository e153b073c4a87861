/*
 * Screen for the user's recordings of one book. It fetches them once in onCreate through
 * PicBookApi.getRecordBookDetail and lists each with its date and like count, opening the link on
 * tap. The add button stays visible only while fewer than three recordings exist. Tapping it opens
 * the record route for this book and closes this screen. Deleting a row asks for confirmation,
 * calls deleteAudiobook and drops the row locally. When the count falls to two or fewer, the add
 * button is shown again and a broadcast reports that recording is possible. Deleting the last row
 * finishes the activity.
 */
package com.cyvonex.app_school.framework.mycenter;

import android.content.DialogInterface;
import android.content.Intent;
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
import com.cyvonex.android.router.RouterManager;
import com.cyvonex.app_school.R;
import com.cyvonex.app_school.ad.DateUtils;
import com.cyvonex.app_school.ad.NetworkUtils;
import com.cyvonex.app_school.ad.StringUtils;
import com.cyvonex.app_school.ad.ToastUtil;
import com.cyvonex.app_school.ad.click.RouterCommands;
import com.cyvonex.app_school.dialog.DialogHelper;
import com.cyvonex.app_school.dialog.RoundedCornersTransformation;
import com.cyvonex.app_school.base.BaseApplication;
import com.cyvonex.app_school.base.SuperActivity;
import com.cyvonex.app_school.bean.ErrorMessage;
import com.cyvonex.app_school.bean.RecordOneBookBean;
import com.cyvonex.app_school.net.ApiClient;
import com.cyvonex.app_school.api.PicBookApi;
import com.cyvonex.app_school.network.subscriber.ApiSubscriber;
import com.cyvonex.app_school.analytics.ClickTracker;

import java.net.URLEncoder;
import java.util.ArrayList;

import rx.Subscription;

@Route(path = "/user/recordList/oneRecordBook")
public class OneRecordBookActivity extends SuperActivity {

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
    private RelativeLayout addLayout;
    private ArrayList<RecordOneBookBean> records;
    private RecordAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_one_record_book);
        startLoading();
        showLoading2();
        // The list is loaded only here, not on resume. Leaving through the add button finishes
        // this activity, so reopening it creates a new instance that loads a fresh list.
        loadRecords(bookId);
    }

    private void showLoading2() {
        setRootBackground(R.drawable.bg_cartoon);
        listView = (ListView) this.findViewById(R.id.lv_records);
        titleView = (TextView) this.findViewById(R.id.tv_title);
        titleView.setText(bookTitle);
        coverView = (ImageView) this.findViewById(R.id.iv_corver);
        Glide.with(BaseApplication.getInstance()).load(coverUrl).transform(new BitmapTransformation[]{new CenterCrop(this), new RoundedCornersTransformation(this, 10)}).into(coverView);
        addLayout = (RelativeLayout) findViewById(R.id.layout_add);
        addLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click is tracked before navigating, so it is counted even though this screen
                // closes right after.
                ClickTracker.track(new ClickTracker.ClickEvent("school_app_center_album_add"));
                // The record screen receives this book's id under the key "lessonId".
                RouterManager
                        .getInstance()
                        .buildPostcard("/picbook/record")
                        .withString("lessonId",bookId)
                        .navigation();
                // Finishing removes this screen, so the stale list is not shown again when the
                // user comes back from recording.
                OneRecordBookActivity.this.finish();
            }
        });
    }

    /**
     * An empty id sends no request. Any other id must be numeric, because Integer.parseInt throws
     * NumberFormatException otherwise.
     */
    private void loadRecords(String id) {
        if (!StringUtils.isEmpty(id)) {
            addSubscription(ApiClient
                    .getClient(true)
                    .create(PicBookApi.class)
                    .getRecordBookDetail(Integer.parseInt(id))
                    .subscribe(new ApiSubscriber<ArrayList<RecordOneBookBean>>(true) {
                        @Override
                        public void onNext(ArrayList<RecordOneBookBean> items) {
                            handleRecords(items);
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

                        public void handleRecords(ArrayList<RecordOneBookBean> items) {
                            // A null result is ignored. The adapter reads the records field on
                            // every call, so replacing it and notifying is enough to refresh.
                            if (items != null){
                                showContent();
                                records = items;
                                if (adapter == null){
                                    adapter = new RecordAdapter();
                                    listView.setAdapter(adapter);
                                }else {
                                    adapter.notifyDataSetChanged();
                                }
                                // Three is the limit that hides the add button. For example, 3 or
                                // more records hide it, while 2 records leave it visible.
                                if (records.size() >= 3){
                                    addLayout.setVisibility(View.GONE);
                                }else {
                                    addLayout.setVisibility(View.VISIBLE);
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
            loadRecords(bookId);
        }else {
            Toast.makeText(this, "网络错误，请连接后重试", Toast.LENGTH_LONG).show();
        }
    }

    public class RecordAdapter extends BaseAdapter{

        /**
         * One holder field serves all rows. getView assigns it and bindItem uses it at once, so
         * the two calls must stay in that order.
         */
        private RecordHolder holder;

        @Override
        public int getCount() {
            // The adapter is attached only after records gets a non-null list, so records is
            // non-null whenever this runs.
            return records.size();
        }

        @Override
        public Object getItem(int position) {
            return records.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null){
                convertView = View.inflate(OneRecordBookActivity.this, R.layout.record_one, null);
                holder = new RecordHolder(convertView);
                convertView.setTag(holder);
            }else {
                holder = (RecordHolder) convertView.getTag();
            }
            bindItem(position);
            return convertView;
        }

        private void bindItem(final int position) {
            holder.createTimeView.setText(DateUtils.formatDate(records.get(position).getCreate_time()));
            // Like counts above 999 are capped for display. For example, 1000 shows as "999+",
            // while 999 shows as "999".
            if (records.get(position).getLikes() > 999){
                holder.likesView.setText("999+");
            }else {
                holder.likesView.setText(records.get(position).getLikes()+"");
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The record link is URL-encoded into the url query value, as on the
                    // evaluation screen, so its own ? and & cannot break up the outer command.
                    String finalLink = "vkschool://open?target=browser&url=" + URLEncoder.encode(records.get(position).getLink());
                    if (NetworkUtils.isNetworkAvailable(OneRecordBookActivity.this)) {
                        RouterCommands.executeCommand(finalLink,OneRecordBookActivity.this);
                    }else {
                        ToastUtil.show(OneRecordBookActivity.this,getString(R.string.network_error));
                    }
                }
            });
            // The delete icon opens a two-button dialog. The first button's listener does nothing,
            // and the second tracks the delete and removes the record at this row's position.
            holder.deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogHelper.showTwoButtonDialog(OneRecordBookActivity.this,
                            getResources().getString(R.string.record_delete),
                            getResources().getString(R.string.video_cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            },
                            getResources().getString(R.string.video_quit),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    ClickTracker.track(new ClickTracker.ClickEvent("school_app_center_album_delete"));
                                    deleteRecord(position);
                                }
                            }, new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            // Dismissing the dialog interface when it reports a dismiss simply
                            // closes it.
                            dialogInterface.dismiss();
                        }
                    });
                }
            });
        }

        /**
         * Shows the loading state, then asks the server to delete the record whose String id is
         * parsed as an int. The local list changes only after the server reports success.
         */
        private void deleteRecord(final int position) {
            startLoading();
            // The position comes from the time the row was bound. It is used both to pick the
            // server id and, on success, to remove the local entry.
            Subscription subscription = ApiClient
                    .getClient(true)
                    .create(PicBookApi.class)
                    .deleteAudiobook(Integer.parseInt(records.get(position).getId()))
                    .subscribe(new ApiSubscriber<Void>(true) {
                        @Override
                        public void onNext(Void aVoid) {
                            handleDeleted(aVoid);
                        }

                        @Override
                        public boolean onApiError(int code, ErrorMessage error) {
                            // On an API error, the content state comes back with the list
                            // unchanged.
                            showContent();
                            return false;
                        }

                        @Override
                        public boolean onOtherError(Throwable e) {
                            showNetworkError();
                            return true;
                        }

                        public void handleDeleted(Void aVoid) {
                            // The row is removed locally and the list redrawn, with no refetch
                            // from the server.
                            records.remove(position);
                            RecordAdapter.this.notifyDataSetChanged();
                            // finish() does not return early, so the checks below still run. For
                            // example, deleting the only record leaves size 0: the activity
                            // finishes, and since 0 ≤ 2 the broadcast is still sent.
                            if (records.size() == 0){
                                OneRecordBookActivity.this.finish();
                            }
                            // Two or fewer records means there is room for another recording. The
                            // broadcast carries this book's id with isCanrecord set to true, and
                            // the add button hidden at three or more records is shown again.
                            if (records.size() <=2){
                                Intent intent = new Intent("com.cyvonex.app_school.framework.mainActivity.receivePicturebookState");
                                intent.putExtra("id", bookId);
                                intent.putExtra("isCanrecord", true);
                                sendBroadcast(intent);
                                addLayout.setVisibility(View.VISIBLE);
                            }
                            showContent();
                        }
                    });
            // The subscription is registered with the base activity, just like the load requests.
            addSubscription(subscription);
        }

    }

    /**
     * Holds the child views of one recording row, found once when the row is first inflated and
     * reused through the view tag.
     */
    public class RecordHolder{

        TextView createTimeView;
        TextView likesView;
        ImageView playView;
        ImageView deleteView;
        RelativeLayout itemView;

        public RecordHolder(View convertView) {

            createTimeView = (TextView) convertView.findViewById(R.id.tv_create_time);
            likesView = (TextView) convertView.findViewById(R.id.tv_likes);
            playView = (ImageView) convertView.findViewById(R.id.iv_play);
            deleteView = (ImageView) convertView.findViewById(R.id.iv_delete);
            itemView = (RelativeLayout) convertView.findViewById(R.id.mView);

        }
    }

}
