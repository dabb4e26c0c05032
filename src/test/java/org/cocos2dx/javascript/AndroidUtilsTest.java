/*
 * Robolectric tests for the static AndroidUtils calls the game makes. Each test first calls start,
 * which installs apps through Launch, builds AppActivity and writes a 40 by 20 PNG named shot.png.
 * It then calls an AndroidUtils method and reads the outcome in one of two ways: the next activity
 * the app asked to open, through opened, or the requests captured by recordWeChat. recordWeChat
 * always runs after start, so the recorder replaces whatever activity creation left in wxApi.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.javascript.wxapi.WXEntryActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidUtilsTest {

    private AppActivity activity;
    /**
     * Filled in call order by the recorder; JUnit makes a new instance per test, so get(0) is
     * always that test's first request.
     */
    private final List<BaseReq> sentToWeChat = new ArrayList<>();

    /** Installs the apps, launches the app and saves the game's screenshot as shot.png. */
    private void start(String... apps) throws Exception {
        // Apps are installed before the activity is built, so they are already present when
        // onCreate calls AndroidUtils.init.
        for (String app : apps) {
            Launch.installApp(app);
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Mode 0 writes into the app's private files directory, where the share tests expect a
        // screenshot named only by shot.png to be found.
        Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, activity.openFileOutput("shot.png", 0));
    }

    /** Puts a recording IWXAPI in AndroidUtils, so the WeChat requests can be read on any machine. */
    private void recordWeChat() throws Exception {
        // wxApi is private and static, so it is reached by reflection and set with a null target.
        Field wxApi = AndroidUtils.class.getDeclaredField("wxApi");
        wxApi.setAccessible(true);
        // Every IWXAPI call counts as a send: its first argument is stored as a BaseReq and true
        // is returned, so sendReq reports success without any WeChat app.
        wxApi.set(null, Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[]{IWXAPI.class}, (proxy, method, args) -> {
            sentToWeChat.add((BaseReq) args[0]);
            return true;
        }));
    }

    private Intent opened() {
        // Removes and returns the oldest started activity intent, or null when none is left, so
        // each call moves one step through them.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void startRegistersTheAppWithWeChat() throws Exception {
        start("com.tencent.mm");
        boolean registered = false;
        // The |= keeps the flag once any broadcast carries the registration action, wherever it
        // falls in the list.
        for (Intent broadcast : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            registered |= ConstantsAPI.ACTION_HANDLE_APP_REGISTER.equals(broadcast.getAction());
        }
        assertTrue(registered);
    }

    @Test
    public void eachStoreMethodOpensItsGameInTheStoreItRanksFirst() throws Exception {
        // Stores go in after start, so the choice is made per call; showMarketComment is expected
        // to pick the store installed second and showRampageStar the first, so each method keeps
        // its own ranking rather than install order.
        start();
        Launch.installStore("com.tencent.android.qqdownloader");
        Launch.installStore("com.smartisanos.appstore");
        AndroidUtils.showMarketComment();
        Intent intent = opened();
        assertEquals(Uri.parse("market://details?id=com.tieshu.numbers"), intent.getData());
        assertEquals("com.smartisanos.appstore", intent.getComponent().getPackageName());
        AndroidUtils.showRampageStar();
        intent = opened();
        assertEquals(Uri.parse("market://details?id=com.tieshu.rampagestar"), intent.getData());
        assertEquals("com.tencent.android.qqdownloader", intent.getComponent().getPackageName());
    }

    @Test
    public void tapTapComesFirstWithItsReviewPageForThisGameOnly() throws Exception {
        start();
        Launch.installStore("com.smartisanos.appstore");
        Launch.installStore("com.taptap");
        Intent intent = AndroidUtils.getMarketCommentIntent();
        assertEquals(Uri.parse("https://www.taptap.com/app/38285/review"), intent.getData());
        assertEquals("com.taptap", intent.getComponent().getPackageName());
        AndroidUtils.showRampageStar();
        intent = opened();
        assertEquals(Uri.parse("market://details?id=com.tieshu.rampagestar"), intent.getData());
        assertEquals("com.taptap", intent.getComponent().getPackageName());
    }

    @Test
    public void withoutAStoreTheWebRouteOpens() throws Exception {
        start();
        AndroidUtils.showMarketComment();
        assertEquals(Uri.parse("http://a.app.qq.com/o/simple.jsp?pkgname=com.tieshu.numbers"), opened().getData());
        AndroidUtils.showRampageStar();
        assertEquals(Uri.parse("http://a.app.qq.com/o/simple.jsp?pkgname=com.tieshu.rampagestar"), opened().getData());
    }

    @Test
    public void hasShareAppWhenWeiboOrTwitterIsInstalled() throws Exception {
        // WeChat alone does not count; Weibo or Twitter each suffice, since Weibo is removed
        // before Twitter is added.
        start("com.tencent.mm");
        assertFalse(AndroidUtils.hasshareapp());
        Launch.installApp("com.sina.weibo");
        assertTrue(AndroidUtils.hasshareapp());
        shadowOf(activity.getPackageManager()).removePackage("com.sina.weibo");
        Launch.installApp("com.twitter.android");
        assertTrue(AndroidUtils.hasshareapp());
    }

    @Test
    public void shareSendsTheScreenshotToWeChatMoments() throws Exception {
        // With WeChat installed beside Weibo and Twitter, an image request to the timeline scene
        // and no started activity are expected, so WeChat wins over both.
        start("com.tencent.mm", "com.sina.weibo", "com.twitter.android");
        recordWeChat();
        AndroidUtils.share("My score", "shot.png");
        SendMessageToWX.Req req = (SendMessageToWX.Req) sentToWeChat.get(0);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertTrue(req.transaction.startsWith("img"));
        assertTrue(req.message.mediaObject instanceof WXImageObject);
        assertTrue(req.message.thumbData.length > 0);
        assertEquals(null, opened());
    }

    @Test
    public void shareWithoutWeChatPrefersWeiboThenTwitterThenTheStorePage() throws Exception {
        // share is repeated after removing the app it just chose, which gives the order Weibo,
        // Twitter, then this game's store page.
        start("com.sina.weibo", "com.twitter.android");
        Launch.installStore("com.xiaomi.market");
        PackageManager pm = activity.getPackageManager();
        AndroidUtils.share("My score", "shot.png");
        assertEquals("com.sina.weibo", opened().getPackage());
        shadowOf(pm).removePackage("com.sina.weibo");
        AndroidUtils.share("My score", "shot.png");
        assertEquals("com.twitter.android", opened().getPackage());
        shadowOf(pm).removePackage("com.twitter.android");
        AndroidUtils.share("My score", "shot.png");
        assertEquals(Uri.parse("market://details?id=com.tieshu.numbers"), opened().getData());
    }

    @Test
    public void shareTwitterAndWeiboSendTheSavedScreenshot() throws Exception {
        start();
        AndroidUtils.shareTwitter("My score", "shot.png");
        Intent intent = opened();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("image/*", intent.getType());
        assertEquals("My score", intent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("com.twitter.android.composer.ComposerActivity", intent.getComponent().getClassName());
        File screenshot = new File(intent.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).getPath());
        // The stream is screenshot.jpg in external storage, a file the call writes rather than
        // shot.png itself; shareWeibo is expected to send the same file.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "screenshot.jpg"), screenshot);
        assertTrue(screenshot.length() > 0);
        AndroidUtils.shareWeibo("My score", "shot.png");
        intent = opened();
        assertEquals("com.sina.weibo", intent.getPackage());
        assertEquals("My score", intent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.fromFile(screenshot), intent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void shareTwitterWithoutTheScreenshotStillSends() throws Exception {
        start();
        // missing.png is never written, yet the intent is still expected, with the same
        // screenshot.jpg path.
        AndroidUtils.shareTwitter("My score", "missing.png");
        assertEquals(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "screenshot.jpg")),
                opened().getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void shareHelpSendsTheMiniProgramCardToAFriend() throws Exception {
        // The second argument becomes both the description and the page query, so id=5 gives the
        // path page/index?id=5; the session scene sends to a single chat.
        start("com.tencent.mm");
        recordWeChat();
        AndroidUtils.shareHelp("Help me", "id=5", "shot.png");
        SendMessageToWX.Req req = (SendMessageToWX.Req) sentToWeChat.get(0);
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals("Help me", req.message.title);
        assertEquals("id=5", req.message.description);
        assertEquals("page/index?id=5", ((WXMiniProgramObject) req.message.mediaObject).path);
        assertTrue(req.message.thumbData.length > 0);
    }

    @Test
    public void openMiniGameAsksWeChatToLaunchTheMiniProgram() throws Exception {
        start("com.tencent.mm");
        recordWeChat();
        AndroidUtils.openMiniGame();
        WXLaunchMiniProgram.Req req = (WXLaunchMiniProgram.Req) sentToWeChat.get(0);
        assertEquals("YOUR_MINI_PROGRAM_ID", req.userName);
        assertEquals(0, req.miniprogramType);
    }

    @Test
    public void weChatCanOpenItsEntryActivityByTheAlias() throws Exception {
        // WeChat opens the app's package name plus .wxapi.WXEntryActivity, so the manifest must
        // hold an exported alias of that name targeting the class in
        // org.cocos2dx.javascript.wxapi.
        assertNotNull(Robolectric.buildActivity(WXEntryActivity.class).setup().get());
        ActivityInfo alias = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(
                new ComponentName("com.tieshu.numbers", "com.tieshu.numbers.wxapi.WXEntryActivity"), 0);
        assertTrue(alias.exported);
        assertEquals(WXEntryActivity.class.getName(), alias.targetActivity);
    }
}
