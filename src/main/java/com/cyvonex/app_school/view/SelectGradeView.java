/*
 * Panel with two looping wheels, one for a grade (six entries) and one for a class (eighteen
 * entries), plus a button that reports the pick through GradeListener. Each constructor inflates
 * the layout, fills the wheels starting at index 0, then binds the buttons. This order matters
 * because the listeners use the fields set by the first two steps. After lock(), the complete
 * button reports through onGradeChanged and leaves the panel open, instead of confirming and
 * hiding.
 */
package com.cyvonex.app_school.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.cyvonex.app_school.R;

import java.util.ArrayList;

public class SelectGradeView extends LinearLayout {

    private Button completeButton;
    private WheelView gradeWheel;
    private WheelView classWheel;
    private ArrayList<String> gradeItems;
    private ArrayList<String> classItems;
    private GradeListener gradeListener;
    /**
     * Set only by lock() and never cleared. It decides which GradeListener method the complete
     * button calls.
     */
    private boolean locked;
    private Button closeButton;

    public SelectGradeView(Context context) {
        super(context);
        initView();
        initWheels(0, 0);
        bindListeners();
    }

    public SelectGradeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
        initWheels(0, 0);
        bindListeners();
    }

    public SelectGradeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
        initWheels(0, 0);
        bindListeners();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.select_user_grade_layout, this);

        completeButton = (Button) findViewById(R.id.btn_complete);
        gradeWheel = (WheelView) findViewById(R.id.layout_grade);
        classWheel = (WheelView) findViewById(R.id.layout_class);
        closeButton = (Button) findViewById(R.id.close);
    }

    private void initWheels(int gradeIndex, int classIndex) {
        String[] grades = {"一年级", "二年级", "三年级", "四年级", "五年级", "六年级"};
        gradeItems = new ArrayList<>();
        classItems = new ArrayList<>();
        for (int i = 0; i < grades.length; i++) {
            gradeItems.add(grades[i]);
        }
        // Class labels are the number plus 班, so index 0 is "1班" and index 17 is "18班".
        for (int i = 0; i < 18; i++) {
            classItems.add(String.valueOf(i + 1) + "班");
        }
        gradeWheel.setItems(gradeItems, gradeIndex);
        classWheel.setItems(classItems, classIndex);
        gradeWheel.setIsLoop(true);
        classWheel.setIsLoop(true);
    }

    private void bindListeners() {
        completeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is called without a null check, so setOnSelectedGrade must run
                // before this button can be pressed. The wheels are reset only after their
                // selection has been read and passed on.
                if (!locked) {
                    gradeListener.onGradeConfirmed(gradeWheel.getSelectedItem(), classWheel.getSelectedItem(),
                            gradeWheel.getSelectedPosition(), classWheel.getSelectedPosition());
                    setVisibility(View.GONE);
                    gradeWheel.reset();
                    classWheel.reset();
                } else {
                    gradeListener.onGradeChanged(gradeWheel.getSelectedItem(), classWheel.getSelectedItem(),
                            gradeWheel.getSelectedPosition(), classWheel.getSelectedPosition());
                }
            }
        });

        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setVisibility(View.GONE);
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    public void setOnSelectedGrade(GradeListener gradeListener) {
        this.gradeListener = gradeListener;
    }

    /**
     * Reuses the lists built in initWheels. The positions index into the six grade entries and the
     * eighteen class entries.
     */
    public void scrollWheels(int positionGrade, int positionClass) {
        gradeWheel.setItems(gradeItems, positionGrade);
        classWheel.setItems(classItems, positionClass);
    }

    public interface GradeListener {
        public void onGradeConfirmed(String grade, String classNumber, int gradePosition, int classPosition);

        public void onGradeChanged(String grade, String classNumber, int gradePosition, int classPosition);
    }

    public String getGradeName(int gradeIndex) {
        // A negative index returns an empty string, so callers can pass -1 for no selection. An
        // index past the end makes ArrayList.get throw IndexOutOfBoundsException.
        return gradeIndex < 0 ? "" : gradeItems.get(gradeIndex);
    }

    public String getClassName(int classIndex) {
        return classIndex < 0 ? "" : classItems.get(classIndex);
    }

    public void lock() {
        locked = true;
    }
}
