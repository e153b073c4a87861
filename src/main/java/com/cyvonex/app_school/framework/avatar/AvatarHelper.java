package com.cyvonex.app_school.framework.avatar;

/**
 * The app's one avatar helper. MeActivity takes it and calls nothing on it.
 */
public class AvatarHelper {

    private static AvatarHelper instance;

    public static synchronized AvatarHelper getInstance() {
        if (instance == null) {
            instance = new AvatarHelper();
        }
        return instance;
    }
}
