package org.cocos2dx.javascript;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import com.tieshu.numbers.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * All state is static, so only one activity is held at a time; a later init call replaces both
 * fields.
 */
public class AndroidUtils {
    /**
     * The same APP_ID is used both to create the API object and to register it; it is
     * package-private and not final, so it must hold its real value before init runs.
     */
    static String APP_ID = "YOUR_WECHAT_APP_ID";

    /**
     * Stays null until init runs; every method that touches it would throw NullPointerException
     * before then.
     */
    private static AppActivity mContext;

    // 微信api
    private static IWXAPI wxApi;

    public static void init(AppActivity context) {
        mContext = context;
        // Creation is followed at once by registration with the same id; requests later sent
        // through wxApi go through this registered object.
        wxApi = WXAPIFactory.createWXAPI(mContext, APP_ID, true);
        wxApi.registerApp(APP_ID);
    }

    /**
     * 跳转至应用市场的评论界面，手机内自动判断是否有应用市场
     */
    public static void showMarketComment() {
        // Starts whatever intent getMarketCommentIntent builds; if no activity can handle it,
        // startActivity throws ActivityNotFoundException.
        mContext.startActivity(getMarketCommentIntent());
    }

    /**
     * 判断分享应用
     */
    public static boolean hasshareapp() {
        PackageManager manager = mContext.getPackageManager();
        // Flag 0 asks only for basic package info, which is enough because only package names are
        // compared below.
        List<PackageInfo> appList = manager.getInstalledPackages(0);
        List<String> pName = new ArrayList<>();
        if (appList != null) {
            for (int i = 0; i < appList.size(); i++) {
                pName.add(appList.get(i).packageName);
            }
        }
        // Returns true if either of these two packages is installed; the WeChat package is not
        // checked here, although share prefers it.
        if (pName.contains("com.sina.weibo")) {  //微博
            return true;
        }
        if (pName.contains("com.twitter.android")) {  //推特
            return true;
        }
        return false;
    }

    /**
     * 获取跳转至应用市场评论界面的Intent，手机内自动判断是否有应用市场
     */
    public static Intent getMarketCommentIntent() {
        String tTapPkg = "com.taptap";
        String pkg = null;
        String packageName = "com.tieshu.numbers";
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + packageName));
        PackageManager pm = mContext.getPackageManager();
        List<ResolveInfo> infos = pm.queryIntentActivities(intent, 0);
        List<String> pName = new ArrayList<>();
        // With an empty or null result, pkg stays null and the else branch below swaps in the web
        // fallback URL.
        if (infos != null && infos.size() > 0) {
            for (ResolveInfo info : infos) {
                pName.add(info.activityInfo.packageName);
                Log.v("market", info.activityInfo.packageName + "\n :" + info.activityInfo.name);
            }
            /**
             * 知名应用商店优先级排序
             */
            if (pName.contains(tTapPkg)) {
                pkg = tTapPkg;
            } else {
                // Each nested level tries the next package only when the previous one is missing.
                // Example: with only com.xiaomi.market and com.android.vending resolving, every
                // check fails until com.xiaomi.market, which wins because it sits earlier in the
                // chain.
                pkg = "com.smartisanos.appstore";
                if (pName.contains(pkg) == false) {
                    pkg = "com.coolapk.market";
                    if (pName.contains(pkg) == false) {
                        pkg = "com.tencent.android.qqdownloader";
                        if (pName.contains(pkg) == false) {
                            pkg = "com.bbk.appstore";
                            if (pName.contains(pkg) == false) {
                                pkg = "com.xiaomi.market";
                                if (pName.contains(pkg) == false) {
                                    pkg = "com.android.vending";
                                    if (pName.contains(pkg) == false) {
                                        pkg = "com.wandoujia.phoenix2";
                                        if (pName.contains(pkg) == false) {
                                            pkg = "com.taobao.appcenter";
                                            if (pName.contains(pkg) == false) {
                                                pkg = "com.qihoo.appstore";
                                                if (pName.contains(pkg) == false) {
                                                    pkg = "com.baidu.appsearch";
                                                    if (pName.contains(pkg) == false) {
                                                        pkg = "com.m4399.gamecenter";
                                                        if (pName.contains(pkg) == false) {
                                                            pkg = "com.aspire.mm";
                                                            if (pName.contains(pkg) == false) {
                                                                pkg = "com.hiapk.marketpho";
                                                                if (pName.contains(pkg) == false) {
                                                                    pkg = "com.sec.android.app.samsungapps";
                                                                    if (pName.contains(pkg) == false) {
                                                                        pkg = "com.dragon.android.pandaspace";
                                                                        if (pName.contains(pkg) == false) {
                                                                            pkg = "com.yingyonghui.market";
                                                                            if (pName.contains(pkg) == false) {
                                                                                // Reached only when no listed store resolves, so the
                                                                                // web fallback below is used.
                                                                                pkg = null;
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        if (pkg != null) {
            if (pkg.equals(tTapPkg)) {
                // For the store held in tTapPkg the data becomes an https review URL, but the
                // component is still fixed to that store's activity in the loop below.
                intent.setData(Uri.parse("https://www.taptap.com/app/38285/review"));
            }
            // Sets an explicit component for the first resolving activity of the chosen package,
            // so the system opens it directly instead of showing a chooser.
            for (ResolveInfo info : infos) {
                if (pkg.equals(info.activityInfo.packageName)) {
                    intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));//设置包名
                    break;
                }
            }
        } else {
            /**腾讯终端统一跳转路由**/
            intent.setData(Uri.parse("http://a.app.qq.com/o/simple.jsp?pkgname=" + packageName));
        }
        return intent;
    }

    // 打开微信小程序
    public static void openMiniGame() {
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = "YOUR_MINI_PROGRAM_ID";
        // Release type selects the published mini program; sendReq goes through the object
        // registered in init.
        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
        wxApi.sendReq(req);
    }

    /**
     * 分享，打开对应app
     */
    public static void share(String title, String mfileName) {
        Log.v("share", "call share");
        PackageManager manager = mContext.getPackageManager();
        List<PackageInfo> appList = manager.getInstalledPackages(0);
        List<String> pName = new ArrayList<>();
        if (appList != null) {
            for (int i = 0; i < appList.size(); i++) {
                pName.add(appList.get(i).packageName);
            }
        }
        // Order of preference is WeChat, then Weibo, then Twitter; with none of them installed the
        // store comment page opens instead of a share.
        if (pName.contains("com.tencent.mm")) {  //微信
            shareWeixin(title, mfileName);
        } else if (pName.contains("com.sina.weibo")) {  //微博
            shareWeibo(title, mfileName);
        } else if (pName.contains("com.twitter.android")) {  //推特
            shareTwitter(title, mfileName);
        } else {
            showMarketComment();
        }
    }

    /**
     * 分享给微信好友
     */
    public static void shareHelp(String title, String strLink, String mfileName) {
        WXMiniProgramObject miniProgram = new WXMiniProgramObject();
        miniProgram.webpageUrl = "http://a.app.qq.com/o/simple.jsp?pkgname=com.tieshu.numbers";
        miniProgram.miniprogramType = WXMiniProgramObject.MINIPROGRAM_TYPE_TEST;
        miniProgram.userName = "YOUR_MINI_PROGRAM_ID";
        // strLink is appended as the query string of the mini-program path and reused as the
        // description. Example: strLink "room=7" gives path "page/index?room=7".
        miniProgram.path = "page/index?" + strLink;

        WXMediaMessage msg = new WXMediaMessage(miniProgram);
        msg.title = title;
        msg.description = strLink;  //描述信息

        Bitmap bitmap = null;
        try {
            // openFileInput reads from the app's private files folder, so mfileName must be a
            // plain file name there, not a path.
            FileInputStream in = mContext.openFileInput(mfileName);
            bitmap = BitmapFactory.decodeStream(in);
            in.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // bitmapFlipY recycles the bitmap it is given, so the decoded bitmap must not be used
        // after this line.
        Bitmap reBit = bitmapFlipY(bitmap);
        Bitmap thumbBitmap = Bitmap.createScaledBitmap(reBit, 375, 375, true);
        // Passing true makes bmpToByteArray recycle thumbBitmap once its PNG bytes are taken; only
        // those bytes travel in the message.
        msg.thumbData = bmpToByteArray(thumbBitmap, true);
        // The flipped image is needed only to make the thumbnail, so it is freed as soon as the
        // bytes exist.
        reBit.recycle();

        // The prefix plus the current time gives each request its own transaction id.
        String transaction = buildTransaction("webpage");
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = transaction;
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession; //分享到好友
        wxApi.sendReq(req);
    }

    public static void shareTwitter(String shareText, String mfileName) {
        File file = createESFile(mfileName);
        Uri imageUri = Uri.fromFile(file);
        Intent twitterIntent = new Intent(Intent.ACTION_SEND);
        twitterIntent.setType("image/*");
        twitterIntent.setPackage("com.twitter.android");
        twitterIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        twitterIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
        // The explicit component sends the intent straight to this composer activity; if that
        // class does not exist in the installed app, startActivity throws
        // ActivityNotFoundException.
        twitterIntent.setComponent(new ComponentName("com.twitter.android", "com.twitter.android.composer.ComposerActivity"));
        mContext.startActivity(twitterIntent);
    }

    public static void shareWeibo(String shareText, String mfileName) {
        File file = createESFile(mfileName);
        Uri imageUri = Uri.fromFile(file);

        Intent weiboIntent = new Intent(Intent.ACTION_SEND);
        weiboIntent.setType("image/*");
        // Only the package is fixed here, so the system picks which of its activities accepts
        // ACTION_SEND with an image.
        weiboIntent.setPackage("com.sina.weibo");
        weiboIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        weiboIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
        mContext.startActivity(weiboIntent);
    }

    private static void shareWeixin(String shareText, String mfileName) {
        Bitmap bitmap = null;
        try {
            FileInputStream in = mContext.openFileInput(mfileName);
            bitmap = BitmapFactory.decodeStream(in);
            in.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The flipped full image is what gets shared; the decoded original is recycled inside
        // bitmapFlipY.
        Bitmap reBit = bitmapFlipY(bitmap);
        // reBit is recycled only after the request is handed over, because imageObject was
        // built from it.
        WXImageObject imageObject = new WXImageObject(reBit);
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imageObject;
        // 设置缩略图
        Bitmap iconbitmap = BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.ic_launcher);
        Bitmap thumbBitmap = Bitmap.createScaledBitmap(iconbitmap, 150, 150, true);
        iconbitmap.recycle();
        msg.thumbData = bmpToByteArray(thumbBitmap, true);
        // The "img" prefix plus the time forms the transaction id.
        String transaction = buildTransaction("img");
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = transaction;
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneTimeline;  //分享到朋友圈
        wxApi.sendReq(req);

        reBit.recycle();
        // bmpToByteArray already recycled thumbBitmap; calling recycle again on a recycled bitmap
        // has no further effect.
        thumbBitmap.recycle();
    }

    /**
     * 判断可打开应用市场链接的应用中是否有指定包名
     */
    private static boolean hasApp(String mPackage) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + "com.tieshu.numbers"));
        PackageManager pm = mContext.getPackageManager();
        List<ResolveInfo> infos = pm.queryIntentActivities(intent, 0);
        if (infos != null && infos.size() > 0) {
            for (ResolveInfo info : infos) {
                if (info.activityInfo.packageName.equals(mPackage)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 把位图压缩成字节数组
     */
    private static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect on the output.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            // Recycling right after compress is allowed because the encoded bytes already sit in
            // output.
            bmp.recycle();
        }
        byte[] result = output.toByteArray();
        try {
            // Closing a ByteArrayOutputStream has no effect, so the catch only satisfies the
            // method's signature.
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 上下翻转图片
     */
    private static Bitmap bitmapFlipY(Bitmap mbitmap) {
        //创建一个和原始图片一样大小位图
        int w = mbitmap.getWidth();
        // The new bitmap has the same w by h size as the source.
        int h = mbitmap.getHeight();
        Bitmap fbitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        //创建一个矩阵
        Matrix m = new Matrix();
        // Scaling by -1 on y mirrors top and bottom; createBitmap with this matrix shifts the
        // result back into place. Example: in a 100-pixel-high image, row 0 ends up at row 99.
        m.postScale(1, -1);   //镜像上下
        //创建一个画布
        Canvas canvas = new Canvas(fbitmap);
        //原始位图转换成flip位图
        Bitmap flipmap = Bitmap.createBitmap(mbitmap, 0, 0, w, h, m, true);
        Rect rect = new Rect(0, 0, w, h);
        canvas.drawBitmap(flipmap, rect, rect, null);

        // Both the input and the scratch bitmap are recycled; the caller owns only the returned
        // flipmap, a new bitmap because the matrix is not identity.
        mbitmap.recycle();
        fbitmap.recycle();
        return flipmap;
    }

    private static String buildTransaction(final String type) {
        // A null type gives just the millisecond count; otherwise it is prefixed. Example: type
        // "img" at 12345 ms gives "img12345".
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * 获取屏幕保存到图片
     */
    private static File createESFile(String mfileName) {
        Bitmap bmp = null;
        try {
            FileInputStream in = mContext.openFileInput(mfileName);
            bmp = BitmapFactory.decodeStream(in);
            in.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        //图片名
        String path;
        boolean isSaveCard = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()); //判断sd卡是否存在;
        if (isSaveCard) {
            path = Environment.getExternalStorageDirectory() + File.separator; //存在，则获取sd卡的目录
        } else {
            // Without external storage, the app's own files folder holds the screenshot.
            path = mContext.getFilesDir() + File.separator;
        }

        // The name is fixed, so every call overwrites the same file; the old copy is deleted
        // before writing.
        File f = new File(path, "screenshot.jpg");
        if (f.exists()) {
            f.delete();
        }
        try {
            FileOutputStream fos = new FileOutputStream(f);
            // JPEG at quality 100 keeps the most detail the format allows.
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
            // Recycling happens only after a successful write; on any failure the bitmap is left
            // as it is.
            bmp.recycle();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            // 图片读取失败时忽略，仍返回文件
        }
        // The File is returned whatever happened above, so callers may get a path with no new
        // image written to it.
        return f;
    }

    /**
     * 跳转至应用市场的 rampagestar 页面，手机内自动判断是否有应用市场
     */
    public static void showRampageStar() {
        String tTapPkg = "com.taptap";
        String pkg = null;
        // Same store lookup as getMarketCommentIntent but for another package id, with a flat
        // chain in a different order and no review URL swap; the intent is started here rather
        // than returned.
        String packageName = "com.tieshu.rampagestar";
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + packageName));
        PackageManager pm = mContext.getPackageManager();
        List<ResolveInfo> infos = pm.queryIntentActivities(intent, 0);
        List<String> pName = new ArrayList<>();
        if (infos != null && infos.size() > 0) {
            for (ResolveInfo info : infos) {
                pName.add(info.activityInfo.packageName);
            }
            /**
             * 知名应用商店优先级排序
             */
            if (pName.contains(tTapPkg)) {
                pkg = tTapPkg;
            } else if (pName.contains("com.tencent.android.qqdownloader")) {
                pkg = "com.tencent.android.qqdownloader";
            } else if (pName.contains("com.smartisanos.appstore")) {
                pkg = "com.smartisanos.appstore";
            } else if (pName.contains("com.xiaomi.market")) {
                pkg = "com.xiaomi.market";
            } else if (pName.contains("com.wandoujia.phoenix2")) {
                pkg = "com.wandoujia.phoenix2";
            } else if (pName.contains("com.bbk.appstore")) {
                pkg = "com.bbk.appstore";
            } else if (pName.contains("com.taobao.appcenter")) {
                pkg = "com.taobao.appcenter";
            } else if (pName.contains("com.android.vending")) {
                pkg = "com.android.vending";
            } else if (pName.contains("com.qihoo.appstore")) {
                pkg = "com.qihoo.appstore";
            } else if (pName.contains("com.baidu.appsearch")) {
                pkg = "com.baidu.appsearch";
            } else if (pName.contains("com.m4399.gamecenter")) {
                pkg = "com.m4399.gamecenter";
            } else if (pName.contains("com.aspire.mm")) {
                pkg = "com.aspire.mm";
            } else if (pName.contains("com.hiapk.marketpho")) {
                pkg = "com.hiapk.marketpho";
            } else if (pName.contains("com.sec.android.app.samsungapps")) {
                pkg = "com.sec.android.app.samsungapps";
            } else if (pName.contains("com.dragon.android.pandaspace")) {
                pkg = "com.dragon.android.pandaspace";
            } else if (pName.contains("com.yingyonghui.market")) {
                pkg = "com.yingyonghui.market";
            } else {
                // No known store resolved, so the web URL below is used.
                pkg = null;
            }
        }
        if (pkg != null) {
            for (ResolveInfo info : infos) {
                if (pkg.equals(info.activityInfo.packageName)) {
                    intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));//设置包名
                    break;
                }
            }
        } else {
            /**腾讯终端统一跳转路由**/
            intent.setData(Uri.parse("http://a.app.qq.com/o/simple.jsp?pkgname=" + packageName));
        }
        // Started directly; with no handler for the chosen data, startActivity throws
        // ActivityNotFoundException.
        mContext.startActivity(intent);
    }

}
