/*
 * Public generic base over MainThreadBase that adds no members of its own.
 */
package com.cyvonex.app_school.callback;

public abstract class GenericMainThreadBase<T> extends MainThreadBase<T> {

}
