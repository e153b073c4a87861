/*
 * Holds one pager page's image URL, its position, and its load state. The state starts as LOADING
 * and changes only when setState is called.
 */
package com.cyvonex.app_school.picturebook;

/**
 * Viewpage中对应实体类<br\>
 */

public class PageItem {

    private String url;
    private LoadState state = LoadState.LOADING;
    private int index;

    public LoadState getState() {
        return state;
    }

    public void setState(LoadState state) {
        this.state = state;
    }

    public PageItem(String url, int index) {
        this.url = url;
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
