package com.cyvonex.app_school.api;

import b.ac;

import c.c.f;
import c.c.o;
import c.c.p;

import com.cyvonex.app_school.bean.GetLessonResultInfo;
import com.cyvonex.app_school.bean.Migration;
import com.cyvonex.app_school.bean.StopShowGetLessonInfo;
import com.cyvonex.app_school.bean.UserInfo;
import com.cyvonex.app_school.bean.UserInfo4Add;

import rx.e_2;

/**
 * The /api/v2/me path is shared by updateUser and createUser, told apart only by their
 * annotations, while getUser reads /api/v1/me.
 */
public interface UserApi {
    @f(a = "/api/v1/me")
    e_2<UserInfo> getUser();

    @p(a = "/api/v2/me")
    e_2<Void> updateUser(@c.c.a_2 ac body);

    @o(a = "/api/v2/account/migration/school")
    e_2<Void> migrateSchool(@c.c.a_2 Migration migrationBody);

    /**
     * Same path as getLandingReminder; only the annotation differs.
     */
    @p(a = "/api/v1/app/dino/landing/reminder")
    e_2<Void> stopReminder(@c.c.a_2 StopShowGetLessonInfo body);

    @o(a = "/api/v2/me")
    e_2<Void> createUser(@c.c.a_2 UserInfo4Add userInfo);

    @f(a = "/api/v1/app/dino/landing/reminder")
    e_2<GetLessonResultInfo> getLandingReminder();
}
