package com.cyvonex.app_school.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.cyvonex.app_school.proguard.NoProguard;

/**
 * A pupil's answer to one question: the chosen answer's id, or a read-aloud's "score/100". Handed
 * to the finishing screen in an intent, so Parcelable.
 */
public class AnswerBean implements NoProguard, Parcelable {

    private String question_id;
    private String answer;

    public AnswerBean(String question_id, String answer) {
        this.question_id = question_id;
        this.answer = answer;
    }

    protected AnswerBean(Parcel in) {
        question_id = in.readString();
        answer = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(question_id);
        dest.writeString(answer);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AnswerBean> CREATOR = new Creator<AnswerBean>() {
        @Override
        public AnswerBean createFromParcel(Parcel in) {
            return new AnswerBean(in);
        }

        @Override
        public AnswerBean[] newArray(int size) {
            return new AnswerBean[size];
        }
    };
}
