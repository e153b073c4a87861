/*
 * Callbacks the detail presenter uses to show a loaded book, an API error code, or a generic load
 * failure.
 */
package com.cyvonex.app_school.picturebook.mvp;

import com.cyvonex.app_school.mvp.BaseView;

public interface PicBookDetailView extends BaseView {

    void showBookDetail(PicBookDetailBean bookDetail);

    void showErrorCode(int errorCode);

    void showLoadError();
}
