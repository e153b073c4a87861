package com.cyvonex.app_school.homework.contract;

/**
 * Single-choice question view; HomeworkPresenterImpl pairs it with ListenSingleChoosePresenter.
 */
public interface SingleChoiceView extends BaseHomeworkView {

    void showOptions(String[] options, String optionRes);

    void enableInput();

    void highlightOption(int index, int id);

    void clearSelection();
}
