/*
 * Plays the uni-app host for any one module named in a JSON calls file, whose path comes from the
 * calls system property. It builds a PageActivity that forwards activity results, permission
 * results, resume and destroy to the module, then invokes each listed method found by name among
 * the JS-annotated methods, passing JSON arguments in order and a printing callback wherever a
 * callback parameter sits. After each call settle() drives the main looper, grants every
 * permission asked for and opens started activities until no callback output appears for a while.
 * The printed counter and the answered request are static state shared by the callbacks and
 * settle().
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;
import com.taobao.weex.WXEnvironment;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;

/**
 * The example: plays the uni-app host's part for one module under Robolectric, and no more. Not part of
 * the test run; the README gives its command. The calls file names the module class and the calls:
 * {"module": "...", "calls": [{"method": "...", "args": [...]}]}; a callback parameter takes no argument.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UniAppHost {
    /**
     * Counts every callback answer; settle() watches it to tell when the module has gone quiet.
     */
    private static final AtomicInteger printed = new AtomicInteger();
    /**
     * The permission request already answered, kept because the shadow keeps returning its last
     * request and each one must be granted only once.
     */
    private static ShadowActivity.PermissionsRequest answered;

    /** The page: passes its results, permission results, resume and destroy on to the module. */
    public static class PageActivity extends Activity {
        WXModule module;

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            module.onActivityResult(requestCode, resultCode, data);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            module.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        @Override
        protected void onResume() {
            super.onResume();
            // setup() resumes the page before run() assigns the module, so the first onResume
            // finds it null.
            if (module != null) {
                module.onActivityResume();
            }
        }

        @Override
        protected void onDestroy() {
            // The module is always assigned by the time the page is destroyed, so no null check is
            // needed here.
            module.onActivityDestroy();
            super.onDestroy();
        }
    }

    /** What JavaScript would receive: printed. */
    private static JSCallback printer(String method) {
        return new JSCallback() {
            @Override
            public void invoke(Object data) {
                // One-shot and kept-alive answers are printed and counted the same way.
                invokeAndKeepAlive(data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                System.out.println("  " + method + " <- " + JSON.toJSONString(data));
                printed.incrementAndGet();
            }
        };
    }

    @Test
    public void run() throws Exception {
        JSONObject file = JSON.parseObject(new String(Files.readAllBytes(Paths.get(System.getProperty("calls"))), StandardCharsets.UTF_8));
        WXEnvironment.sApplication = RuntimeEnvironment.getApplication();
        ActivityController<PageActivity> page = Robolectric.buildActivity(PageActivity.class).setup();
        PageActivity activity = page.get();
        // The named class must be a WXModule with a public no-argument constructor.
        WXModule module = (WXModule) Class.forName(file.getString("module")).getDeclaredConstructor().newInstance();
        module.mWXSDKInstance = new WXSDKInstance(activity);
        if (module instanceof UniModule) {
            ((UniModule) module).mUniSDKInstance = new UniSDKInstance(activity);
        }
        activity.module = module;
        for (Object item : file.getJSONArray("calls")) {
            JSONObject call = (JSONObject) item;
            String name = call.getString("method");
            JSONArray args = call.containsKey("args") ? call.getJSONArray("args") : new JSONArray();
            // Takes the first public method with that name carrying either JS annotation; get()
            // throws when none matches, which stops the run.
            Method method = Arrays.stream(module.getClass().getMethods()).filter(m -> m.getName().equals(name)
                    && (m.isAnnotationPresent(JSMethod.class) || m.isAnnotationPresent(UniJSMethod.class))).findFirst().get();
            Object[] values = new Object[method.getParameterCount()];
            // next walks args apart from i because callback parameters take no argument: for a
            // method (JSONObject, JSCallback) with args [{...}], values[0] comes from args[0] and
            // values[1] is a printer.
            for (int i = 0, next = 0; i < values.length; i++) {
                Class<?> type = method.getParameterTypes()[i];
                values[i] = type.isAssignableFrom(JSCallback.class) ? printer(name) : TypeUtils.castToJavaBean(args.get(next++), type);
            }
            // Arguments longer than 200 characters are cut so a Base64 picture does not flood the
            // output.
            System.out.println("> " + name + " " + (args.toJSONString().length() > 200 ? args.toJSONString().substring(0, 200) + "..." : args.toJSONString()));
            method.invoke(module, values);
            // Waits for the module to settle before the next call, so its answers print in call
            // order.
            settle(activity);
        }
        // Driving the page to destroy lets the module receive onActivityDestroy.
        page.pause().stop().destroy();
    }

    /** Runs the page until the module is quiet: grants what it asks for, runs what it opens and passes back their results. */
    private static void settle(PageActivity activity) throws Exception {
        long start = System.currentTimeMillis(), quiet = start;
        int seen = printed.get();
        // Stops once no new answer has been printed for 1.5 s of wall time, or after 30 s in all.
        while (System.currentTimeMillis() - quiet < 1500 && System.currentTimeMillis() - start < 30000) {
            // Each pass advances the looper's clock 100 ms, so timers and delayed posts in the
            // module run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            // Compared by identity, so each new request is answered once and an old one is
            // skipped.
            if (request != null && request != answered) {
                answered = request;
                shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
                int[] granted = new int[request.requestedPermissions.length];
                Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                System.out.println("  (the user allows " + Arrays.toString(request.requestedPermissions) + ")");
                // Reports every requested permission as granted, as a user allowing all of them
                // would.
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
            }
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            // Only explicit intents can be built as activities; implicit ones such as a gallery
            // pick or the permission dialog are skipped.
            if (started != null && started.intent.getComponent() != null) {
                Activity opened = Robolectric.buildActivity(Class.forName(started.intent.getComponent().getClassName())
                        .asSubclass(Activity.class), started.intent).setup().get();
                System.out.println("  (opened " + opened.getClass().getSimpleName() + ")");
                // The result goes back only when the opened activity finished during its own
                // setup; one that waits for a scan stays open and returns nothing.
                if (opened.isFinishing()) {
                    shadowOf(activity).receiveResult(started.intent, shadowOf(opened).getResultCode(), shadowOf(opened).getResultIntent());
                }
            }
            Thread.sleep(100);
            // New output restarts the quiet period, so the loop keeps running while answers keep
            // arriving.
            if (printed.get() != seen) {
                seen = printed.get();
                quiet = System.currentTimeMillis();
            }
        }
    }
}
