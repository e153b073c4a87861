/*
 * Shows a listening single-choice question: an audio button, an optional description and four
 * answer images that Glide loads with rounded corners. Taps go to the presenter given through
 * setContractPresenter, either as an audio play or as a choice with index 0 to 3. showOptions may
 * run before the view exists, in which case it only stores the four URLs and the title, and
 * onCreateView replays them once the views are bound. A shared counter tracks the four loads, so
 * the presenter hears once that all four are ready or once about the first failure.
 * highlightOption marks the right and wrong answers with overlay icons and then blocks further
 * choices.
 */
package com.cyvonex.app_school.homework.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.ViewTarget;
import com.cyvonex.app_school.R;
import com.cyvonex.app_school.base.BaseApplication;
import com.cyvonex.app_school.homework.contract.HomeworkContract;
import com.cyvonex.app_school.homework.contract.SingleChoiceView;
import com.cyvonex.app_school.homework.presenter.ListenSingleChoosePresenter;
import com.cyvonex.app_school.homework.ui.AudioPlayImage;
import com.cyvonex.config.Logger;

import java.util.UUID;

public class ListenSingleChooseFragment extends Fragment implements SingleChoiceView {
    private ImageView[] choiceFloatImages;

    private ImageView[] choiceImages;

    private AudioPlayImage audioPlayImage;

    private TextView descText;

    private float radius;

    private int imageSize;

    private String[] choices;

    private String desc;

    private ListenSingleChoosePresenter presenter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Pixel sizes that RoundedCornerTransform uses to scale the corner to each bitmap; they
        // must be set before the showOptions replay below.
        radius = BaseApplication.getInstance().getResources().getDimensionPixelOffset(R.dimen.answer_shadow_radius);
        imageSize = BaseApplication.getInstance().getResources().getDimensionPixelOffset(R.dimen.answer_image_size);
        View layout = inflater.inflate(R.layout.fragment_listen_single_choose, container, false);

        audioPlayImage = (AudioPlayImage) layout.findViewById(R.id.voice_img);
        audioPlayImage.setImageResources(R.drawable.choose_img_audio_icon3, R.drawable.voice_choose_img_animset);
        audioPlayImage.setOnClickListener(audioClickListener);

        // Overlays use the same 0 to 3 order as choiceImages, so overlay i sits over answer i when
        // highlightOption shows them.
        choiceFloatImages = new ImageView[4];
        choiceFloatImages[0] = (ImageView) layout.findViewById(R.id.float_0_image);
        choiceFloatImages[1] = (ImageView) layout.findViewById(R.id.float_1_image);
        choiceFloatImages[2] = (ImageView) layout.findViewById(R.id.float_2_image);
        choiceFloatImages[3] = (ImageView) layout.findViewById(R.id.float_3_image);

        // The array position is the index passed to presenter.choose, so the order of these four
        // lookups decides which answer is which.
        choiceImages = new ImageView[4];
        choiceImages[0] = (ImageView) layout.findViewById(R.id.choose_answer_0_image);
        choiceImages[0].setOnClickListener(choiceClickListener);
        choiceImages[1] = (ImageView) layout.findViewById(R.id.choose_answer_1_image);
        choiceImages[1].setOnClickListener(choiceClickListener);
        choiceImages[2] = (ImageView) layout.findViewById(R.id.choose_answer_2_image);
        choiceImages[2].setOnClickListener(choiceClickListener);
        choiceImages[3] = (ImageView) layout.findViewById(R.id.choose_answer_3_image);
        choiceImages[3].setOnClickListener(choiceClickListener);

        descText = (TextView) layout.findViewById(R.id.txt_desc);

        // Replays options stored by an earlier showOptions call; if none were stored, choices is
        // null and the call returns at once.
        showOptions(choices, desc);
        return layout;
    }

    /**
     * Removes every answer's click handler so no further choice can be made after the result is
     * shown.
     */
    private void clearChoiceListeners() {
        for (int index = 0; index < choiceImages.length; index++) {
            choiceImages[index].setOnClickListener(null);
        }
    }

    View.OnClickListener audioClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            presenter.playAudio();
        }
    };

    /**
     * Finds the tapped answer by comparing view ids against the four images; the four ids must
     * differ, and a tap whose id matches none chooses nothing.
     */
    View.OnClickListener choiceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            for (int index = 0; index < choiceImages.length; index++) {
                if (view.getId() == choiceImages[index].getId()) {
                    presenter.choose(index);
                    break;
                }
            }
        }
    };

    @Override
    public void setContractPresenter(HomeworkContract contractPresenter) {
        // Any other presenter type is rejected with a RuntimeException, so the field always holds
        // a ListenSingleChoosePresenter or null.
        if (contractPresenter instanceof ListenSingleChoosePresenter)
            presenter = (ListenSingleChoosePresenter) contractPresenter;
        else
            throw new RuntimeException("Listen single choose presenter error!");
    }

    @Override
    public void onViewReady() {
        presenter = null;
    }

    @Override
    public void clearSelection() {
        audioPlayImage.startAnimation();
    }

    @Override
    public void enableInput() {
        audioPlayImage.stopAnimation();
    }

    @Override
    public void showOptions(String[] selections, String title) {
        // Input with anything other than exactly four entries is ignored and leaves earlier stored
        // options as they were.
        if (selections == null || selections.length != 4)
            return;
        // Values are stored before the view check so that onCreateView can show them later.
        choices = selections;
        desc = title;
        // Returns early if the views are not built yet; a presenter must already be set here, or
        // getActivity throws NullPointerException.
        if (choiceImages == null || presenter.getActivity() == null)
            return;

        // A null or empty title hides the description completely.
        if (TextUtils.isEmpty(desc)) {
            descText.setVisibility(View.GONE);
        } else {
            descText.setVisibility(View.VISIBLE);
            descText.setText(desc);
        }

        // Shared by all four targets. Each success lowers the count, and onImagesReady fires at
        // zero. A failure sets the count to -1, so later successes give -2, -3 and never reach
        // zero.
        LoadCounter counter = new LoadCounter();
        counter.count = 4;

        for (int i = 0; i < 4; i++) {
            String url = selections[i];
            final int index = i;
            // Each target writes only into its own answer view; index is a final copy so the
            // anonymous class can capture it.
            ViewTarget target = new ViewTarget<ImageView, GlideDrawable>(choiceImages[i]) {
                @Override
                public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                    choiceImages[index].setImageDrawable(resource.getCurrent());
                    counter.count--;
                    if (counter.count == 0 && presenter != null)
                        presenter.onImagesReady();
                }

                @Override
                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                    if (e != null)
                        Logger.errorWithCause("ListenSingleChooseFragment", "onLoadFailed(Exception, Drawable)", e);
                    // Only the first failure reports. Example: the count starts at 4, two loads
                    // succeed and it falls to 2, the third fails and it becomes -1 and
                    // onImageLoadFailed runs once, then the fourth succeeds and it falls to -2.
                    if (counter.count >= 0) {
                        counter.count = -1;
                        if (presenter != null)
                            presenter.onImageLoadFailed(e);
                    }
                }
            };
            // Loads are tied to the presenter's activity and request IMMEDIATE priority.
            Glide.with(presenter.getActivity())
                    .load(url)
                    .priority(Priority.IMMEDIATE)
                    .transform(new BitmapTransformation[]{new RoundedCornerTransform(BaseApplication.getInstance(), radius, imageSize)})
                    .into(target);
        }
    }

    /**
     * Redraws the loaded bitmap into a new ARGB_8888 bitmap of the same size, painting only inside
     * a rounded rectangle.
     */
    private static class RoundedCornerTransform extends BitmapTransformation {
        private float radius;

        private int size;

        RoundedCornerTransform(Context context, float radius, int size) {
            super(context);
            this.radius = radius;
            this.size = size;
        }

        @Override
        protected Bitmap transform(BitmapPool pool, Bitmap bitmap, int outWidth, int outHeight) {
            // outWidth and outHeight are ignored, so the output keeps the size of the source
            // bitmap.
            return makeRounded(pool, bitmap);
        }

        private Bitmap makeRounded(BitmapPool pool, Bitmap bitmap) {
            if (bitmap == null) {
                return null;
            }

            // A pooled bitmap of the same size is reused when one is available; otherwise a new
            // one is allocated.
            Bitmap result = pool.get(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            if (result == null) {
                result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            }
            // corner radius scaled from the view size to the bitmap size
            float rx = radius / size * bitmap.getWidth();
            // Example: radius 12, size 120 and a 300 by 200 bitmap give rx 30 and ry 20, so the
            // corner keeps its on-screen share of each side.
            float ry = radius / size * bitmap.getHeight();
            Canvas canvas = new Canvas(result);
            Paint paint = new Paint();
            // The CLAMP shader paints the source pixels inside the rounded rectangle; nothing is
            // drawn outside it.
            paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            paint.setAntiAlias(true);
            canvas.drawRoundRect(new RectF(0f, 0f, bitmap.getWidth(), bitmap.getHeight()), rx, ry, paint);
            return result;
        }

        @Override
        public String getId() {
            return UUID.randomUUID().toString();
        }
    }

    // Number of images still loading; -1 once a load has failed
    private class LoadCounter {
        int count;
    }

    @Override
    public void highlightOption(int correctIndex, int errorIndex) {
        for (int i = 0; i < 4; i++) {
            choiceFloatImages[i].setVisibility(View.VISIBLE);
            if (i == correctIndex)
                choiceFloatImages[i].setImageResource(R.drawable.icon_choose_right);
            if (i == errorIndex)
                choiceFloatImages[i].setImageResource(R.drawable.icon_choose_error);
        }
        clearChoiceListeners();
    }
}
