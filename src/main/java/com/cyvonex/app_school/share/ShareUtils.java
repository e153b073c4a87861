/*
 * Shows a bottom share sheet and either sends a web page link to WeChat (chat or timeline) or
 * hands it to a QQ share activity, then reports start, success, cancel and error to a caller's
 * callback. showShareDialog wires four buttons that record the chosen target in the static
 * sharePlatform and then call shareToWeChat or shareToQQ. The WeChat path builds a thumbnail on a
 * worker thread (loadThumbnail, flattenAlpha, scaleBitmapToLimit, compressToPng) and posts the
 * send back to the main thread. The dialog, target and callback are static so the static
 * wxEventHandler and qqListener can report to the current caller and close the dialog. Dismissing
 * the dialog clears the callback and dialog, so results that arrive later reach no caller.
 */
package com.cyvonex.app_school.share;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;
import com.cyvonex.app_school.R;
import com.cyvonex.app_school.ad.DensityUtil;
import com.cyvonex.app_school.ad.ToastUtil;
import com.cyvonex.app_school.base.BaseApplication;
import com.cyvonex.config.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * @Description 分享工具类，允许调用者分享到微信与qq平台
 */
public class ShareUtils {

    /**
     * Created and registered in the constructor; shareWebPage passes it to sendWebPageToWeChat.
     */
    private IWXAPI wxApi;
    /** 缩略图在子线程中加载，
     * 所以这里用主线程的Handler来使得加载完成后的分享操作在主线程中执行 */
    private Handler mainHandler;
    /**
     * Application context, so toasts and string lookups from share actions don't hold the
     * activity.
     */
    private Context appContext;
    /**
     * Static so dismissShareDialog and the static result handlers can reach it; set by
     * showShareDialog and cleared by its dismiss listener.
     */
    private static Dialog shareDialog;
    /**
     * Target of the last button tapped. It is set before shareToWeChat or shareToQQ runs because
     * both read it, and the result handlers read it again to tell the callback which platform
     * answered.
     */
    private static ShareTarget sharePlatform;
    /**
     * Callback for the dialog currently shown; null once that dialog is dismissed, and every use
     * checks for null first.
     */
    private static ShareCallback shareListener;
    /**
     * Registers the WeChat app id with the SDK on each construction, so each create call yields
     * its own registered API handle.
     */
    private ShareUtils(Context context) {
        mainHandler = new Handler(Looper.getMainLooper());
        appContext = context.getApplicationContext();
        wxApi = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID");
        wxApi.registerApp("YOUR_WECHAT_APP_ID");
    }

    /**
     * 通过传入Context创建ShareUtils
     */
    public static ShareUtils create(Context context) {
        return new ShareUtils(context);
    }

    /**
     * Receives PNG thumbnail bytes, or null when neither the URL image nor the bundled default
     * icon could be produced; it is invoked on the loader thread, not the main thread.
     */
    public interface LoadImageCallback {
        /**
         * 计算完成网页分享所需的{@code byte[]}格式缩略图后的回调函数
         *
         * @param data 包含缩略图信息的{@code byte[]}
         */
        void onImageReady(byte[] data);
    }

    /**
     * 弹出分享界面
     *
     * @param webUrl    网页的url
     * @param listener  分享界面结果回调
     */
    public void showShareDialog(final Activity activity, final String title, final String desc,
                                    final String imageUrl, final String webUrl,

                                final ShareCallback listener) {
        // Same as the full overload with no extra dismiss listener.
        showShareDialog(activity, title, desc, imageUrl, webUrl, listener, null);
    }

    public void showShareDialog(final Activity activity, final String title, final String desc,
                                final String imageUrl, final String webUrl,

                                final ShareCallback listener,
                                final DialogInterface.OnDismissListener dismissListener) {
        // Replaces any callback from an earlier dialog; the static handlers report to whichever
        // callback was set last.
        shareListener = listener;

        shareDialog = new Dialog(activity, R.style.dialog_share);
        LinearLayout layout;
        //竖屏
        if (getOrientationType(activity) == 0) {
            // getOrientationType returns 0 unless the configuration is landscape, so portrait and
            // undefined orientations both get the portrait layout.
            layout = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.dialog_share_portrait, null);
            //横屏
        }else {
            layout = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.dialog_share_landscape, null);
        }

        layout.findViewById(R.id.share_to_friends).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set before the share call because the send, posted later from the thumbnail
                // loader, reads sharePlatform to choose the chat or timeline scene.
                sharePlatform = ShareTarget.WECHAT;
                // 分享到微信好友or朋友圈
                shareToWeChat(activity, title, desc, imageUrl, webUrl, view);

                // onShareStart fires after the share call returns, including when that call
                // stopped early because the app is missing or the URL is empty.
                if (shareListener != null) {
                    shareListener.onShareStart(sharePlatform);
                }
            }
        });

        layout.findViewById(R.id.share_to_moments).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sharePlatform = ShareTarget.WECHAT_TIMELINE;
                // 分享到微信好友or朋友圈
                shareToWeChat(activity, title, desc, imageUrl, webUrl, view);

                if (shareListener != null) {
                    shareListener.onShareStart(sharePlatform);
                }
            }
        });

        layout.findViewById(R.id.share_to_qq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // shareToQQ turns QQ into a shareTo extra of 0 and QQ_ZONE into 1.
                sharePlatform = ShareTarget.QQ;
                // 分享到QQ
                shareToQQ(activity, title, desc, imageUrl, webUrl);

                if (shareListener != null) {
                    shareListener.onShareStart(sharePlatform);
                }

            }
        });

        layout.findViewById(R.id.share_to_qq_moments).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sharePlatform = ShareTarget.QQ_ZONE;
                // 分享到QQ
                shareToQQ(activity, title, desc, imageUrl, webUrl);

                if (shareListener != null) {
                    shareListener.onShareStart(sharePlatform);
                }
            }
        });

        // Only dismisses; the dismiss listener registered below then clears the callback and the
        // dialog.
        layout.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissShareDialog();

            }
        });

        shareDialog.setCanceledOnTouchOutside(true);
        shareDialog.setContentView(layout);

        Window window = shareDialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.dialogstyle);

        // The window spans the full screen width and the content's own height, sits at the bottom,
        // and takes its y offset from DensityUtil.getMarginBottom.
        WindowManager.LayoutParams wl = window.getAttributes();// 获取对话框当前的参数值
        int bottom = DensityUtil.getMarginBottom(activity);
        wl.x = -1000;
        wl.y = bottom;
        wl.width = appContext.getResources().getDisplayMetrics().widthPixels;
        // measure(0, 0) passes an UNSPECIFIED spec in both directions, so the measured height is
        // the layout's natural height.
        layout.measure(0, 0);
        wl.height = layout.getMeasuredHeight();
        wl.alpha = 1.0f; // 设置透明度

        window.setAttributes(wl);

        shareDialog.show();

        // Registered after show(). On any dismissal (cancel button, touch outside or successful
        // share) it clears the static callback and dialog, then forwards to the caller's listener
        // if one was given.
        shareDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                shareListener = null;
                shareDialog = null;
                if(dismissListener !=null){
                    dismissListener.onDismiss(dialog);
                }
            }
        });

    }

    private int getOrientationType(Activity activity) {
        // Configuration orientation 2 is ORIENTATION_LANDSCAPE, mapped to 1; every other value
        // maps to 0.
        return activity.getResources().getConfiguration().orientation == 2 ? 1 : 0;
    }

    /**
     * <p>在分享之前需要通过ShareUtils确保之前分享相关UI操作的有效性。</p>
     * <p>如果当前手机没有安装微信，分享操作会失败，到达不了之后的分享流程。</p>
     *
     *
     * @param platform      {@link ShareTarget#WECHAT 微信好友} 或者 {@link ShareTarget#WECHAT_TIMELINE 微信朋友圈}
     * @param webPageThumb  网页缩略图的字节数组（须在线程中创建）
     * @param webPageUrl    网页的访问地址URL
     * @param webPageTitle  网页标题文字内容
     * @param summary       网页摘要文字内容
     *
     * @return 是否能开始后续分享操作
     *
     * @see #shareWebPage(ShareTarget, byte[], String, String, String)
     */
    public boolean shareWebPage(ShareTarget platform, byte[] webPageThumb, String webPageUrl,
                                String webPageTitle, String summary) {

        // Delegates to the static sender with this instance's registered API; returns false for
        // any platform other than the two WeChat targets.
        return sendWebPageToWeChat(wxApi, platform, webPageThumb, webPageUrl, webPageTitle, summary);
    }

    public static void dismissShareDialog() {
        // Does nothing when no dialog exists or it is already hidden; called from the cancel
        // button and after a successful share.
        if (shareDialog != null && shareDialog.isShowing()) {
            shareDialog.dismiss();
        }
    }

    /**
     * 将需要分享的网页形式的内容传送给微信，包括：缩略图byte[]，网页url，网页标题，网页摘要。
     *
     * @param platform      微信好友 or 微信朋友圈
     * @param thumbBytes    缩略图
     * @param webPageUrl    网页URL
     * @param webPageTitle  网页标题
     * @param summary       网页摘要文字
     *
     * @return 是否发送分享内容成功
     */
    private static boolean sendWebPageToWeChat(IWXAPI api, ShareTarget platform, byte[] thumbBytes,
                                               String webPageUrl, String webPageTitle, String summary) {
        try {
            WXWebpageObject wxWebPageObject = new WXWebpageObject();
            wxWebPageObject.webpageUrl = webPageUrl;

            WXMediaMessage msg = new WXMediaMessage(wxWebPageObject);
            msg.title = webPageTitle;
            msg.description = summary;
            // thumbBytes is null when loadThumbnail produced nothing, and it is passed through
            // unchanged.
            msg.thumbData = thumbBytes;

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // Transaction id is "webPage" followed by the current time in milliseconds.
            req.transaction = buildTransaction("webPage");
            req.message = msg;
            if (platform == ShareTarget.WECHAT) {
                req.scene = SendMessageToWX.Req.WXSceneSession;
            } else if (platform == ShareTarget.WECHAT_TIMELINE) {
                req.scene = SendMessageToWX.Req.WXSceneTimeline;
            } else {
                // Thrown inside the try, so QQ targets or null end up in the catch, get logged and
                // return false instead of propagating.
                throw new RuntimeException("Not support value to == " + platform);
            }

            api.sendReq(req);
            // True only means the request was handed to the SDK; sendReq's return value is not
            // checked, and the outcome arrives later through wxEventHandler.
            return true;
        } catch (Exception e) {
            Logger.errorWithCause("ShareUtils", "Share web page to WeiXin error!", e);
            return false;
        }
    }

    private static String buildTransaction(final String type) {
        // A null type yields the milliseconds alone; otherwise the type is prefixed.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * 加载图片URL地址并创建微信网页分享所需{@code byte[]}格式缩略图
     *
     * @param context   访问网络图片所需{@code Context}环境
     */
    public static void loadThumbnail(final Context context, final String imageUrl,
                                     final LoadImageCallback callback) {
        // Glide's get() blocks until the image is fetched, so all loading runs on a new plain
        // thread and the callback is invoked from that thread.
        Logger.debug("ShareUtils", "load(Context, String, LoadImageCallback)");
        Logger.debug("ShareUtils", "param[imgUrl]: " + imageUrl);
        ///根据图片路径获取缩略图，然后执行相应的回调
        final Context appContext = context.getApplicationContext();
        // 由于通过get()同步进行耗时的下载图片操作，这里在线程运行
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 使用bumptech Glide加载框架
                // 通过get()方法同步获取图片Bitmap
                FutureTarget<Bitmap> target = Glide.with(appContext).load(imageUrl).asBitmap().centerCrop().into(
                        150, 150);
                // The 150x150 center-cropped request above is built before this check, so with a
                // null callback the thread ends without using it.
                if (callback == null) {
                    return;
                }

                byte[] data = null;
                if (target != null) {
                    Logger.debug("ShareUtils", "imageUrl target != null");
                    try {
                        // Any failure from here on, including a fetch error thrown by get(), is
                        // swallowed and leaves data null so the bundled icon is tried next.
                        Bitmap imgBitmap = target.get();
                        if (imgBitmap != null) {
                            // Transparent areas are blended onto white before scaling, so the
                            // thumbnail has no see-through pixels.
                            imgBitmap = flattenAlpha(imgBitmap);
                        }

                        Bitmap tmpMap = scaleBitmapToLimit(imgBitmap);
                        if (tmpMap != null) {
                            data = compressToPng(tmpMap);

                            Logger.debug("ShareUtils", "data.length: " + data.length);
                        }
                    } catch (Throwable ignore) {
                    }
                }

                // Fallback: the asset share/default_icon.png is decoded and flattened the same
                // way, but it is not passed through scaleBitmapToLimit.
                if (data == null) {
                    // 读取本地默认图标
                    try {
                        InputStream is = appContext.getAssets().open("share/default_icon.png");
                        Bitmap bmp;
                        try {
                            bmp = BitmapFactory.decodeStream(is);
                        } finally {
                            // The stream is closed even if decoding throws.
                            is.close();
                        }

                        if (bmp != null) {
                            bmp = flattenAlpha(bmp);
                        }

                        if (bmp != null) {
                            data = compressToPng(bmp);
                        }
                    } catch (Throwable ignore) {
                    }
                }

                // data is null when both the URL image and the asset failed.
                callback.onImageReady(data);
            }
        }).start();
    }

    /**
     * 打包Bitmap成微信分享需要支持的PNG格式
     *
     * @param src   源Bitmap映射
     *
     * @return PNG格式{@code byte[]}数据
     */
    private static byte[] compressToPng(Bitmap src) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect on the output.
        src.compress(Bitmap.CompressFormat.PNG, 100, baos);

        return baos.toByteArray();
    }

    /**
     * 将透明Alpha通道按白色背景放入平铺图片中，并将所有像素转换至{@link Bitmap.Config#ARGB_4444 ARGB_4444}模式显示
     *
     * @param src   需要平铺的Bitmap
     *
     * @return 平铺Alpha通道后的Bitmap
     */
    private static Bitmap flattenAlpha(Bitmap src) {
        if (src == null) {
            return null;
        }

        int dstWidth = src.getWidth();
        int dstHeight = src.getHeight();
        // One int per pixel in row-major order, the layout createBitmap expects when the stride
        // equals the width.
        int[] dstPixels = new int[dstHeight * dstWidth];

        int dstIndex = 0;
        for (int y = 0; y < dstHeight; y++) {
            for (int x = 0; x < dstWidth; x++, dstIndex++) {
                // Each pixel is blended on its own, and the result has no alpha because
                // blendWithWhite returns an opaque color.
                dstPixels[dstIndex] = blendWithWhite(src.getPixel(x, y));
            }
        }

        // ARGB_4444 keeps 4 bits per channel, so the blended colors are reduced to 16 levels each
        // and the bitmap takes 2 bytes per pixel.
        return Bitmap.createBitmap(dstPixels, dstWidth, dstHeight, Bitmap.Config.ARGB_4444);
    }

    private static int blendWithWhite(int argb) {
        int a = Color.alpha(argb);
        int r = Color.red(argb);
        int g = Color.green(argb);
        int b = Color.blue(argb);

        // Color.rgb sets alpha to 255, so the output pixel is fully opaque.
        return Color.rgb(blendChannel(r, a), blendChannel(g, a), blendChannel(b, a));
    }

    private static int blendChannel(int color, int alpha) {
        int bgColor = 0xff;
        // Composites over white: color*alpha/255 plus 255 minus alpha. Example: color 200 with
        // alpha 128 gives 25600/255 = 100 by integer division, plus 127, so 227. Alpha 0 gives 255
        // (white), and alpha 255 returns the color itself.
        int c = color * alpha / 0xff + bgColor - alpha;

        return c <= 0xff ? c : 0xff;
    }

    /**
     * 获取位图对象的字节大小，为后续缩放调整尺寸大小获取其对应依据
     *
     * @param bitmap    目标始位图对象
     *
     * @return 位图的字节大小
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static long getBitmapByteSize(Bitmap bitmap) {
        // From KITKAT the allocation size is used, which can exceed getByteCount for a reused
        // bitmap; older releases fall back to getByteCount or to rowBytes times height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return bitmap.getAllocationByteCount();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            return bitmap.getByteCount();
        } else {
            return bitmap.getRowBytes() * bitmap.getHeight();
        }
    }

    /**
     * 将Bitmap以保持长宽的情况下缩小调整成约定要求的大小
     *
     * @param src   目标始位图对象
     *
     * @return 调整尺寸后的位图对象
     */
    public static Bitmap scaleBitmapToLimit(Bitmap src) {
        if (src == null) {
            return null;
        }

        long srcSize = getBitmapByteSize(src);
        Logger.debug("ShareUtils", "bitmapSize:" + srcSize);
        // Bitmaps of 32000 bytes or more are shrunk; smaller ones are returned as the same object.
        if (srcSize >= 32000L) {
            // Byte size grows with area, so each side is divided by the square root of the size
            // ratio. Example: a 150x150 bitmap of 45000 bytes gives a ratio of sqrt(1.40625),
            // about 1.186, and sides of floor(150/1.186) = 126, about 31752 bytes at the same
            // bytes per pixel.
            double ratio = Math.sqrt((srcSize * 1.0) / 32000.0);
            int dstWidth = (int) Math.floor(src.getWidth() / ratio);
            int dstHeght = (int) Math.floor(src.getHeight() / ratio);
            Bitmap dstBmp = Bitmap.createScaledBitmap(src, dstWidth, dstHeght, true);
            // The source is recycled, so after a scale only the returned bitmap may be used, not
            // the one passed in.
            src.recycle();
            src = dstBmp;
        }
        Logger.debug("ShareUtils", "bitmapSize1:  " + src.getWidth() + "----" + src.getHeight());
        Logger.debug("ShareUtils", "bitmapSize1:" + getBitmapByteSize(src));
        return src;
    }


    private void shareToQQ(Activity activity, String title, String desc, String imageUrl, String webUrl) {
        // The app check comes before the URL check; a missing app shows a toast, while an empty
        // URL returns silently.
        if (!isQQInstalled()) {
            ToastUtil.show(appContext, appContext.getString(R.string.errcode_no_qq_app));
            return;
        }
        if (TextUtils.isEmpty(webUrl)) {
            return;
        }
        // to stays -1 if sharePlatform is neither QQ target.
        int to = -1;
        if (sharePlatform == ShareTarget.QQ) {
            to = 0;
        }else if(sharePlatform == ShareTarget.QQ_ZONE){
            to = 1;
        }
        // The share data reaches QQShareActivity as extras, with shareTo selecting the QQ target.
        Intent intent = new Intent(activity,QQShareActivity.class);
        intent.putExtra("shareTo",to);
        intent.putExtra("title",title);
        intent.putExtra("desc",desc);
        intent.putExtra("img",imageUrl);
        intent.putExtra("taret",webUrl);
        activity.startActivity(intent);
    }

    private void shareToWeChat(final Activity activity, final String title, final String desc, final String imageUrl,
                               final String webUrl,
                               final View view) {
        if (!isWeChatInstalled()) {
            ToastUtil.show(appContext, appContext.getString(R.string.errcode_no_weixin_app));
            return;
        }
        if (TextUtils.isEmpty(webUrl)) {
            return;
        }
        // 分享到微信好友or朋友圈
        view.setClickable(false);
        // The button was made unclickable just above so repeated taps don't start several loads;
        // it is made clickable again on the main thread once the bytes arrive.
        loadThumbnail(activity, imageUrl, new LoadImageCallback() {
            @Override
            public void onImageReady(final byte[] data) {
                // The callback runs on the loader thread, so the view update and the send are
                // posted to the main looper.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        view.setClickable(true);
                        // sharePlatform is read when this runs, not when the button was tapped,
                        // and the result of shareWebPage is ignored.
                        shareWebPage(sharePlatform, data, webUrl, title, desc);
                    }
                });
            }
        });
    }

    /**
     * 判断WeChat App SDK是否已安装
     *
     * @return 微信已安装返回true，未安装返回false
     */
    public static boolean isWeChatInstalled() {
        return isAppInstalled("com.tencent.mm");
    }

    /**
     * 判断QQ App SDK是否已安装
     *
     * @return QQ已安装返回true，未安装返回false
     */
    public static boolean isQQInstalled() {
        return isAppInstalled("com.tencent.mobileqq");
    }

    /**
     * 判断应用程序是否安装
     */
    public static boolean isAppInstalled(String packageName) {
        // Looks up package info through the application instance's context; NameNotFoundException
        // means the package is not installed.
        boolean installed = false;
        Context context = BaseApplication.getInstance().getApplicationContext();
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            ToastUtil.show(context, context.getString(R.string.errcode_no_weixin_app));
            installed = false;
        }

        return installed;
    }

    /**
     * 微信分享结果回调接口
     */
    public static IWXAPIEventHandler wxEventHandler = new IWXAPIEventHandler() {
        // Requests from WeChat are ignored; only responses are handled.
        public void onReq(BaseReq base) {
        }

        public void onResp(BaseResp resp) {
            // Codes without a case of their own keep the unknown-error text.
            int messageRes = R.string.errcode_unknown;
            switch (resp.errCode) {
                case BaseResp.ErrCode.ERR_OK:
                    Logger.debug("ShareUtils", "分享成功");
                    messageRes = R.string.errcode_success;
                    // The callback is told before dismissShareDialog runs, because the dismiss
                    // listener sets shareListener to null.
                    if (shareListener != null) {
                        shareListener.onShareSuccess(sharePlatform);
                    }
                    //分享成功干掉分享dialog
                    dismissShareDialog();

                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    Logger.debug("ShareUtils", "分享取消");
                    messageRes = R.string.errcode_cancel;
                    if (shareListener != null) {
                        shareListener.onShareCancel(sharePlatform);
                    }
                    break;
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                    Logger.debug("ShareUtils", "分享失败");
                    messageRes = R.string.errcode_deny;
                    if (shareListener != null) {
                        shareListener.onShareError(sharePlatform, resp.errCode, resp.errStr);
                    }
                    break;
                default:
                    Logger.debug("ShareUtils", "分享失败");
                    if (shareListener != null) {
                        shareListener.onShareError(sharePlatform, resp.errCode, resp.errStr);
                    }
                    break;
            }
            // A toast is shown for every response, including cancels.
            ToastUtil.show(BaseApplication.getInstance(),BaseApplication.getInstance().getResources().getString(messageRes));
        }
    };

    public static IUiListener qqListener = new IUiListener() {
        // Shared by the three callbacks; each one sets it before building its toast.
        int messageRes = R.string.errcode_unknown;
        @Override
        public void onCancel() {
            Logger.debug("ShareUtils", "分享取消");
            messageRes = R.string.errcode_cancel;
            if (shareListener != null) {
                shareListener.onShareCancel(sharePlatform);
            }
            ToastUtil.show(BaseApplication.getInstance(),BaseApplication.getInstance().getResources().getString(messageRes));

        }

        @Override
        public void onComplete(Object o) {
            Logger.debug("ShareUtils", "分享成功");
            messageRes = R.string.errcode_success;
            // As in wxEventHandler, the callback is notified before the dialog is dismissed, since
            // dismissal clears shareListener.
            if (shareListener != null) {
                shareListener.onShareSuccess(sharePlatform);
            }
            //分享成功干掉分享dialog
            dismissShareDialog();

            ToastUtil.show(BaseApplication.getInstance(),BaseApplication.getInstance().getResources().getString(messageRes));
        }

        @Override
        public void onError(UiError uiError) {
            Logger.debug("ShareUtils", "分享失败");
            // QQ errors always use the unknown-error text; the error code and message go only to
            // the callback.
            messageRes = R.string.errcode_unknown;
            if (shareListener != null) {
                shareListener.onShareError(sharePlatform, uiError.errorCode, uiError.errorMessage);
            }
            ToastUtil.show(BaseApplication.getInstance(),BaseApplication.getInstance().getResources().getString(messageRes));

        }

    };
}
