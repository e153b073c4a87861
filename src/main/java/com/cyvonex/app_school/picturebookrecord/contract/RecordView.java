/*
 * Contract for the picture-book record screen's view, extending BaseView. It has calls to show a
 * page, its index, the duration, the score, book and share data or messages. Others toggle play
 * and record state, start or stop recording and book audio, and switch loading, upload, playing
 * and error states. The rest open preview or share, or close the screen.
 */
package com.cyvonex.app_school.picturebookrecord.contract;

import com.cyvonex.app_school.mvp.BaseView;
import com.cyvonex.app_school.picturebookrecord.model.AudioBookShareInfo;
import com.cyvonex.app_school.picturebookrecord.model.PicBookInfo;

public interface RecordView extends BaseView {

    void setPlaying(boolean playing);

    void setRecordEnabled(boolean enabled);

    void showPageIndex(int page);

    void showPage(int page);

    void showDuration(long duration);

    void showScore(int score);

    void showBookInfo(PicBookInfo bookInfo);

    void showShareInfo(AudioBookShareInfo info);

    void showMessage(String message);

    void startRecording();

    void stopRecording();

    void showFinish();

    void openPreview();

    void openShare();

    void closeRecord();

    void playBookAudio();

    void pauseBookAudio();

    void showNetworkError();

    void hideLoading();

    void showLoading();

    void showPlayButton();

    void showAudioPlaying();

    void showUploading();
}
