/*
 * Classifies engine JSON results by the keys they contain and tests whether a string parses as a
 * JSON object.
 */
package com.lanvatia.cube.util;

import com.lanvatia.cube.output.JsonResult;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {
	public JsonUtil() {
	}
	
	/**
	 * Keys are checked in this order. The result is 5 when result has details, 4 for result
	 * without details, 1 for errId, 2 when vad_status and sound_intensity are both present, and 3
	 * otherwise. Null input or any exception, such as result not being an object, gives 0.
	 */
	public static int evaluateJsonType(JsonResult jsonResult){
	try{
		if(jsonResult !=null){
			JSONObject jsonObject = new JSONObject(jsonResult.getJsonText());
			if (jsonObject.has("result")) {
				JSONObject object = jsonObject.getJSONObject("result");
				if (object.has("details")) {
					return 5;
				}
				return 4;
			}
			if(jsonObject.has("errId")){
				return 1;
			}
			
			boolean vadStatus = jsonObject.has("vad_status");
			boolean soundIntensity = jsonObject.has("sound_intensity");
			if(vadStatus && soundIntensity){
				return 2;
			}
			return 3;
		}
		}catch(Exception e){
		}
		return 0;
	}

	public static boolean isJsonObject(String jsonStr) {
		try {
			WeakReference<JSONObject> ref = new WeakReference<JSONObject>(
					new JSONObject(jsonStr));
			System.out.println("ref->" + ref);
		} catch (JSONException ex) {
			return false;
		}
		return true;
	}
}
