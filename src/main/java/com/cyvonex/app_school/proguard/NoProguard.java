/*
 * Empty marker interface; implementing it adds this type to a class without adding any members.
 */
package com.cyvonex.app_school.proguard;

public interface NoProguard {
}
