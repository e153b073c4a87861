/*
 * Shows a toast text for a duration; when set as the router's toastHandler, toast/show uses it
 * instead of ToastHelper.
 */
package com.cyvonex.vkhybridge;

public interface ToastShower {
    void show(String text, long duration);
}
