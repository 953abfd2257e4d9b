/*
 * A drag-and-drop editor canvas for label items. It shares a JSONArray with its caller by
 * reference and changes item fields (x, y, width, height, font, linewidth) in place. Positions and
 * sizes are view pixels measured from the view's corner, not from the label box; getBoxData
 * reports the box so callers can convert. moveIndex is the one selection, shared by touch
 * handling, the control buttons and deleteItem. Drawing is in list order, and hit testing runs in
 * reverse so the topmost item wins.
 */
package com.quanovex.gprintnew.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.util.Collections;

/**
 * 标签编辑画布: draws the label box at the label's ratio and each item of the shared list at its
 * x, y (view pixels) and size; a drag moves the touched item and selects it.
 */
public class LabelView extends View {
    /**
     * Gap in pixels between the view edge and the label box on each side.
     */
    private static final int MARGIN = 20;
    /**
     * Replaced by setListData with the caller's own array, so every edit here is visible to that
     * caller.
     */
    private JSONArray listData = new JSONArray();
    /**
     * Used only as a width-to-height ratio for the box.
     */
    private int labelWidth = 40, labelHeight = 20;
    /**
     * -1 means no selection; otherwise it indexes listData.
     */
    private int moveIndex = -1;
    /**
     * The distance from the touch point to the item's x, y, so a drag does not snap the item's
     * corner to the finger.
     */
    private float offsetX, offsetY;
    private EventDataCallback eventDataCallback;
    private final RectF box = new RectF();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public interface EventDataCallback {
        void dataUpdate(int position);
    }

    public LabelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListData(JSONArray listData, Intent intent) {
        this.listData = listData;
        // The label size comes from the "width" and "height" extras; missing extras give 40 × 20.
        labelWidth = intent.getIntExtra("width", 40);
        labelHeight = intent.getIntExtra("height", 20);
        invalidate();
    }

    public void setEventDataCallback(EventDataCallback eventDataCallback) {
        this.eventDataCallback = eventDataCallback;
    }

    /** The label box as drawn, in view pixels: {width, height, x, y}. */
    public JSONObject getBoxData() {
        // The box is recomputed first, so the result matches the current view size even before the
        // first draw.
        layoutBox();
        JSONObject data = new JSONObject();
        data.put("width", (int) box.width());
        data.put("height", (int) box.height());
        data.put("x", (int) box.left);
        data.put("y", (int) box.top);
        return data;
    }

    public void setSelectMoveIndex(int index, float x, float y) {
        moveIndex = index;
        // Only the index is used; x and y are not stored.
        invalidate();
    }

    public int getMoveIndex() {
        return moveIndex;
    }

    public void updateView() {
        invalidate();
    }

    public void deleteItem() {
        if (moveIndex >= 0 && moveIndex < listData.size()) {
            listData.remove(moveIndex);
        }
        // The selection is cleared even when the index was out of range, since the indexes after a
        // removed item shift down.
        moveIndex = -1;
        invalidate();
    }

    /**
     * 控制按钮: row 0 moves the selected item up, down, left, right; row 1 makes it larger, smaller,
     * and a rectangle's line thicker, thinner.
     */
    public void setUpdateData(int index, Context context, int row) {
        if (moveIndex < 0 || moveIndex >= listData.size()) {
            Toast.makeText(context, "请先选中物料", Toast.LENGTH_SHORT).show();
            return;
        }
        JSONObject item = listData.getJSONObject(moveIndex);
        String type = item.getString("type");
        if (row == 0) {
            // Index 0 moves up (y − 2), 1 down (y + 2), 2 left (x − 2) and 3 right (x + 2), in
            // pixels.
            String key = index < 2 ? "y" : "x";
            item.put(key, item.getFloatValue(key) + (index % 2 == 0 ? -2 : 2));
        } else if (index < 2) {
            // The steps compound and are not inverse: a width of 100 grows to 110 and then shrinks
            // to 99.
            float factor = index == 0 ? 1.1f : 0.9f;
            if (type.equals("text")) {
                item.put("font", item.getFloatValue("font") * factor);
            }
            // Text scales only its font size, an xline only its width and a yline only its height;
            // every other type scales both.
            if (!type.equals("text") && !type.equals("yline")) {
                item.put("width", item.getFloatValue("width") * factor);
            }
            if (!type.equals("text") && !type.equals("xline")) {
                item.put("height", item.getFloatValue("height") * factor);
            }
        } else if (type.equals("rectangle")) {
            // Index 2 thickens and 3 thins a rectangle's line, never below 1. For other types
            // these buttons do nothing.
            item.put("linewidth", Math.max(1, item.getFloatValue("linewidth") + (index == 2 ? 1 : -1)));
        }
        invalidate();
    }

    private void layoutBox() {
        // The box fills the width and takes its height from the ratio. In a 400 × 300 view a 40 ×
        // 20 label gives 360 × 180; in a 400 × 150 view, 180 is more than 110, so the box becomes
        // 220 × 110.
        float width = Math.max(1, getWidth() - 2 * MARGIN), height = width * labelHeight / labelWidth;
        // Before the view has a usable height, the width-based size is kept.
        if (getHeight() > 2 * MARGIN && height > getHeight() - 2 * MARGIN) {
            height = getHeight() - 2 * MARGIN;
            width = height * labelWidth / labelHeight;
        }
        box.set(MARGIN, MARGIN, MARGIN + width, MARGIN + height);
    }

    /** Where the item stands: a text's y is its baseline, every other item's y its top. */
    private RectF bounds(JSONObject item) {
        // paint.ascent is negative, so a text's box extends above its baseline y.
        float x = item.getFloatValue("x"), y = item.getFloatValue("y");
        if (item.getString("type").equals("text")) {
            paint.setTextSize(item.getFloatValue("font"));
            // String.valueOf turns a missing text into "null", so measuring never fails on it.
            return new RectF(x, y + paint.ascent(), x + paint.measureText(String.valueOf(item.getString("text"))), y);
        }
        return new RectF(x, y, x + item.getFloatValue("width"), y + item.getFloatValue("height"));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        layoutBox();
        canvas.drawColor(Color.LTGRAY);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawRect(box, paint);
        for (int i = 0; i < listData.size(); i++) {
            JSONObject item = listData.getJSONObject(i);
            String type = item.getString("type");
            RectF r = bounds(item);
            paint.setColor(i == moveIndex ? Color.RED : Color.BLACK);
            paint.setStyle(Paint.Style.FILL);
            if (type.equals("text")) {
                // The pixel height of the text is written back into the item while drawing, so it
                // is set only after the item has been drawn once.
                item.put("fontHeigt", (int) -paint.ascent());
                canvas.drawText(item.getString("text"), r.left, r.bottom, paint);
            } else if (type.equals("qrcode") || type.equals("barcode")) {
                drawCode(canvas, item.getString("text"), type.equals("qrcode") ? BarcodeFormat.QR_CODE : BarcodeFormat.CODE_128, r);
            } else if (type.equals("xline") || type.equals("yline")) {
                canvas.drawRect(r, paint);
            } else {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(type.equals("rectangle") ? item.getFloatValue("linewidth") : 2);
                canvas.drawRect(r, paint);
            }
        }
    }

    private void drawCode(Canvas canvas, String text, BarcodeFormat format, RectF r) {
        try {
            // Sizes of 0 ask for the smallest matrix; each cell is then stretched to fill the
            // item's box, so codes are drawn square only when the item's width and height match
            // the matrix ratio.
            BitMatrix matrix = new MultiFormatWriter().encode(text, format, 0, 0,
                    Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
            float cellWidth = r.width() / matrix.getWidth(), cellHeight = r.height() / matrix.getHeight();
            for (int y = 0; y < matrix.getHeight(); y++) {
                for (int x = 0; x < matrix.getWidth(); x++) {
                    if (matrix.get(x, y)) {
                        canvas.drawRect(r.left + x * cellWidth, r.top + y * cellHeight,
                                r.left + (x + 1) * cellWidth, r.top + (y + 1) * cellHeight, paint);
                    }
                }
            }
        } catch (Exception e) {
            // When encoding throws, for example on empty text, only an outline is drawn. onDraw
            // resets the style for every item, so STROKE set here affects nothing after this item.
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(r, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            moveIndex = -1;
            // The loop stops at the first hit while scanning from the end, so overlapping items
            // resolve to the one drawn last.
            for (int i = listData.size() - 1; i >= 0 && moveIndex < 0; i--) {
                JSONObject item = listData.getJSONObject(i);
                if (bounds(item).contains(event.getX(), event.getY())) {
                    moveIndex = i;
                    offsetX = event.getX() - item.getFloatValue("x");
                    offsetY = event.getY() - item.getFloatValue("y");
                }
            }
            if (eventDataCallback != null) {
                // Touching empty space reports -1, which clears the caller's selection too.
                eventDataCallback.dataUpdate(moveIndex);
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE && moveIndex >= 0) {
            JSONObject item = listData.getJSONObject(moveIndex);
            item.put("x", event.getX() - offsetX);
            item.put("y", event.getY() - offsetY);
        }
        invalidate();
        // Returning true on ACTION_DOWN is what makes Android deliver the ACTION_MOVE events of
        // the drag to this view.
        return true;
    }
}
