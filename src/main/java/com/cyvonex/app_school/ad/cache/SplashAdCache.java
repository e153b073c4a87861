/*
 * Keeps one splash advertisement image on external storage, with its metadata stored as a JSON
 * string in preferences under the adPath key. cacheSplashAd writes that record (url, expireTime,
 * filePath, userId, linkUrl). When the image URL has changed, it also downloads the image with
 * Glide and saves the bytes through writeFile to a fixed path. hasValidAd, getLinkUrl and
 * getFilePath each re-read and parse the record on every call. hasValidAd also requires that the
 * image file exists, that the record has not expired and that it belongs to the currently shown
 * baby id.
 */
package com.cyvonex.app_school.ad.cache;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.cyvonex.android.router.RouterManager;
import com.cyvonex.app_school.preferences.AppPreferences;
import com.cyvonex.app_school.preferences.ParentPreferences;
import com.cyvonex.app_school.util.prefs.SpHelper;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashAdCache {
    /**
     * Used for every preferences lookup, for the Glide request and for navigation.
     */
    private Context context;

    public SplashAdCache(Context context){
        this.context = context;
    }

    /**
     * 缓存splashAd
     */
    public void cacheSplashAd(String imgPath,String linkUrl, long expireTime){
        // An empty image path replaces the record with an empty string, so hasValidAd returns
        // false and the getters return null, but the image file already on disk is left in place.
        if (TextUtils.isEmpty(imgPath)){
            //清空缓存信息
            SpHelper.putString2(AppPreferences.getInstance(context).adPath,"");
        }else{

            //获取原有的url和filePath
            String oldUrl = "";
            String oldFilePath = "";
            // If the stored string is empty or malformed, the JSONException is caught and oldUrl
            // and oldFilePath stay empty.
            String str = SpHelper.getString(AppPreferences.getInstance(context).adPath);
            try {
                JSONObject oldJsonObject = new JSONObject(str);
                oldUrl = oldJsonObject.optString("url");
                oldFilePath = oldJsonObject.optString("filePath");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            File file = new File(oldFilePath);

            //删除旧图片文件
            if ((!TextUtils.equals(oldUrl,imgPath) || TextUtils.isEmpty(imgPath)) && file.exists()){
                file.delete();
            }

            //发起请求
            if (!TextUtils.equals(oldUrl,imgPath)  && !TextUtils.isEmpty(imgPath)){
                //存储新图片
                if (file.exists()){
                    file.delete();
                }
                // Glide is told to skip its memory and disk caches, and the result arrives as raw
                // bytes in onResourceReady, asynchronously, after this method has returned.
                Glide.with(context)
                        .load(imgPath)
                        .asBitmap()
                        .toBytes()
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(new SimpleTarget<byte[]>() {
                    @Override
                    public void onResourceReady(byte[] resource, GlideAnimation<? super byte[]> glideAnimation) {
                        try {
                            // This relative path resolves to the same location that is stored as
                            // filePath below, so hasValidAd checks the file written here.
                            writeFile("appdata/ad/ad_lanch_1", resource);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            //缓存信息
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("url", imgPath);
                jsonObject.put("expireTime",expireTime);
                jsonObject.put("filePath",Environment.getExternalStorageDirectory().getAbsolutePath() + "/appdata/ad/ad_lanch_1");
                // Ties the cached ad to the baby id shown at caching time; hasValidAd compares
                // this value with the current one.
                jsonObject.put("userId",SpHelper.getString(ParentPreferences.getInstance(context).showingBabyId));
                jsonObject.put("linkUrl",linkUrl);
                SpHelper.putString2(AppPreferences.getInstance(context).adPath,jsonObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * 是否有缓存广告
     */
    public boolean hasValidAd(){
        boolean flag = false;
        String str = SpHelper.getString(AppPreferences.getInstance(context).adPath);
        if (!TextUtils.isEmpty(str)){
            try {
                JSONObject jsonObject = new JSONObject(str);
                String userId = jsonObject.optString("userId");

                String currentUserId = SpHelper.getString(ParentPreferences.getInstance(context).showingBabyId);
                if (TextUtils.equals(userId,currentUserId)){

                    //从缓存信息获取文件路径
                    String filePath = jsonObject.getString("filePath");
                    File file = new File(filePath);
                    // expireTime is compared with epoch milliseconds: with expireTime 1000, a
                    // current time of 999 or 1000 passes and 1001 fails. A missing expireTime
                    // reads as 0 and always fails.
                    if (file.exists() && jsonObject.optLong("expireTime") >= System.currentTimeMillis()){
                        flag = true;
                    }
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return flag;
    }

    /**
     * 获取跳转url
     */
    public String getLinkUrl(){
        String url = null;
        String str = SpHelper.getString(AppPreferences.getInstance(context).adPath);
        if (!TextUtils.isEmpty(str)){
            try {
                JSONObject jsonObject = new JSONObject(str);
                // optString yields an empty string when linkUrl is absent; null is returned only
                // when the record is empty or unparseable.
                url = jsonObject.optString("linkUrl");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return url;
    }

    /**
     * 打开广告页
     */
    public void openSplashAd(){
        // Navigates to the splash ad route without calling hasValidAd itself.
        RouterManager.getInstance().buildPostcard("/app/splashad").navigation(context);
    }

    /**
     * 获取图片存储路径
     */
    public String getFilePath(){
        String filePath = null;
        String str = SpHelper.getString(AppPreferences.getInstance(context).adPath);
        if (!TextUtils.isEmpty(str)){
            try {
                JSONObject jsonObject = new JSONObject(str);
                // Returns the stored path even when the file does not exist yet; null only for an
                // empty or unparseable record.
                filePath = jsonObject.optString("filePath");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return filePath;
    }


    /**
     * 图片存到sdcard上路径
     */
    private void writeFile(String filePath, byte[] bytes) throws Exception {
        // When external storage is not mounted, nothing is written and no exception is thrown, so
        // the image stays missing.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File file = new File(Environment.getExternalStorageDirectory(), filePath);
            File fileParent = file.getParentFile();
            if (!fileParent.exists()) {
                fileParent.mkdirs();
            }
            // Any previous file is deleted before the new bytes are written.
            if (file.exists()) {
                file.delete();
            }
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            try {
                fileOutputStream.write(bytes);
            } finally {
                fileOutputStream.close();
            }
        }
    }


}
