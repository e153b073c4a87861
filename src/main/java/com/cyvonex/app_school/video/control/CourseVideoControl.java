/*
 * Declares a BaseView contract with three calls: hand over a Course, set an int position, and
 * release.
 */
package com.cyvonex.app_school.video.control;

import com.cyvonex.app_school.bean.Course;
import com.cyvonex.app_school.mvp.BaseView;

public interface CourseVideoControl extends BaseView{
    void setCourse(Course course);

    void setPosition(int pos);

    void release();
}
