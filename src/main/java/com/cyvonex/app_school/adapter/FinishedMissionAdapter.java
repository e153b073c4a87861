/*
 * Shows finished lessons in a RecyclerView, one card per lesson. Binding picks one of two cover
 * image views by the lesson's material combine type and loads the cover with Glide. It also draws
 * the row of learning-step buttons with their connector lines and sets an age-group badge from the
 * level. A card click routes through RouterManager to the video or picture-book screen, or shows a
 * toast for an unsupported type. Opened picture books are remembered by lesson id in clickedIds
 * until clearClickedIds empties it.
 */
package com.cyvonex.app_school.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.cyvonex.android.router.RouterManager;
import com.cyvonex.app_school.R;
import com.cyvonex.app_school.analytics.ClickTracker;
import com.cyvonex.app_school.base.BaseApplication;
import com.cyvonex.app_school.bean.FinishedMission;
import com.cyvonex.app_school.config.PlaybackConfig;
import com.cyvonex.app_school.ad.ToastUtil;
import com.cyvonex.app_school.dialog.RoundedCornersTransformation;

import java.util.ArrayList;

public class FinishedMissionAdapter extends RecyclerView.Adapter {
    private Context context;
    private LayoutInflater inflater;
    private ArrayList<FinishedMission.LessonsBean> lessons;
    /**
     * Badge backgrounds indexed by level_id minus one, wrapping every three levels.
     */
    private int[] ageGroupDrawables = {R.drawable.age_group_low, R.drawable.age_group_middle, R.drawable.age_group_high};
    /**
     * Lesson ids whose picture book has been opened; shared by all rows and emptied only by
     * clearClickedIds.
     */
    private ArrayList<String> clickedIds;

    @Override
    public MissionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createMissionViewHolder(parent,viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((MissionViewHolder) holder,position);
    }

    public FinishedMissionAdapter(Context context, ArrayList<FinishedMission.LessonsBean> lessons) {
        inflater = LayoutInflater.from(context);
        this.lessons = lessons;
        this.context = context;
        clickedIds = new ArrayList<>();
    }

    /**
     * Only swaps the list reference; the adapter is not notified here, so the caller must trigger
     * a redraw.
     */
    public void setLessons(ArrayList<FinishedMission.LessonsBean> lessons){
        this.lessons = lessons;
    }

    public MissionViewHolder createMissionViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches item views itself.
        View itemView = inflater.inflate(R.layout.item_finished_pager_item, parent, false);
        MissionViewHolder holder = new MissionViewHolder(itemView);
        return holder;
    }

    public void bindViewHolder(final MissionViewHolder holder, int position) {
        final FinishedMission.LessonsBean lesson = lessons.get(position);
        final int combineType = lesson.getMaterials_combine_type();
        // Type 1 (video) uses the second image view and every other type the first. Both
        // visibilities are set each time because holders are recycled.
        if (combineType == 1) {
            holder.imageMission01.setVisibility(View.GONE);
            holder.imageMission02.setVisibility(View.VISIBLE);
            // The placeholder and error icon cycle by position, so position 13 uses
            // colorShapeIcons[3]. Covers get a center crop, then corners rounded with radius 10.
            Glide.with(BaseApplication.getInstance())
                    .load(lesson.getCover_url())
                    .placeholder(PlaybackConfig.colorShapeIcons[position % 10])
                    .error(PlaybackConfig.colorShapeIcons[position % 10]).crossFade()
                    .transform(new CenterCrop(context), new RoundedCornersTransformation(context, 10))
                    .into(holder.imageMission02);
        } else {
            holder.imageMission01.setVisibility(View.VISIBLE);
            holder.imageMission02.setVisibility(View.GONE);
            Glide.with(BaseApplication.getInstance())
                    .load(lesson.getCover_url())
                    .placeholder(PlaybackConfig.colorShapeIcons[position % 10])
                    .error(PlaybackConfig.colorShapeIcons[position % 10]).crossFade()
                    .transform(new CenterCrop(context), new RoundedCornersTransformation(context, 10))
                    .into(holder.imageMission01);
        }
        holder.titleView.setText(lesson.getName());
        // bind learning flows
        final FinishedMission.LessonsBean.LearningFlowsBean learning_flows = lesson.getLearning_flows();
        // A lesson without learning flows hides the whole button row.
        if (learning_flows != null) {
            bindLearningFlows(holder, learning_flows);
            holder.lineLayout.setVisibility(View.VISIBLE);
        } else {
            holder.lineLayout.setVisibility(View.GONE);
        }

        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Values other than 0 to 3 match no case, so the click does nothing.
                switch (combineType) {
                    case 1:
                        //播放视频
                        RouterManager.getInstance().buildPostcard("/video/video")
                                .withString("lessonId", lesson.getId())
                                .navigation();
                        break;
                    // A picture book opens and is tracked only on the first click for its lesson
                    // id. Later clicks do nothing until clearClickedIds runs.
                    case 2:
                        //阅读绘本
                        if(!clickedIds.contains(lesson.getId())){
                            clickedIds.add(lesson.getId());
                            ClickTracker.track(new ClickTracker.ClickEvent("school_app_learn_book"));
                            RouterManager.getInstance().buildPostcard("/picbook/info")
                                    .withString("lessonId", lesson.getId())
                                    .navigation();
                        }
                        break;
                    case 3:
                    case 0:
                        //不支持的类型
                        ToastUtil.show(context,context.getString(R.string.mission_unSupport));
                        break;
                }
            }
        });

        java.lang.String level_id = lesson.getLevel_id();
        if (!TextUtils.isEmpty(level_id)) {
            // level_id is parsed as an integer counted from 1: "2" gives index 1, the middle
            // badge, and "4" wraps to index 0.
            int index = (Integer.parseInt(level_id) - 1) % ageGroupDrawables.length;
            holder.ageGroupView.setBackgroundResource(ageGroupDrawables[index]);
            String level = lesson.getLevel_();
            holder.ageGroupView.setText(level);
        } else {
            // Resource id 0 clears the background, so a recycled badge keeps no old color.
            holder.ageGroupView.setBackgroundResource(0);
            holder.ageGroupView.setText("");
        }
    }

    @Override
    public int getItemCount() {
        // lessons must be non-null, both from the constructor and from setLessons.
        return lessons.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the same view type, so onCreateViewHolder ignores viewType.
        return super.getItemViewType(position);
    }

    private void bindLearningFlows(MissionViewHolder holder, FinishedMission.LessonsBean.LearningFlowsBean bean) {
        // Everything is shown again first, because a recycled holder may still hide views from an
        // earlier lesson.
        resetFlowVisibility(holder);

        int preview = bean.getPreview();
        int read = bean.getRead();
        int exercise = bean.getExercise();
        int tape = bean.getTape();
        int evaluation = bean.getEvaluation();

        // Status 2 marks a step done and selects its button; 0 means the step does not exist and
        // hides it; any other value leaves it shown but unselected.
        holder.previewButton.setSelected(isDone(preview));
        holder.readButton.setSelected(isDone(read));
        holder.exerciseButton.setSelected(isDone(exercise));
        holder.tapeButton.setSelected(isDone(tape));
        holder.testButton.setSelected(isDone(evaluation));

        // hide button whose value equals 0

        if (preview == 0) {
            holder.previewButton.setVisibility(View.GONE);
            holder.line01.setVisibility(View.GONE);
        }

        if (read == 0) {
            holder.readButton.setVisibility(View.GONE);
            holder.line01.setVisibility(View.GONE);
        }

        if (exercise == 0) {
            holder.exerciseButton.setVisibility(View.GONE);
            holder.line02.setVisibility(View.GONE);
        }

        if (tape == 0) {
            holder.tapeButton.setVisibility(View.GONE);
            holder.line03.setVisibility(View.GONE);
        }

        if (evaluation == 0) {
            holder.testButton.setVisibility(View.GONE);
            holder.line04.setVisibility(View.GONE);
        }

        // hide line if necessary

        if (preview == 0 && read == 0)
            holder.line02.setVisibility(View.GONE);

        // A line also goes when every step before it is absent, so no line leads the row. With
        // preview=0, read=0 and exercise=1, line01 and line02 are hidden and exercise starts the
        // row.
        if (preview == 0 && read == 0 && exercise == 0)
            holder.line03.setVisibility(View.GONE);

        if (preview == 0 && read == 0 && exercise == 0 && tape == 0)
            holder.line04.setVisibility(View.GONE);


    }

    public void resetFlowVisibility(MissionViewHolder holder) {
        holder.previewButton.setVisibility(View.VISIBLE);
        holder.readButton.setVisibility(View.VISIBLE);
        holder.exerciseButton.setVisibility(View.VISIBLE);
        holder.tapeButton.setVisibility(View.VISIBLE);
        holder.testButton.setVisibility(View.VISIBLE);

        holder.line01.setVisibility(View.VISIBLE);
        holder.line02.setVisibility(View.VISIBLE);
        holder.line03.setVisibility(View.VISIBLE);
        holder.line04.setVisibility(View.VISIBLE);
    }

    private boolean isDone(int status) {
        return status == 2;
    }

    public class MissionViewHolder extends RecyclerView.ViewHolder {
        private View rootView;
        private TextView ageGroupView;
        private ImageView imageMission01;
        private ImageView imageMission02;
        private TextView titleView;
        private LinearLayout lineLayout;
        private RadioButton previewButton;
        private RadioButton readButton;
        private RadioButton exerciseButton;
        private RadioButton tapeButton;
        private RadioButton testButton;
        private View line01;
        private View line02;
        private View line03;
        private View line04;

        public MissionViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            // The holder is stored as the item view's tag, so code holding only the view can get
            // its holder back.
            rootView.setTag(this);
            findViews();
        }

        private void findViews() {
            ageGroupView = (TextView) rootView.findViewById(R.id.tv_age_group);
            imageMission01 = (ImageView) rootView.findViewById(R.id.image_mission_01);
            imageMission02 = (ImageView) rootView.findViewById(R.id.image_mission_02);
            titleView = (TextView) rootView.findViewById(R.id.title);
            lineLayout = (LinearLayout) rootView.findViewById(R.id.layout_line);
            previewButton = (RadioButton) rootView.findViewById(R.id.btn_preview);
            readButton = (RadioButton) rootView.findViewById(R.id.btn_read);
            exerciseButton = (RadioButton) rootView.findViewById(R.id.btn_exercise);
            tapeButton = (RadioButton) rootView.findViewById(R.id.btn_tape);
            testButton = (RadioButton) rootView.findViewById(R.id.btn_test);

            line01 = rootView.findViewById(R.id.line_01);
            line02 = rootView.findViewById(R.id.line_02);
            line03 = rootView.findViewById(R.id.line_03);
            line04 = rootView.findViewById(R.id.line_04);
        }
    }

    /**
     * Forgets which picture books were opened, so each one can be opened once more.
     */
    public void clearClickedIds(){
        if(clickedIds!=null){
            clickedIds.clear();
        }
    }
}
