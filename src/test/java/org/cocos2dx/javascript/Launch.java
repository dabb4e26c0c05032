/*
 * Drives one run of the app as a single Robolectric test; installApp and installStore also set up
 * the phone for AndroidUtilsTest. start reads comma-separated system properties through list,
 * installs apps and stores before the activity is built, copies the screenshot into the files
 * directory, invokes the matching AndroidUtils method and then drains every started activity.
 */
package org.cocos2dx.javascript;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The start example. It plays the hosts that these machines lack: the phone (the apps and stores
 * named in -Dapps and -Dstores, mounted external storage, WeChat's content provider), Android
 * (it launches AppActivity) and the game (it saves the screenshot -Dshot and calls the AndroidUtils
 * method -Dcall with the comma-separated -Dargs). It prints what the call returned and each activity
 * that the app asked Android to open. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    /** Stands in for WeChat's content provider: it prints what it is asked and answers nothing. */
    public static class WeChatProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * A null cursor means every query is answered with no data.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            System.out.println("WeChat got: " + uri + " " + Arrays.toString(args));
            return null;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Installs a package; WeChat with the signing certificate that the SDK checks. */
    static void installApp(String packageName) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // The SDK's expected signature string is read from its own class by reflection and given
        // to Signature as text, so the package carries exactly the certificate the SDK compares
        // against.
        if (packageName.equals("com.tencent.mm")) {
            Field field = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
            field.setAccessible(true);
            info.signatures = new Signature[]{new Signature((String) field.get(null))};
            // Registering under this authority lets the SDK's queries reach WeChatProvider, which
            // prints them.
            ProviderInfo provider = new ProviderInfo();
            provider.authority = "com.tencent.mm.sdk.comm.provider";
            Robolectric.buildContentProvider(WeChatProvider.class).create(provider);
        }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Installs a store: an app with an activity that opens market:// links. */
    static void installStore(String packageName) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName store = new ComponentName(packageName, packageName + ".Store");
        pm.addActivityIfNotPresent(store);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // Android adds CATEGORY_DEFAULT to intents passed to startActivity, so a filter without it
        // would never match them.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("market");
        pm.addIntentFilterForActivity(store, filter);
    }

    static String[] list(String property) {
        String value = System.getProperty(property, "");
        // Unset or empty gives no items; the limit -1 keeps trailing empty items, so "a," gives
        // "a" and an empty string.
        return value.isEmpty() ? new String[0] : value.split(",", -1);
    }

    @Test
    public void start() throws Exception {
        for (String app : list("apps")) {
            installApp(app);
        }
        for (String store : list("stores")) {
            installStore(store);
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        String shot = System.getProperty("shot");
        // The copy keeps the base name, which is what the call's argument must name; Files.copy
        // fails if that name already exists.
        if (shot != null) {
            File from = new File(shot);
            Files.copy(from.toPath(), new File(activity.getFilesDir(), from.getName()).toPath());
        }
        String[] args = list("args");
        // Every public method named by -Dcall whose parameter count equals the number of args is
        // invoked statically with the raw strings; if call is unset or nothing matches, nothing
        // runs.
        for (Method method : AndroidUtils.class.getMethods()) {
            if (method.getName().equals(System.getProperty("call")) && method.getParameterCount() == args.length) {
                Object value = method.invoke(null, (Object[]) args);
                // A void method prints nothing; a null return prints "returned: null".
                if (method.getReturnType() != void.class) {
                    System.out.println("returned: " + value);
                }
            }
        }
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            // Extras are stripped from a copy for the one-line URI form and listed below instead,
            // byte arrays only by length.
            System.out.println("opened: " + new Intent(intent).replaceExtras((Bundle) null).toUri(0));
            Bundle extras = intent.getExtras();
            // An intent without extras yields a null Bundle, so an empty array is used.
            for (String key : extras == null ? new String[0] : extras.keySet().toArray(new String[0])) {
                Object value = extras.get(key);
                System.out.println("  " + key + " = " + (value instanceof byte[] ? ((byte[]) value).length + " bytes" : value));
            }
        }
    }
}
