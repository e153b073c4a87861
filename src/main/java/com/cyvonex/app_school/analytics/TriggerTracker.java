/*
 * Sends "app_trigger" analytics events, built the same way as clicks: a TriggerEvent gathers
 * optional fields through chained setters, toJson keeps only those that are set, and track passes
 * the result to SensorsDataUtils with the application instance.
 */
package com.cyvonex.app_school.analytics;

import com.cyvonex.app_school.base.BaseApplication;
import com.cyvonex.sensors.SensorsDataUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class TriggerTracker {
    /**
     * Null events are ignored without reporting anything.
     */
    public static void track(TriggerEvent triggerEvent) {
        if (triggerEvent == null) {
            return;
        }
        SensorsDataUtils.trackEvent(BaseApplication.getInstance(), "app_trigger", triggerEvent.toJson());
    }

    /**
     * Identified by triggerId; every other field stays null until set and is left out of the JSON
     * while null.
     */
    public static class TriggerEvent {
        private String triggerId;
        private String appClassId;
        private Integer classType;
        private Integer combineType;
        private Integer appStatusCode;
        private String appStatusDescription;

        public TriggerEvent(String triggerId) {
            this.triggerId = triggerId;
        }

        public TriggerEvent setAppClassId(String appClassId) {
            this.appClassId = appClassId;
            return this;
        }

        /**
         * The int is boxed, so once this is called class_type is always written, even for zero.
         */
        public TriggerEvent setClassType(int classType) {
            this.classType = classType;
            return this;
        }

        public TriggerEvent setAppStatusCode(int appStatusCode) {
            this.appStatusCode = appStatusCode;
            return this;
        }

        /**
         * A null description keeps the key out of the JSON.
         */
        public TriggerEvent setAppStatusDescription(String appStatusDescription) {
            this.appStatusDescription = appStatusDescription;
            return this;
        }

        /**
         * Builds a fresh object on each call, so setters called later show up in the next toJson;
         * e.g. a non-null id plus setAppStatusCode(2) gives {"trigger_id": id, "app_status_code":
         * 2}. A JSONException is swallowed and the partial object returned.
         */
        public JSONObject toJson() {
            JSONObject object = new JSONObject();
            try {
                if (triggerId != null) {
                    object.put("trigger_id", triggerId);
                }
                if (appClassId != null) {
                    object.put("app_class_id", appClassId);
                }
                if (classType != null) {
                    object.put("class_type", classType);
                }
                if (combineType != null) {
                    object.put("combine_type", combineType);
                }
                if (appStatusCode != null) {
                    object.put("app_status_code", appStatusCode);
                }
                if (appStatusDescription != null) {
                    object.put("app_status_description", appStatusDescription);
                }
            } catch (JSONException ignored) {
            }
            return object;
        }

    }
}
