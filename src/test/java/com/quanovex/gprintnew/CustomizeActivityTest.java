/*
 * Drives the label editor activity under Robolectric with native graphics. Each test starts it
 * with a 40 x 30 label and a JSON template, then presses its material and control buttons and
 * answers its dialogs. It then checks the item list, the drawn label, toasts, broadcasts and what
 * is saved. The helpers share the controller and activity fields that start sets, so start must
 * run before any of them. Items are read back through the activity's listData array.
 */
package com.quanovex.gprintnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quanovex.gprintnew.view.LabelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomizeActivityTest {
    /**
     * Holds three items, indexed 0 to 2 by the tests: a text at (60,80), a 100 x 100 QR code at
     * (200,100), and a 300 x 200 rectangle at (400,40) with line width 4.
     */
    private static final String TEMPLATE = "[{\"type\":\"text\",\"text\":\"品名\",\"x\":60,\"y\":80,\"font\":40},"
            + "{\"type\":\"qrcode\",\"text\":\"QR\",\"x\":200,\"y\":100,\"width\":100,\"height\":100},"
            + "{\"type\":\"rectangle\",\"x\":400,\"y\":40,\"width\":300,\"height\":200,\"linewidth\":4}]";
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<CustomizeActivity> controller;
    private CustomizeActivity activity;

    private CustomizeActivity start(String template) {
        // Width and height are the label size that the exports report, seen as SIZE 40 mm,30 mm in
        // the TSC test.
        Intent intent = new Intent(app, CustomizeActivity.class).putExtra("width", 40).putExtra("height", 30).putExtra("templateData", template);
        controller = Robolectric.buildActivity(CustomizeActivity.class, intent).setup();
        activity = controller.get();
        return activity;
    }

    private ListView list() {
        return activity.findViewById(R.id.list_View);
    }

    private List<String> listed() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            names.add((String) list().getAdapter().getItem(i));
        }
        return names;
    }

    /**
     * Picks a button by its child index within a row, so the tests rely on the button order in the
     * layout. Idling the main looper lets posted work and dialogs settle before asserting.
     */
    private void click(int row, int index) {
        ((LinearLayout) activity.findViewById(row)).getChildAt(index).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fills the latest dialog's text field only when input is non-null, then presses the positive
     * button. With null it just confirms, as for the restore and delete prompts.
     */
    private void answer(String input) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (input != null) {
            ((EditText) dialog.findViewById(R.id.editText)).setText(input);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void longPress(int position, String input) {
        // Calls the long-click listener directly, passing the position as both position and id.
        // This opens the edit dialog that answer then fills.
        list().getOnItemLongClickListener().onItemLongClick(list(), null, position, position);
        answer(input);
    }

    private JSONObject item(int position) {
        return activity.listData.getJSONObject(position);
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void opensWithTheTemplateListedAndDrawnAndRestoresTheLastSession() {
        start(TEMPLATE);
        assertEquals(List.of("文本:品名", "二维码:QR", "矩型"), listed());
        LabelView labelView = activity.findViewById(R.id.labelView);
        Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        labelView.draw(new Canvas(bitmap));
        // The text item ends up with a positive fontHeigt, a key its template didn't carry.
        assertTrue(item(0).getIntValue("fontHeigt") > 0);
        // The probed pixels are chosen inside the QR code and on the rectangle's left edge, which
        // is 4 wide from x 400, so both read dark. The corner point lies outside every item.
        assertTrue(Color.red(bitmap.getPixel(220, 115)) < 64 && Color.red(bitmap.getPixel(401, 100)) < 64);
        assertEquals(Color.WHITE, bitmap.getPixel(25, 25));
        controller.pause().stop().destroy();

        // Starting with an empty template shows a prompt; confirming it brings back the three
        // items the destroyed session left.
        start("[]");
        assertEquals(List.of(), listed());
        answer(null);
        assertEquals(List.of("文本:品名", "二维码:QR", "矩型"), listed());
    }

    @Test
    public void addsEachMaterial() {
        start("[]");
        click(R.id.materialSelection, 0);
        // An empty text is refused with a toast and adds no item.
        answer("");
        assertEquals("请输入内容不能为空", ShadowToast.getTextOfLatestToast());
        click(R.id.materialSelection, 0);
        answer("单价");
        // The first row's buttons 1 to 3 add a QR code, a barcode and a picture with default
        // content. The second row's buttons 0 to 2 add a horizontal line, a vertical line and a
        // rectangle.
        for (int i = 1; i < 4; i++) {
            click(R.id.materialSelection, i);
        }
        for (int i = 0; i < 3; i++) {
            click(R.id.materialSelection2, i);
        }
        assertEquals(List.of("文本:单价", "二维码:这是二维码内容", "条型码:123456789", "图片", "横线条", "竖线条", "矩型"), listed());
        // The new rectangle, item 6, starts with line width 10.
        assertEquals(10f, item(6).getFloatValue("linewidth"), 0.01f);
    }

    @Test
    public void selectsByTapOrDragAndTheControlsMoveAndResizeIt() {
        start(TEMPLATE);
        // Tapping row 2 selects the rectangle and shows its line width control.
        list().performItemClick(null, 2, 2);
        assertEquals(View.VISIBLE, visibility(R.id.lineWidth));
        click(R.id.controlButtons2, 2);
        click(R.id.controlButtons2, 0);
        // The two presses leave linewidth at 4 + 1 = 5 and width at 300 + 30 = 330.
        assertEquals(5f, item(2).getFloatValue("linewidth"), 0.01f);
        assertEquals(330f, item(2).getFloatValue("width"), 0.01f);

        LabelView labelView = activity.findViewById(R.id.labelView);
        // A press inside the QR code followed by a move of (50,40) selects item 1 by drag, hides
        // the second line width control, and moves x from 200 to 250.
        labelView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 210, 110, 0));
        labelView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 260, 150, 0));
        assertEquals(1, labelView.getMoveIndex());
        assertEquals(View.GONE, visibility(R.id.lineWidth2));
        assertEquals(250f, item(1).getFloatValue("x"), 0.01f);
        // The first row's presses shift the item by 2 (x goes from 250 to 252), and the second
        // row's button 1 shrinks width from 100 to 90.
        click(R.id.controlButtons, 0);
        click(R.id.controlButtons, 3);
        click(R.id.controlButtons2, 1);
        assertEquals(List.of(252f, 138f, 90f), List.of(item(1).getFloatValue("x"), item(1).getFloatValue("y"), item(1).getFloatValue("width")));

        // A press at (5,5) hits no item and clears the selection, so a later control press only
        // shows a toast.
        labelView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        click(R.id.controlButtons, 0);
        assertEquals("请先选中物料", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLongPressEditsTextCodesRectanglesAndLines() {
        start(TEMPLATE);
        // The barcode and the horizontal line are appended straight to listData as items 3 and 4,
        // so they can be edited without the add buttons.
        activity.listData.add(JSON.parseObject("{\"type\":\"barcode\",\"text\":\"1\",\"x\":1,\"y\":1,\"width\":9,\"height\":9}"));
        activity.listData.add(JSON.parseObject("{\"type\":\"xline\",\"x\":1,\"y\":1,\"width\":9,\"height\":2}"));
        longPress(0, "名称");
        longPress(1, "https://example.org");
        longPress(3, "条码123");
        // Barcode content containing Chinese is refused with a toast.
        assertEquals("条型码内容不能包含中文", ShadowToast.getTextOfLatestToast());
        longPress(3, "ABC123");
        // box is the label area in view units. A 20x15 rectangle on the 40 x 30 mm label takes
        // half its width and half its height, and a line length of 10 takes a quarter of its
        // width.
        JSONObject box = ((LabelView) activity.findViewById(R.id.labelView)).getBoxData();
        longPress(2, "20x15");
        longPress(4, "10");
        assertEquals(List.of("文本:名称", "二维码:https://example.org", "矩型", "条型码:ABC123", "横线条"), listed());
        assertEquals(box.getFloatValue("width") / 2, item(2).getFloatValue("width"), 0.01f);
        assertEquals(box.getFloatValue("height") / 2, item(2).getFloatValue("height"), 0.01f);
        assertEquals(box.getFloatValue("width") / 4, item(4).getFloatValue("width"), 0.01f);
        longPress(2, "20x31");
        // A height of 31 exceeds the label's 30 mm, so it is refused.
        assertEquals("矩形高度大于标签实际高度,请重新设置", ShadowToast.getTextOfLatestToast());
        longPress(2, "10.5x10");
        // Non-integer sizes are refused, and the sizes set earlier stay unchanged.
        assertEquals("请输入整数", ShadowToast.getTextOfLatestToast());
        longPress(4, "ten");
        assertEquals("请输入整数", ShadowToast.getTextOfLatestToast());
        assertEquals(box.getFloatValue("height") / 2, item(2).getFloatValue("height"), 0.01f);
        assertEquals(box.getFloatValue("width") / 4, item(4).getFloatValue("width"), 0.01f);
    }

    @Test
    public void deleteAsksAndRemovesTheSelectedItem() {
        start(TEMPLATE);
        click(R.id.materialSelection2, 3);
        // Delete with nothing selected only shows a toast.
        assertEquals("请先选中物料,再执行删除", ShadowToast.getTextOfLatestToast());
        list().performItemClick(null, 1, 1);
        click(R.id.materialSelection2, 3);
        assertEquals("你确定要删除吗？", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // Confirming the prompt removes the selected QR code, item 1.
        answer(null);
        assertEquals(List.of("文本:品名", "矩型"), listed());
    }

    @Test
    public void exportsBroadcastTheirDataAndClosingSavesTheItems() {
        start("[]");
        // Exporting an empty list shows a toast and sends no broadcast.
        activity.findViewById(R.id.exportTsc).performClick();
        assertEquals("没有可用的数据", ShadowToast.getTextOfLatestToast());
        assertEquals(0, shadowOf(app).getBroadcastIntents().size());
        controller.pause().stop().destroy();

        SharedPreferencesUtil.getInstantiation(app).putString("[]", "LableListData");
        start(TEMPLATE);
        for (int id : new int[]{R.id.exportTsc, R.id.exportCpcl, R.id.exportJson}) {
            activity.findViewById(id).performClick();
        }
        List<Intent> all = shadowOf(app).getBroadcastIntents();
        // Every broadcast after the first is one of the three exports, in click order: TSC, CPCL
        // and JSON.
        List<Intent> sent = all.subList(1, all.size());
        assertEquals("LableEdit-" + app.getPackageName(), sent.get(0).getAction());
        JSONObject tsc = JSON.parseObject(sent.get(0).getStringExtra("data"));
        assertEquals("tsc", tsc.getString("type"));
        // The TSC text starts with the 40 x 30 mm size and a 3 mm gap. tscJson's first entry
        // repeats these with page 1 and direction 0.
        assertTrue(tsc.getString("tsc").startsWith("SIZE 40 mm,30 mm \nGAP 3 mm,0 mm \nCLS \nCustomText "));
        assertEquals(JSON.parseObject("{\"width\":40,\"height\":30,\"gap\":3,\"page\":1,\"direction\":0}"), tsc.getJSONArray("tscJson").getJSONObject(0));
        // The CPCL header gives 240 dots of height and 320 of page width for the same label, which
        // is 8 dots per mm.
        assertTrue(JSON.parseObject(sent.get(1).getStringExtra("data")).getString("cpcl").startsWith("! 0 200 200 240 1 \nPAGE-WIDTH 320 \n"));
        assertEquals(JSON.parseArray(TEMPLATE).size(), JSON.parseObject(sent.get(2).getStringExtra("data")).getJSONArray("template").size());

        controller.pause().stop().destroy();
        // Destroying the editor sends its closing broadcast last and saves the items under
        // LableListData, where the first item's text is read back.
        assertEquals("LableEditEed-" + app.getPackageName(), all.get(all.size() - 1).getAction());
        JSONArray saved = JSON.parseArray(SharedPreferencesUtil.getInstantiation(app).getString("", "LableListData"));
        assertEquals("品名", saved.getJSONObject(0).getString("text"));
    }
}
