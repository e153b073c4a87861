/*
 * Data holder for a picture book's info: cover, descriptions, level, series, stars, topic and type
 * as strings, plus a nested preview media item and a block of learning-flow statuses. Apart from
 * plain accessors, the only logic splits can_evaluate on "/" into a used count (first part) and a
 * total count (second part). Both counts fall back to 0 when the text is missing or does not
 * parse. LearningFlows and IntroMedia are inner, non-static classes, so creating one directly in
 * code needs an enclosing PicbookInfo instance.
 */
package com.cyvonex.app_school.picturebookinfo.bean;

import android.text.TextUtils;

import com.cyvonex.app_school.proguard.NoProguard;

public class PicbookInfo implements NoProguard {

    private String cover_url;

    private String en_desc;
    private String id;
    private String level_;
    private String level_id;
    private String materials_combine_type;
    private String name;
    private String series;
    private String stars;

    private IntroMedia preview_media;

    private LearningFlows learning_flows;

    /**
     * Read as "used/total" text, for example "2/5"; the two count getters below parse it, and any
     * part that is absent or not an integer becomes 0.
     */
    private String can_evaluate;

    private String topic;

    private String type;

    private String zh_desc;

    public String getCover_url() {
        return cover_url;
    }

    public void setCover_url(String cover_url) {
        this.cover_url = cover_url;
    }

    public String getEn_desc() {
        return en_desc;
    }

    public void setEn_desc(String en_desc) {
        this.en_desc = en_desc;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLevel_() {
        return level_;
    }

    public void setLevel_(String level_) {
        this.level_ = level_;
    }

    public String getLevel_id() {
        return level_id;
    }

    public void setLevel_id(String level_id) {
        this.level_id = level_id;
    }

    public String getMaterials_combine_type() {
        return materials_combine_type;
    }

    public void setMaterials_combine_type(String materials_combine_type) {
        this.materials_combine_type = materials_combine_type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSeries() {
        return series;
    }

    public void setSeries(String series) {
        this.series = series;
    }

    public String getStars() {
        return stars;
    }

    public void setStars(String stars) {
        this.stars = stars;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getZh_desc() {
        return zh_desc;
    }

    public void setZh_desc(String zh_desc) {
        this.zh_desc = zh_desc;
    }

    public IntroMedia getPreview_media() {
        return preview_media;
    }

    public void setPreview_media(IntroMedia preview_media) {
        this.preview_media = preview_media;
    }

    public LearningFlows getLearning_flows() {
        return learning_flows;
    }

    public void setLearning_flows(LearningFlows learning_flows) {
        this.learning_flows = learning_flows;
    }

    public String getCan_evaluate() {
        return can_evaluate;
    }

    public void setCan_evaluate(String can_evaluate) {
        this.can_evaluate = can_evaluate;
    }

    /**
     * Returns the second slash-separated part as an int, so "2/5" gives 5. Null, empty, "3" (no
     * slash) or "2/x" give 0 because the parse failure is swallowed. Parts after the second are
     * ignored, so "1/5/9" also gives 5.
     */
    public int getEvaluateTotalCount() {
        int result = 0;
        if (!TextUtils.isEmpty(can_evaluate)) {
            String[] count = can_evaluate.split("/");
            // "2/" splits to a single element because String.split drops trailing empty strings,
            // so this check leaves the total at 0.
            if (count.length >= 2) {
                try {
                    result = Integer.parseInt(count[1]);
                } catch (Exception ignore) {

                }
            }
        }
        return result;
    }

    /**
     * Returns the first part as an int, so "2/5" gives 2. Text with no slash, such as "4", also
     * gives 4 because split returns the whole string. "/5" splits to an empty first part, which
     * parseInt rejects, so the result is 0; " 2/5" likewise gives 0 because of the leading space.
     */
    public int getEvaluateUsedCount() {
        int result = 0;
        if (!TextUtils.isEmpty(can_evaluate)) {
            String[] count = can_evaluate.split("/");
            try {
                result = Integer.parseInt(count[0]);
            } catch (Exception ignore) {

            }
        }
        return result;
    }

    /**
     * Holds the status strings for the preview, read, tape, exercise and evaluation steps. The
     * constants name three string codes for none, unfinished and finished, so comparisons against
     * them need equals rather than numeric parsing.
     */
    public class LearningFlows implements NoProguard {
        public static final String TYPE_NOT_HAVE = "0";
        public static final String TYPE_UNFINISHED = "1";
        public static final String TYPE_FINISHED = "2";
        private String preview;
        private String evaluation;

        public String getExercise() {
            return exercise;
        }

        public void setExercise(String exercise) {
            this.exercise = exercise;
        }

        private String exercise;

        public String getPreview() {
            return preview;
        }

        public void setPreview(String preview) {
            this.preview = preview;
        }

        public String getRead() {
            return read;
        }

        public void setRead(String read) {
            this.read = read;
        }

        private String read;

        public String getTape() {
            return tape;
        }

        public void setTape(String tape) {
            this.tape = tape;
        }

        private String tape;

        public String getEvaluation() {
            return evaluation;
        }

        public void setEvaluation(String evaluation) {
            this.evaluation = evaluation;
        }
    }


    /**
     * A preview media item whose type is a string code; the constants give "1" for an image and
     * "3" for a video, and a value like "01" equals neither.
     */
    public class IntroMedia implements NoProguard {
        public static final String TYPE_IMG = "1";
        public static final String TYPE_VIDEO = "3";

        private String type;
        private String url;


        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }
}
