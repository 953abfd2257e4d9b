/*
 * Drives HWScanModule under Robolectric with a plain Activity as host. Each test calls a module
 * method with JSON options and a callback that appends every answer to results, then plays the
 * parts of the framework and the user. Started activities are read from the host's shadow, built
 * with their intent, fed code pictures through their RemoteView's scanFrame, and their result is
 * handed back to the module's onActivityResult. Code pictures come from ScanUtil.buildBitmap
 * framed in white, and gallery pictures are served as content Uris through the shadowed
 * MediaStore, so decoding runs on real pixels.
 */
package com.syvemex.uniplugin_hwscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.hms.hmsscankit.RemoteView;
import com.huawei.hms.hmsscankit.ScanKitActivity;
import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = HWScanModuleTest.ShadowGalleryMedia.class)
public class HWScanModuleTest {
    /** Robolectric's MediaStore hands out a blank picture; this one reads what the gallery's Uri holds. */
    @Implements(MediaStore.Images.Media.class)
    public static class ShadowGalleryMedia {
        /**
         * Replaces MediaStore.Images.Media.getBitmap for every test in this class, because the
         * class-level Config lists this shadow.
         */
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            // The stream comes from whatever picture() registered for this Uri, and
            // try-with-resources closes it once decoding ends.
            try (InputStream in = resolver.openInputStream(uri)) {
                // BitmapFactory returns null for bytes it cannot decode, so an unknown picture
                // gives the module a null bitmap instead of an exception here.
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    /**
     * The activity the module runs in: its shadow records the activities and permission requests
     * the module starts.
     */
    private Activity host;
    private HWScanModule module;
    /**
     * Every answer from the callback lands here in arrival order, so tests read results by index,
     * with 0 as the first answer of the test.
     */
    private final List<JSONObject> results = new ArrayList<>();
    /**
     * Both methods record the answer the same way, so the tests see one-shot and kept-alive
     * answers alike; the cast assumes the module always answers with a JSONObject.
     */
    private final UniJSCallback callback = new UniJSCallback() {
        @Override
        public void invoke(Object data) {
            results.add((JSONObject) data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            results.add((JSONObject) data);
        }
    };

    @Before
    public void setUp() {
        ShadowChoreographer.setPaused(true); // the scan line's endless animation draws frames only as the clock moves
        host = Robolectric.buildActivity(Activity.class).setup().get();
        module = new HWScanModule();
        // The module reaches the host activity through this instance, so it must be set before any
        // module method is called.
        module.mUniSDKInstance = new UniSDKInstance(host);
    }

    private void grant() {
        // The module asks for exactly these two permissions, as
        // withoutPermissionsItAsksAndScansOnceGranted checks, so tests that are not about
        // permissions grant them first.
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
    }

    /**
     * Wraps the options under scanOptions, the key hwScan reads, so tests pass only the inner
     * JSON.
     */
    private void scan(String options) {
        JSONObject opt = new JSONObject();
        opt.put("scanOptions", JSON.parseObject(options));
        module.hwScan(opt, callback);
    }

    private static Bitmap code(String content, int type) throws Exception {
        // QR codes are square and other types wide and flat: 300 x 300 for QR, 300 x 120
        // otherwise.
        Bitmap code = ScanUtil.buildBitmap(content, type, 300, type == HmsScan.QRCODE_SCAN_TYPE ? 300 : 120, null);
        // Adds a 40 px white border on every side so the decoder finds a quiet zone: a 300 x 300
        // QR becomes 380 x 380.
        Bitmap framed = Bitmap.createBitmap(code.getWidth() + 80, code.getHeight() + 80, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(framed);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(code, 40, 40, null);
        return framed;
    }

    /** The picture as the gallery hands it over to that activity: a content Uri. */
    private static Uri picture(Activity activity, Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        // The PNG's byte count serves as the media id, so pictures that compress to different
        // sizes get different Uris.
        Uri uri = Uri.parse("content://media/external/images/media/" + out.size());
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(out.toByteArray()));
        return uri;
    }

    private ShadowActivity.IntentForResult started() {
        // Returns the next activity the host started for a result, or null when it started none.
        return shadowOf(host).getNextStartedActivityForResult();
    }

    private Activity open(Class<? extends Activity> type, ShadowActivity.IntentForResult started) {
        // setup() runs create, start and resume, so the activity's views exist and are laid out
        // when this returns.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, started.intent).setup();
        return controller.get();
    }

    private RemoteView remoteView(Activity activity) {
        FrameLayout frame = activity.findViewById(R.id.custom_view);
        // CustomizedActivity puts the RemoteView in the custom_view frame; an activity without
        // that frame is expected to have the RemoteView as the first child of its content view.
        return frame != null ? (RemoteView) frame.getChildAt(0) : (RemoteView) ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private void returnTo(ShadowActivity.IntentForResult started, Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        // Passes the opened activity's setResult code and intent back under the original request
        // code, as the framework would when that activity finishes.
        module.onActivityResult(started.requestCode, shadow.getResultCode(), shadow.getResultIntent());
    }

    @Test
    public void generatingCodeMakesQrAndCode128PhotosThatDecodeBack() throws Exception {
        String[][] codes = {{"QR", "https://example.org/order/1058"}, {"Code128", "ABC-12345"}};
        for (String[] c : codes) {
            module.generatingCode(JSON.parseObject("{\"width\":300,\"height\":" + ("QR".equals(c[0]) ? 300 : 120)
                    + ",\"codeType\":\"" + c[0] + "\",\"content\":\"" + c[1] + "\"}"), callback);
            // Each call appends one answer, so the last entry belongs to the call just made.
            JSONObject result = results.get(results.size() - 1);
            assertEquals("success", result.getString("msg"));
            String photo = result.getString("photo");
            assertTrue(photo.startsWith("data:image/jpeg;base64,"));
            // Decodes the returned photo again with the scan kit, which proves the picture holds
            // the requested content and not merely a data URI.
            HmsScan[] scans = ScanUtil.decodeWithBitmap(host, HWScanUtils.base64ToBitmap(photo),
                    new HmsScanAnalyzerOptions.Creator().create());
            assertEquals(c[1], scans[0].getOriginalValue());
        }
        // These three invalid calls follow the two successes, so their answers sit at indexes 2, 3
        // and 4: missing width, empty content and missing codeType.
        module.generatingCode(JSON.parseObject("{\"height\":10,\"codeType\":\"QR\",\"content\":\"a\"}"), callback);
        module.generatingCode(JSON.parseObject("{\"width\":10,\"height\":10,\"codeType\":\"QR\",\"content\":\"\"}"), callback);
        module.generatingCode(JSON.parseObject("{\"width\":10,\"height\":10,\"content\":\"a\"}"), callback);
        assertEquals(Arrays.asList("请传入生成码的宽高", "content不能为空", "codeType不能为空"),
                Arrays.asList(results.get(2).getString("msg"), results.get(3).getString("msg"), results.get(4).getString("msg")));
    }

    @Test
    public void defaultModeOpensTheKitsScanScreenAndReturnsItsResult() {
        grant();
        scan("{\"scanMode\":\"defaultMode\",\"scanType\":[\"QR\",\"EAN-13\"]}");
        ShadowActivity.IntentForResult started = started();
        assertEquals(ScanKitActivity.class.getName(), started.intent.getComponent().getClassName());
        // The requested types reach the kit's activity OR'ed together as one bit mask.
        assertEquals(HmsScan.QRCODE_SCAN_TYPE | HmsScan.EAN13_SCAN_TYPE, started.intent.getIntExtra(ScanKitActivity.SCAN_TYPES, 0));
        // Builds the result the kit's activity would return; the module reads the HmsScan under
        // the SCAN_RESULT extra.
        module.onActivityResult(started.requestCode, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", new HmsScan("6901234567892", HmsScan.EAN13_SCAN_TYPE, null)));
        assertEquals("6901234567892", results.get(0).getString("result"));
    }

    @Test
    public void customizedModeOpensSetUpByItsOptions() {
        grant();
        scan("{\"scanMode\":\"customizedMode\",\"scanTypeOptions\":{\"scanTitle\":\"扫一扫\",\"showPhotoAlbum\":true,"
                + "\"showLight\":true,\"showScanFrame\":true,\"showLine\":true,\"showScanMessage\":true,\"scanMessage\":\"对准条码\","
                + "\"scanFrameStrokeColor\":\"#FF0000\",\"scanLineColor\":\"#00FF00\"}}");
        Activity activity = open(CustomizedActivity.class, started());
        TextView title = activity.findViewById(R.id.tv_title);
        assertEquals("扫一扫", title.getText().toString());
        TextView message = activity.findViewById(R.id.tv_scan_message);
        assertEquals("对准条码", message.getText().toString());
        // All six optional views were switched on in the options, so each must be visible.
        for (int id : new int[]{R.id.tv_title, R.id.im_select_potho, R.id.im_flashlight, R.id.scan_frame, R.id.view_scan_line, R.id.tv_scan_message}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        activity.findViewById(R.id.im_flashlight).performClick();
        // Clicking the flashlight view must switch the RemoteView's light on.
        assertTrue(remoteView(activity).getLightStatus());
    }

    @Test
    public void customizedModeReturnsTheCodeWithItsTypeData() throws Exception {
        grant();
        scan("{\"scanMode\":\"customizedMode\",\"scanType\":[\"QR\"],\"scanTypeOptions\":{}}");
        ShadowActivity.IntentForResult started = started();
        Activity activity = open(CustomizedActivity.class, started);
        // scanFrame feeds the bitmap as if the camera had seen it; one decoded code finishes the
        // activity when scanContinue is off.
        remoteView(activity).scanFrame(code("hello", HmsScan.QRCODE_SCAN_TYPE));
        assertTrue(activity.isFinishing());
        returnTo(started, activity);
        assertEquals("hello", results.get(0).getString("result"));
        assertEquals(JSON.parseObject("{\"scanType\":\"QR\",\"value\":\"hello\"}"), results.get(0).getJSONObject("codeTypeData"));
    }

    @Test
    public void continuousScanSendsEachCodeThroughTheReceiver() throws Exception {
        grant();
        // With scanContinue and sleep 1 the activity stays open and ignores codes for a second
        // after each one; openPeriodicReminder with its interval is passed along too.
        scan("{\"scanMode\":\"customizedMode\",\"openPeriodicReminder\":true,\"periodicTimeInterval\":60,\"scanTypeOptions\":{\"scanContinue\":true,\"sleep\":1}}");
        // Continuous results come back by broadcast, so the module must have registered its
        // receiver, and registered it as not exported.
        assertTrue(shadowOf(host.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(r -> r.broadcastReceiver instanceof HWScanModule.MyReceiver && (r.flags & Context.RECEIVER_NOT_EXPORTED) != 0));
        ActivityController<CustomizedActivity> controller = Robolectric.buildActivity(CustomizedActivity.class, started().intent).setup();
        CustomizedActivity activity = controller.get();
        RemoteView remoteView = remoteView(activity);
        remoteView.scanFrame(code("first", HmsScan.QRCODE_SCAN_TYPE));
        // Scanned inside the second after "first", so this code is dropped, which is why results
        // ends with two entries.
        remoteView.scanFrame(code("paused", HmsScan.QRCODE_SCAN_TYPE));
        // Moves the main looper's clock one second so the pause after a code runs out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        remoteView.scanFrame(code("SECOND-2", HmsScan.CODE128_SCAN_TYPE));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(activity.isFinishing());
        assertEquals(2, results.size());
        assertEquals("first", results.get(0).getString("result"));
        // The second answer carries its type as Code128, taken from the kit's code type.
        assertEquals("Code128", results.get(1).getJSONObject("codeTypeData").getString("scanType"));
        remoteView.scanFrame(code("third", HmsScan.QRCODE_SCAN_TYPE));
        controller.pause().stop().destroy(); // left during the pause after a code: the scan does not restart its timer
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After destroy no timer may remain, even though the activity was closed while a pause was
        // still running.
        assertNull(activity.timer);
    }

    @Test
    public void customizedModeDecodesAPictureFromTheAlbum() throws Exception {
        grant();
        scan("{\"scanMode\":\"customizedMode\",\"scanTypeOptions\":{\"showPhotoAlbum\":true}}");
        Activity activity = open(CustomizedActivity.class, started());
        activity.findViewById(R.id.im_select_potho).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture(activity, code("album", HmsScan.QRCODE_SCAN_TYPE))));
        assertEquals("album", shadowOf(activity).getResultIntent().getStringExtra("result"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void multiProcessorModeReturnsOneValueOrAListOfSeveral() throws Exception {
        grant();
        scan("{\"scanMode\":\"multiProcessorMode\"}");
        ShadowActivity.IntentForResult started = started();
        // The module marks this mode with the value 3 in the mode extra.
        assertEquals(3, started.intent.getIntExtra("mode", 0));
        Activity single = open(MulitiprocessorActivity.class, started);
        remoteView(single).scanFrame(code("one", HmsScan.QRCODE_SCAN_TYPE));
        returnTo(started, single);

        // Each framed QR is 380 x 380, so placing them at x 0 and x 480 keeps them apart inside
        // the 900 px width (480 + 380 = 860).
        Bitmap two = Bitmap.createBitmap(900, 500, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(two);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(code("left", HmsScan.QRCODE_SCAN_TYPE), 0, 0, null);
        canvas.drawBitmap(code("right", HmsScan.QRCODE_SCAN_TYPE), 480, 0, null);
        // Reuses the same started intent to open a second activity, since the module is called
        // only once.
        Activity several = open(MulitiprocessorActivity.class, started);
        remoteView(several).scanFrame(two);
        returnTo(started, several);

        assertEquals("one", results.get(0).getString("result"));
        List<?> list = results.get(1).getJSONArray("result");
        // With two codes in one frame the result becomes a JSON array of both values instead of
        // one string.
        assertEquals(2, list.size());
        assertTrue(list.contains("left") && list.contains("right"));
    }

    @Test
    public void bitmapModeDecodesThePickedImageWithTheChosenTypes() throws Exception {
        grant();
        scan("{\"scanMode\":\"BitmapMode\",\"scanType\":[\"Code128\"]}");
        ShadowActivity.IntentForResult started = started();
        assertEquals(Intent.ACTION_PICK, started.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, started.intent.getData());
        // This QR picture is not of the chosen Code128 type, so it must produce no answer at all.
        module.onActivityResult(started.requestCode, Activity.RESULT_OK, new Intent().setData(picture(host, code("QR-NOT-CHOSEN", HmsScan.QRCODE_SCAN_TYPE))));
        module.onActivityResult(started.requestCode, Activity.RESULT_OK, new Intent().setData(picture(host, code("CODE-128", HmsScan.CODE128_SCAN_TYPE))));
        // Only the Code128 picture answered, so exactly one result exists.
        assertEquals(1, results.size());
        assertEquals("CODE-128", results.get(0).getString("result"));
    }

    @Test
    public void base64ModeDecodesACodeAndAnswersNothingWithoutOne() throws Exception {
        grant();
        // The first picture carries a data URI prefix; the second, a blank picture, carries plain
        // Base64.
        scan("{\"scanMode\":\"Base64\",\"pictureBase64\":\"data:image/jpeg;base64," + HWScanUtils.bitmapToBase64(code("b64", HmsScan.QRCODE_SCAN_TYPE)) + "\"}");
        Bitmap blank = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        scan("{\"scanMode\":\"Base64\",\"pictureBase64\":\"" + HWScanUtils.bitmapToBase64(blank) + "\"}");
        // The blank picture holds no code, so it adds no answer and only the first call is
        // recorded.
        assertEquals(1, results.size());
        assertEquals("b64", results.get(0).getString("result"));
    }

    @Test
    public void withoutPermissionsItAsksAndScansOnceGranted() {
        scan("{\"scanMode\":\"defaultMode\"}");
        // Without granted permissions the module asks for them instead of opening any scan screen.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", started().intent.getAction());
        ShadowActivity.PermissionsRequest request = shadowOf(host).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES), Arrays.asList(request.requestedPermissions));
        // One permission denied: nothing may be started.
        module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertNull(started());
        // Both permissions granted: the scan requested earlier now starts.
        module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(ScanKitActivity.class.getName(), started().intent.getComponent().getClassName());
    }

    @Test
    public void clearCacheDeletesTheFileAndShowToastShowsItsText() throws Exception {
        File plain = File.createTempFile("cache", ".jpg");
        File prefixed = File.createTempFile("cache", ".jpg");
        module.clearCacheWithFilePath(plain.getAbsolutePath(), callback);
        module.clearCacheWithFilePath("file://" + prefixed.getAbsolutePath(), callback);
        module.clearCacheWithFilePath("", callback);
        assertFalse(plain.exists() || prefixed.exists());
        assertEquals(Arrays.asList(true, true, false), Arrays.asList(results.get(0).get("result"), results.get(1).get("result"), results.get(2).get("result")));
        module.showToast("已复制");
        assertEquals("已复制", ShadowToast.getTextOfLatestToast());
    }
}
