/*
 * Marker sub-contract for follow-read questions that adds nothing to HomeworkContract.
 */
package com.cyvonex.app_school.homework.contract;

public interface FollowReadContract extends HomeworkContract {
}
