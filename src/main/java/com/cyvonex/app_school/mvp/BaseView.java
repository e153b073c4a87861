/*
 * Marker interface with no methods that bounds the view type a BasePresenter accepts.
 */
package com.cyvonex.app_school.mvp;

public interface BaseView {

}
