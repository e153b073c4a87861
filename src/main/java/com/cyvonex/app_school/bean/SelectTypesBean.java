package com.cyvonex.app_school.bean;

import com.cyvonex.app_school.proguard.NoProguard;

import java.util.List;

/**
 * One filter of the home screen's lessons: the request parameter it sets (key) and its options;
 * the first option stands for "all".
 */
public class SelectTypesBean implements NoProguard {

    private String key;
    private String name;
    private List<OptionsBean> options;

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public List<OptionsBean> getOptions() {
        return options;
    }

    public static class OptionsBean implements NoProguard {
        private String id;
        private String name;
        private String icon;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getIcon() {
            return icon;
        }
    }
}
