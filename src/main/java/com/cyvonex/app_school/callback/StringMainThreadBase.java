/*
 * Public base that fixes MainThreadBase's type parameter to String and adds no members.
 */
package com.cyvonex.app_school.callback;

public abstract class StringMainThreadBase extends MainThreadBase<String> {

}
