/*
 * Sends "app_click" analytics events: a caller builds a ClickEvent with chained setters, and track
 * turns it into JSON through toJson and hands it to SensorsDataUtils along with the application
 * instance.
 */
package com.cyvonex.app_school.analytics;

import com.cyvonex.app_school.base.BaseApplication;
import com.cyvonex.sensors.SensorsDataUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ClickTracker {
	
	/**
	 * A null event is dropped silently, so nothing is reported.
	 */
	public static void track(ClickEvent event) {
		if (event == null) {
			return;
		}
		SensorsDataUtils.trackEvent(BaseApplication.getInstance(), "app_click", event.toJson());
	}
	
	/**
	 * Mutable builder whose setters each return this, so calls chain, e.g. new
	 * ClickEvent(id).setSpeed(2).setMode(1).
	 */
	public static class ClickEvent {
		private String clickId;
		private String appClassId;
		private Integer classType;
		private Integer combineType;
		private Integer appStatusCode;
		private String appStatusDescription;
		private Integer speed;
		private Integer mode;
		
		public ClickEvent(String clickId){
			this.clickId = clickId;
		}
		
		public ClickEvent setAppClassId(String appClassId) {
			this.appClassId = appClassId;
			return this;
		}
		public ClickEvent setCombineType(int combineType) {
			this.combineType = combineType;
			return this;
		}
		public ClickEvent setAppStatusCode(int appStatusCode) {
			this.appStatusCode = appStatusCode;
			return this;
		}
		
		/**
		 * Takes Integer rather than int, so passing null takes the speed key back out of the JSON.
		 */
		public ClickEvent setSpeed(Integer speed) {
			this.speed = speed;
			return this;
		}
		
		public ClickEvent setMode(Integer mode) {
			this.mode = mode;
			return this;
		}
		
		/**
		 * Adds a key only for a non-null field, so an event with only a click id yields
		 * {"click_id": id}; a JSONException is swallowed and the object built so far is returned.
		 */
		public JSONObject toJson() {
			JSONObject object = new JSONObject();
			try {
				if(clickId != null){
				    object.put("click_id", clickId);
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
				if (speed != null) {
					object.put("speed", speed);
				}
				if (mode != null) {
					object.put("mode", mode);
				}
			} catch (JSONException e) {
			}
			return object;
		}

	}

}
