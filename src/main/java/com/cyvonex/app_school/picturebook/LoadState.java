/*
 * The three load states a page can be in: in progress, done, or failed.
 */
package com.cyvonex.app_school.picturebook;

/**
 * 每页的Load状态
 */

public enum LoadState {
    LOADING,
    LOADED,
    ERROR
}
