/*
 * Runs a label editor screen: label elements (text, QR code, barcode, horizontal and vertical
 * lines, rectangles, images) are kept as JSON objects in listData, drawn by labelView and mirrored
 * as text rows in list_View. Elements are added from the material buttons, edited through an input
 * dialog on long press, moved or resized through the control buttons, and deleted after
 * confirmation; each change ends in updateList, which rebuilds the rows and redraws the view.
 * Three export buttons turn listData into TSC commands, CPCL commands or the raw template and send
 * the result as a JSON string in a broadcast whose action ends with the package name. The intent
 * supplies the label size in millimetres and an optional template, and on destroy the list is
 * saved to preferences so it can be offered back when no template is passed.
 */
package com.quanovex.gprintnew;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quanovex.gprintnew.view.LabelView;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Positions and sizes in listData are in labelView's coordinate space, while box_width and
 * box_heigth are the physical label size in millimetres; the exports and the size dialog convert
 * between the two using the box that labelView reports.
 */
public class CustomizeActivity extends AppCompatActivity {
    /**
     * Holds every label element; it is handed to labelView during setup and afterwards only
     * mutated in place, never reassigned, and row i of list_View describes element i.
     */
    JSONArray listData = new JSONArray();
    /**
     * Display rows for list_View, cleared and refilled by updateList rather than replaced, because
     * the adapter is built on this same list object.
     */
    ArrayList<String> dataList;
    private LabelView labelView;
    /**
     * Last position chosen either on the list or in labelView; -1 when labelView reports no
     * selection.
     */
    private int selectPosition = -1;
    ArrayAdapter<String> adapter;
    /**
     * Physical label size in millimetres from the intent extras, defaulting to 40 x 20 when an
     * extra is absent.
     */
    private int box_width, box_heigth;
    private float materialProportion = 0;  //物料比例因子
    private ListView list_View ;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customize);
        // On Lollipop and later the layout extends under the status bar, which is made
        // transparent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(getResources().getColor(android.R.color.transparent));

        }
        list_View  = findViewById(R.id.list_View);
        labelView = findViewById(R.id.labelView);
        box_width = getIntent().getIntExtra("width",40);
        box_heigth = getIntent().getIntExtra("height",20);
        // Keeps default element sizes at the same share of the label as on a 40 mm label: width 40
        // gives 1, width 80 gives 0.5, so a new QR code there starts at 230 * 0.5 = 115 units.
        materialProportion = 40f / box_width;
        // listData is still empty at this call; it is filled later from a template or a restore,
        // and labelView also receives the launching intent.
        labelView.setListData(listData,getIntent());
        labelView.setEventDataCallback(new LabelView.EventDataCallback() {
            @Override
            public void dataUpdate(int position) {
                // Called by labelView with the selected element index; a negative position hides
                // both line-width rows, which are shown only while a rectangle is selected.
                if(position>=0){
                    if(listData.getJSONObject(position).getString("type").equals("rectangle")){
                        findViewById(R.id.lineWidth).setVisibility(View.VISIBLE);
                        findViewById(R.id.lineWidth2).setVisibility(View.VISIBLE);
                    }else{
                        findViewById(R.id.lineWidth).setVisibility(View.GONE);
                        findViewById(R.id.lineWidth2).setVisibility(View.GONE);
                    }
                }else{
                    findViewById(R.id.lineWidth).setVisibility(View.GONE);
                    findViewById(R.id.lineWidth2).setVisibility(View.GONE);
                }
                // ListView only has child views for visible rows, so child i stands for adapter
                // position getFirstVisiblePosition() + i; the matching row turns red and every
                // other visible row black.
                int cCount = list_View.getChildCount();
                for (int i = 0; i < cCount; i++) {
                    if(position == list_View.getFirstVisiblePosition() + i){
                        ((TextView) list_View.getChildAt(i)).setTextColor(Color.RED);
                    }else{
                        ((TextView) list_View.getChildAt(i)).setTextColor(Color.BLACK);
                    }
                }
                selectPosition = position;
            }
        });
        // Builds the initial rows with the same type-to-label mapping that updateList uses.
        dataList = new ArrayList<>();
        for (int i = 0; i < listData.size(); i++) {
            JSONObject jsonObject = listData.getJSONObject(i);
            String type = jsonObject.getString("type");
            String text = jsonObject.getString("text");
            switch (type){
                case "text":
                    dataList.add("文本:"+text);
                    break;
                case "qrcode":
                    dataList.add("二维码:"+text);
                    break;
                case "barcode":
                    dataList.add("条型码:"+text);
                    break;
                case "xline":
                    dataList.add("横线条");
                    break;
                case "yline":
                    dataList.add("竖线条");
                    break;
                case "rectangle":
                    dataList .add("矩型");
                    break;
                case "image":
                    dataList .add("图片");
                    break;
            }
        }
        // The adapter keeps a reference to dataList, so updateList refills that list and calls
        // notifyDataSetChanged instead of creating a new adapter.
        adapter = new ArrayAdapter<>(this,
                R.layout.label_name_item,
                dataList);
        list_View.setAdapter(adapter);
        list_View.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
               // Because rows follow listData order, the clicked position is also the element
               // index given to labelView together with the element's stored x and y.
               selectPosition = position;
                JSONObject jsonObject =  listData.getJSONObject(position);
                labelView.setSelectMoveIndex(position,jsonObject.getFloatValue("x"),jsonObject.getFloatValue("y"));
                if(jsonObject.getString("type").equals("rectangle")){
                    findViewById(R.id.lineWidth).setVisibility(View.VISIBLE);
                    findViewById(R.id.lineWidth2).setVisibility(View.VISIBLE);
                }else{
                    findViewById(R.id.lineWidth).setVisibility(View.GONE);
                    findViewById(R.id.lineWidth2).setVisibility(View.GONE);
                }
                // Resets all visible rows to black before marking the clicked one red, so only one
                // row stays highlighted.
                if (view instanceof TextView) {
                    int cCount = list_View.getChildCount();
                    for (int i = 0; i < cCount; i++) {
                        ((TextView) list_View.getChildAt(i)).setTextColor(Color.BLACK);
                    }
                    ((TextView) view).setTextColor(Color.RED);
                }

            }
        });
        list_View.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Opens the edit dialog with a prompt per type; image elements have no branch, so
                // a long press on them opens nothing, yet the event is still consumed by returning
                // true.
                JSONObject jsonObject = listData.getJSONObject(position);
                if(jsonObject.getString("type").equals("text")){
                    showInputDialog(jsonObject.getString("text"),position,"输入文本",jsonObject.getString("type"));
                }
                else if(jsonObject.getString("type").equals("qrcode")){
                    showInputDialog(jsonObject.getString("text"),position,"输入二维码内容",jsonObject.getString("type"));
                }
                else if(jsonObject.getString("type").equals("barcode")){
                    showInputDialog(jsonObject.getString("text"),position,"输入条型码内容,仅支持数字英文",jsonObject.getString("type"));
                }
                else if(jsonObject.getString("type").equals("rectangle")){
                    showInputDialog(jsonObject.getString("text"),position,"矩形宽高设置",jsonObject.getString("type"));
                }
                else if(jsonObject.getString("type").equals("xline")){
                    showInputDialog(jsonObject.getString("text"),position,"横线宽度设置",jsonObject.getString("type"));
                }
                else if(jsonObject.getString("type").equals("yline")){
                    showInputDialog(jsonObject.getString("text"),position,"竖线高度设置",jsonObject.getString("type"));
                }
                return true;
            }
        });
        Button exportTsc = findViewById(R.id.exportTsc);
        Button  exportCpcl = findViewById(R.id.exportCpcl);
        Button  exportJson = findViewById(R.id.exportJson);

        exportTsc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the rectangle labelView uses for the label, in view units, to map element
                // positions onto the physical label.
                JSONObject boxDta = labelView.getBoxData();
                int boxWidth = boxDta.getIntValue("width");
                int boxHeigth = boxDta.getIntValue("height");
                int boxX = boxDta.getIntValue("x");
                int boxY = boxDta.getIntValue("y");
                // Millimetres per view unit in each direction, later multiplied by 8 so one
                // millimetre becomes 8 dots. Example: a 40 mm label drawn 800 units wide gives
                // 0.05, and an element 400 units right of the box edge gives X = 400 * 0.05 * 8 +
                // 16 = 176.
                float proportion_width = (float) box_width /boxWidth ;
                float proportion_heigth = (float) box_heigth/boxHeigth;
                // sb collects the TSC command text while jsonArray collects the same elements as
                // JSON objects, led by a header object carrying the label size, the 3 mm gap, page
                // count and direction.
                StringBuffer sb = new StringBuffer();
                sb.append("SIZE "+box_width+" mm,"+box_heigth+" mm \n");
                sb.append("GAP 3 mm,0 mm \n");
                sb.append("CLS \n");
                JSONArray jsonArray = new JSONArray();
                JSONObject jsonObject_head = new JSONObject();
                jsonObject_head.put("width",box_width);
                jsonObject_head.put("height",box_heigth);
                jsonObject_head.put("gap",3);
                jsonObject_head.put("page",1);
                jsonObject_head.put("direction",0);
                jsonArray.add(jsonObject_head);
                for (int i = 0; i < listData.size(); i++) {
                    JSONObject jsonObject = listData.getJSONObject(i);
                    String type = jsonObject.getString("type");
                    int x = jsonObject.getIntValue("x");
                    int y = jsonObject.getIntValue("y");
                    // Positions are taken relative to the box's top-left corner before scaling, so
                    // an element left of or above the box yields a negative coordinate.
                    int X = (int) (((x - boxX) * proportion_width) * 8 + 16) ;
                    int Y ;
                    if(type.equals("text")){
                       // For text, the stored fontHeigt is subtracted from y before scaling, and
                       // the stored font size is divided by 8.86 and truncated: a font of 74 gives
                       // 8.
                       int font = jsonObject.getIntValue("fontHeigt");
                       Y =  (int) (((y - boxY - font) * proportion_heigth) * 8);
                       float textSize = jsonObject.getFloatValue("font")/8.86f;
                       sb.append("CustomText "+(int)textSize+","+X+","+Y+",\"自定义字体路径,空则默认字体\","+jsonObject.getString("text")+" \n");
                        JSONObject jsonObjectAdd = new JSONObject();
                        jsonObjectAdd.put("x",X);
                        jsonObjectAdd.put("y",Y);
                        jsonObjectAdd.put("customText",jsonObject.getString("text"));
                        jsonObjectAdd.put("fontSize",(int)textSize);
                        jsonObjectAdd.put("fontPath","自定义字体路径,空则默认字体");
                        jsonArray.add(jsonObjectAdd);
                        Y = 0;
                    }else{
                        Y = (int) (((y - boxY) * proportion_heigth) * 8) ;
                    }
                    if(type.equals("qrcode")){
                        // levelWidth becomes the QR cell width: a positive value is lowered by
                        // one, while zero or a negative value becomes 1, so 4 gives 3 and 0 gives
                        // 1.
                        int width = jsonObject.getIntValue("levelWidth");
                        if(width>0){
                            width -= 1;
                        }else{
                            width = 1;
                        }
                        // The QR command uses error level L, automatic mode and no rotation around
                        // the quoted text; the JSON entry repeats the content and cell width.
                        sb.append("QRCODE "+X+","+Y+",L,"+width+",A,0,\""+jsonObject.getString("text")+"\" \n");
                        JSONObject jsonObjectAdd = new JSONObject();
                        jsonObjectAdd.put("x",X);
                        jsonObjectAdd.put("y",Y);
                        jsonObjectAdd.put("qrcode",jsonObject.getString("text"));
                        jsonObjectAdd.put("width",width);
                        jsonArray.add(jsonObjectAdd);
                    }
                    else if(type.equals("barcode")){
                        // The barcode height is scaled with proportion_width, the horizontal
                        // ratio, before turning into dots.
                        int heigth = (int) (jsonObject.getIntValue("height")*proportion_width*8) ;
                        // Code 128 is followed by the height, then 0 for human-readable, 0 for
                        // rotation and 2 and 2 for narrow and wide bar widths, matching readable
                        // false and narrow 2 in the JSON entry.
                        sb.append("BARCODE "+X+","+Y+",\"128\","+heigth+",0,0,2,2,\""+jsonObject.getString("text")+"\" \n");
                        JSONObject jsonObjectAdd = new JSONObject();
                        jsonObjectAdd.put("x",X);
                        jsonObjectAdd.put("y",Y);
                        jsonObjectAdd.put("barcode",jsonObject.getString("text"));
                        jsonObjectAdd.put("type","CODE128");
                        jsonObjectAdd.put("width",2);
                        jsonObjectAdd.put("height",heigth);
                        jsonObjectAdd.put("narrow",2);
                        jsonObjectAdd.put("readable",false);
                        jsonArray.add(jsonObjectAdd);
                    }
                    else if(type.equals("xline")){
                        // Horizontal and vertical lines both become a filled BAR with width and
                        // height in dots; only their stored dimensions differ.
                        int w = jsonObject.getIntValue("width");
                        int h = jsonObject.getIntValue("height");
                        w = (int) (w*proportion_width*8);
                        h = (int) (h*proportion_heigth*8);
                        sb.append("BAR "+X+","+Y+","+w+","+h+" \n");
                        JSONObject jsonObjectAdd = new JSONObject();
                        JSONObject barObject = new JSONObject();
                        barObject.put("x",X);
                        barObject.put("y",Y);
                        barObject.put("width",w);
                        barObject.put("height",h);
                        jsonObjectAdd.put("addBar",barObject);
                        jsonArray.add(jsonObjectAdd);
                    }
                    else if(type.equals("yline")){
                        int w = jsonObject.getIntValue("width");
                        int h = jsonObject.getIntValue("height");
                        w = (int) (w*proportion_width*8);
                        h = (int) (h*proportion_heigth*8);
                        sb.append("BAR "+X+","+Y+","+w+","+h+" \n");
                        JSONObject jsonObjectAdd = new JSONObject();
                        JSONObject barObject = new JSONObject();
                        barObject.put("x",X);
                        barObject.put("y",Y);
                        barObject.put("width",w);
                        barObject.put("height",h);
                        jsonObjectAdd.put("addBar",barObject);
                        jsonArray.add(jsonObjectAdd);

                    }else if(type.equals("rectangle")){
                        int w = jsonObject.getIntValue("width");
                        int h = jsonObject.getIntValue("height");
                        int linewidth = jsonObject.getIntValue("linewidth");
                        // Width and height are turned into the opposite corner by adding X and Y,
                        // because BOX and the addBox entry take both corners; the height here is
                        // scaled with proportion_width like the width.
                        linewidth = (int) (linewidth*proportion_width*8);
                        w = (int) (w*proportion_width*8);
                        w +=X;
                        h = (int) (h*proportion_width*8);
                        h +=Y;
                        sb.append("BOX "+X+","+Y+","+w+","+h+","+linewidth+" \n");
                        JSONObject jsonObjectAdd = new JSONObject();
                        JSONObject boxObject = new JSONObject();
                        boxObject.put("x",X);
                        boxObject.put("y",Y);
                        boxObject.put("xend",w);
                        boxObject.put("yend",h);
                        boxObject.put("thickness",linewidth);
                        jsonObjectAdd.put("addBox",boxObject);
                        jsonArray.add(jsonObjectAdd);

                    }
                    else if(type.equals("image")){
                        //实际宽度
                        int w = jsonObject.getIntValue("width");
                        // Images export only position and scaled width; the stored height is not
                        // used.
                        w = (int) (w*proportion_width*8);
                        sb.append("BITMAP "+X+","+Y+","+w+",\"图片地址\"" + " \n");
                        JSONObject jsonObjectAdd = new JSONObject();
                        jsonObjectAdd.put("x",X);
                        jsonObjectAdd.put("y",Y);
                        jsonObjectAdd.put("image","填写图片路径");
                        jsonObjectAdd.put("width",w);
                        jsonArray.add(jsonObjectAdd);

                    }
                }
                // PRINT 1 prints one copy; the result is broadcast only when listData has at least
                // one element, otherwise a toast reports that nothing can be exported.
                sb.append("PRINT 1 \n");
                if(listData.size()>0){
                    JSONObject tscObject = new JSONObject();
                    tscObject.put("type","tsc");
                    tscObject.put("tsc",sb.toString());
                    tscObject.put("tscJson",jsonArray);
                    // Receivers listen on an action made from a fixed prefix plus this app's
                    // package name and read the JSON string from the data extra; the type field
                    // tells which payload key to read.
                    Intent intent = new Intent("LableEdit-" + getPackageName());
                    intent.putExtra("data",tscObject.toJSONString());
                    sendBroadcast(intent);
                    Toast.makeText(CustomizeActivity.this,"TSC 数据已导出,请查看回调数据",Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(CustomizeActivity.this,"没有可用的数据",Toast.LENGTH_SHORT).show();
                }

            }
        });
        exportCpcl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                JSONObject boxDta = labelView.getBoxData();
                int boxWidth = boxDta.getIntValue("width");
                int boxHeigth = boxDta.getIntValue("height");
                int boxX = boxDta.getIntValue("x");
                int boxY = boxDta.getIntValue("y");
                float proportion_width = (float) box_width /boxWidth ;
                float proportion_heigth = (float) box_heigth/boxHeigth;
                StringBuffer sb = new StringBuffer();
                // CPCL header fields are offset 0, a 200 by 200 resolution, the label height in
                // dots and one copy; the page width follows, also in dots.
                sb.append("! 0 200 200 "+box_heigth*8+" 1 \n");
                sb.append("PAGE-WIDTH "+box_width*8+" \n");
                for (int i = 0; i < listData.size(); i++) {
                    JSONObject jsonObject = listData.getJSONObject(i);
                    String type = jsonObject.getString("type");
                    int x = jsonObject.getIntValue("x");
                    int y = jsonObject.getIntValue("y");
                    // Same position mapping as the TSC export, but fields are separated by spaces
                    // and no parallel JSON list is produced.
                    int X = (int) (((x - boxX) * proportion_width) * 8 + 16) ;
                    int Y ;
                    if(type.equals("text")){
                        int font = jsonObject.getIntValue("fontHeigt");
                        Y =  (int) (((y - boxY - font) * proportion_heigth) * 8);
                        float textSize = jsonObject.getFloatValue("font")/8.86f;
                        sb.append("CustomText "+(int)textSize+" "+X+" "+Y+" \"自定义字体路径,空则默认字体\" "+jsonObject.getString("text")+" \n");
                        Y = 0;
                    }else{
                        Y = (int) (((y - boxY) * proportion_heigth) * 8) ;
                    }
                    if(type.equals("qrcode")){
                        int width = jsonObject.getIntValue("levelWidth");
                        if(width>0){
                            width -= 1;
                        }else{
                            width = 1;
                        }
                        // The QR code spans three lines: the BARCODE QR header with the cell width
                        // from levelWidth, the data line, and ENDQR closing the block.
                        sb.append("BARCODE QR "+X+" "+Y+" M 0 U "+width+" \n");
                        sb.append("MA,"+jsonObject.getString("text")+" \n");
                        sb.append("ENDQR \n");
                    }
                    else if(type.equals("barcode")){
                        int heigth = (int) (jsonObject.getIntValue("height")*proportion_width*8) ;
                        sb.append("BARCODE 128 2 2 "+heigth+" "+X+" "+Y+" "+jsonObject.getString("text")+" \n");
                    }
                    else if(type.equals("xline")){
                        int w = jsonObject.getIntValue("width");
                        w = (int) (w*proportion_width*8);
                        int h = jsonObject.getIntValue("height");
                        h = (int) (h*proportion_heigth*8);
                        // A horizontal line runs from X to X + w on row Y with the scaled height
                        // as thickness; the vertical case swaps these, running down by h with w as
                        // thickness.
                        sb.append("LINE "+X+" "+Y+" "+(X+w)+" "+Y+" "+h+" \n");

                    }
                    else if(type.equals("yline")){
                        int w = jsonObject.getIntValue("width");
                        w = (int) (w*proportion_width*8);
                        int h = jsonObject.getIntValue("height");
                        h = (int) (h*proportion_heigth*8);
                        sb.append("LINE "+X+" "+Y+" "+(X)+" "+(Y+h)+" "+w+" \n");
                    }else if(type.equals("rectangle")){
                        int w = jsonObject.getIntValue("width");
                        w = (int) (w*proportion_width*8);
                        int h = jsonObject.getIntValue("height");
                        h = (int) (h*proportion_width*8);
                        int linewidth = jsonObject.getIntValue("linewidth");
                        linewidth = (int) (linewidth*proportion_width*8);
                        // BOX takes both corners, so the scaled width and height are added to X
                        // and Y; the line width is scaled with proportion_width.
                        sb.append("BOX "+X+" "+Y+" "+(X+w)+" "+(Y+h)+" "+linewidth+" \n");
                    }
                    else if(type.equals("image")){
                        //实际宽度
                        int w = jsonObject.getIntValue("width");
                        w = (int) (w*proportion_width*8) ;
                        sb.append("EG "+w+" "+X+" "+Y+" \"图片地址\" \n");
                    }
                }
                sb.append("PRINT \n");
                if(listData.size()>0){
                    JSONObject tscObject = new JSONObject();
                    tscObject.put("type","cpcl");
                    tscObject.put("cpcl",sb.toString());
                    Intent intent = new Intent("LableEdit-" + getPackageName());
                    intent.putExtra("data",tscObject.toJSONString());
                    sendBroadcast(intent);
                    Toast.makeText(CustomizeActivity.this,"CPCL 数据已导出,请查看回调数据",Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(CustomizeActivity.this,"没有可用的数据",Toast.LENGTH_SHORT).show();
                }
            }
        });

        exportJson.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The template export sends listData itself, in view units, with no conversion to
                // millimetres or dots.
                if(listData.size()>0){
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("type","template");
                    jsonObject.put("template",listData);
                    Intent intent = new Intent("LableEdit-" + getPackageName());
                    intent.putExtra("data",jsonObject.toJSONString());
                    sendBroadcast(intent);
                    Toast.makeText(CustomizeActivity.this,"模板数据已导出,请查看回调数据",Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(CustomizeActivity.this,"没有可用的数据",Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Button handlers are attached before any template or saved data is loaded.
        controlButtons();
        String templateData = getIntent().getStringExtra("templateData");
        // A non-empty templateData array is appended to listData directly; an empty one instead
        // looks up the list saved by onDestroy under the name LableListData and, if that string is
        // not empty, asks whether to restore it.
        JSONArray jsonArray = JSONArray.parseArray(templateData);
        if(jsonArray.size() == 0){
            //拿到上次的数据进行恢复
            String data = SharedPreferencesUtil.getInstantiation(this).getString("","LableListData");
            if(!TextUtils.isEmpty(data)){
                dataRecoveryDialog(data);
            }
        }else{
            for (int i = 0; i < jsonArray.size(); i++) {
                listData.add(jsonArray.getJSONObject(i));
            }
            updateList();
        }

    }

    private void dataRecoveryDialog(String data){
        // No dialog is shown when the saved array is empty, for example after the editor was
        // closed with no elements.
        JSONArray jsonArray = JSONArray.parseArray(data);
        if(jsonArray.size() == 0){
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("数据恢复");
        builder.setMessage("上一次的编辑数据需要恢复吗？");
        builder.setPositiveButton("恢复", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Restoring appends the saved elements to listData rather than replacing it, then
                // refreshes the rows and the view.
                for (int i = 0; i < jsonArray.size(); i++) {
                    listData.add(jsonArray.getJSONObject(i));
                }
                updateList();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });     // 显示确认对话框
        builder.create().show();
    }




    /**
     * Rebuilds every row from listData in order so row position equals element index; this holds
     * only while every element has one of the seven listed types, since any other type adds no
     * row. Text, QR and barcode rows show a type label plus their text, the others only a type
     * label.
     */
    private void updateList() {
        dataList.clear();
        for (int i = 0; i < listData.size(); i++) {
            JSONObject jsonObject = listData.getJSONObject(i);
            String type = jsonObject.getString("type");
            String text = jsonObject.getString("text");
            switch (type) {
                case "text":
                    dataList.add("文本:" + text);
                    break;
                case "qrcode":
                    dataList.add("二维码:" + text);
                    break;
                case "barcode":
                    dataList.add("条型码:" + text);
                    break;
                case "xline":
                    dataList.add("横线条");
                    break;
                case "yline":
                    dataList.add("竖线条");
                    break;
                case "rectangle":
                    dataList.add("矩型");
                    break;
                case "image":
                    dataList .add("图片");
                    break;
            }
        }
        // Notifies the adapter of the refilled dataList, then asks labelView to redraw from the
        // shared listData.
        adapter.notifyDataSetChanged();
        labelView.updateView();
    }



    /**
     * Wires four button rows. Each handler captures the button's child index within its row,
     * counting non-button children too, so reordering the layout changes which action a button
     * triggers.
     */
    private void controlButtons(){
        LinearLayout controlButtons = findViewById(R.id.controlButtons);
        for (int i = 0; i < controlButtons.getChildCount(); i++) {
            View view = controlButtons.getChildAt(i);
            if(view instanceof Button){
                int index = i;
                Button button = (Button) view;
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The child index and mode 0 go to labelView, which decides what each
                        // index does; the second row passes mode 1 instead.
                        labelView.setUpdateData(index,CustomizeActivity.this,0);
                    }
                });
            }
        }
        LinearLayout controlButtons2 = findViewById(R.id.controlButtons2);
        for (int i = 0; i < controlButtons2.getChildCount(); i++) {
            View view = controlButtons2.getChildAt(i);
            if(view instanceof Button){
                int index = i;
                Button button = (Button) view;
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        labelView.setUpdateData(index,CustomizeActivity.this,1);
                    }
                });
            }
        }

        LinearLayout materialSelection = findViewById(R.id.materialSelection);
        // Child index 0 opens the text dialog with index -1, meaning add rather than edit; indexes
        // 1 to 3 add a QR code, barcode or image at fixed view coordinates with sizes scaled by
        // materialProportion.
        for (int i = 0; i < materialSelection.getChildCount(); i++) {
            View view = materialSelection.getChildAt(i);
            if(view instanceof Button){
                int index = i;
                Button button = (Button) view;
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A fresh object per click, so pressing the same button twice adds two
                        // separate elements.
                        JSONObject jsonObject = new JSONObject();
                        switch (index){
                            case 0:
                                showInputDialog("",-1,"输入文本","text");
                                break;
                            case 1:
                               jsonObject.put("type","qrcode");
                               jsonObject.put("x",200);
                               jsonObject.put("y",450);
                               jsonObject.put("text","这是二维码内容");
                               //实际宽高
                               jsonObject.put("width",230 * materialProportion);
                               jsonObject.put("height",230 * materialProportion);

                               //二维码等级设置
                               jsonObject.put("levelWidth",4);
                               listData.add(jsonObject);
                                updateList();
                                break;
                            case 2:
                                jsonObject.put("type","barcode");
                                jsonObject.put("x",200);
                                jsonObject.put("y",650);
                                jsonObject.put("text","123456789");
                                //实际宽度
                                jsonObject.put("width",515 * materialProportion);
                                //条形码高度
                                jsonObject.put("height",200 * materialProportion);

                                listData.add(jsonObject);
                                updateList();
                                break;
                            case 3:
                                jsonObject.put("type","image");
                                jsonObject.put("x",250);
                                jsonObject.put("y",300);
                                //实际宽度
                                jsonObject.put("width",299 * materialProportion);
                                //实际高度
                                jsonObject.put("height",299 * materialProportion);
                                listData.add(jsonObject);
                                updateList();
                                break;
                        }
                    }
                });
            }
        }

        LinearLayout materialSelection2 = findViewById(R.id.materialSelection2);
        // Second row: a horizontal line, vertical line and rectangle with default sizes scaled by
        // materialProportion, and child index 3 deletes the selected element.
        for (int i = 0; i < materialSelection2.getChildCount(); i++) {
            View view = materialSelection2.getChildAt(i);
            if(view instanceof Button){
                int index = i;
                Button button = (Button) view;
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        JSONObject jsonObject = new JSONObject();
                        switch (index){
                            case 0:
                                jsonObject.put("type","xline");
                                jsonObject.put("x",200);
                                jsonObject.put("y",250);
                                jsonObject.put("width",300* materialProportion);
                                //横线高度
                                jsonObject.put("height",10* materialProportion);
                                listData.add(jsonObject);
                                updateList();
                                break;
                            case 1:
                                jsonObject.put("type","yline");
                                jsonObject.put("x",250);
                                jsonObject.put("y",300);
                                //竖线宽度
                                jsonObject.put("width",10 * materialProportion);
                                jsonObject.put("height",300 * materialProportion);
                                listData.add(jsonObject);
                                updateList();
                                break;
                            case 2:
                                jsonObject.put("type","rectangle");
                                jsonObject.put("x",250);
                                jsonObject.put("y",300);
                                //框 宽高
                                jsonObject.put("width",300 * materialProportion);
                                jsonObject.put("height",300 * materialProportion);
                                //框 线条宽度
                                jsonObject.put("linewidth",10 * materialProportion);
                                listData.add(jsonObject);
                                updateList();
                                break;
                            case 3:
                               showDeleteConfirmationDialog();
                                break;
                        }
                    }
                });
            }
        }
    }

    /**
     * Deletion follows labelView's move index, not selectPosition; -1 there means no element is
     * selected and only a toast is shown.
     */
    private void showDeleteConfirmationDialog() {
        if(labelView.getMoveIndex() == -1){
            Toast.makeText(this, "请先选中物料,再执行删除", Toast.LENGTH_SHORT).show();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("确认删除");
        builder.setMessage("你确定要删除吗？");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The element is read before deleteItem so its type can still decide whether to
                // hide the rectangle-only line-width rows.
                JSONObject jsonObject = listData.getJSONObject(labelView.getMoveIndex());
                if(jsonObject.getString("type").equals("rectangle")){
                    findViewById(R.id.lineWidth).setVisibility(View.GONE);
                    findViewById(R.id.lineWidth2).setVisibility(View.GONE);
                }
                // Clears any red highlight from the visible rows before the list is rebuilt
                // without the deleted element.
                int cCount = list_View.getChildCount();
                for (int i = 0; i < cCount; i++) {
                        ((TextView) list_View.getChildAt(i)).setTextColor(Color.BLACK);
                }
                labelView.deleteItem();
                updateList();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });     // 显示确认对话框
        builder.create().show();
    }

    /**
     * Shared add and edit dialog: index -1 adds a new text element, any other index edits that
     * listData element according to type. value pre-fills the field, and for rectangles and lines
     * an extra line shows the label's size limit in millimetres.
     */
    private void showInputDialog(String value,int index,String title,String type) {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.printer_dialog_input, null);
        EditText editText =  dialogView.findViewById(R.id.editText);
        TextView contextView = dialogView.findViewById(R.id.context);

        if(type.equals("rectangle")){
            contextView.setText("当前标签最大宽高"+box_width+"mm x "+box_heigth+"mm, 设置宽高示例: 10x10");
            editText.setHint("例如：10x10");
        }
        else if(type.equals("xline")){
            contextView.setText("当前标签最大宽度:" + box_width + "mm, 设置宽示例: 10");
            editText.setHint("例如：10");
        }
        else if(type.equals("yline")){
            contextView.setText("当前标签最大高度:" + box_heigth + "mm, 设置宽高示例: 10");
            editText.setHint("例如：10");
        }

        editText.setText(value);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setView(dialogView);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Checks run in order: empty input, CJK characters in a barcode, then format,
                // where a rectangle needs digits x digits such as 10x10 and a line needs digits
                // only; each failure shows a toast and leaves listData untouched.
                String inputText = editText.getText().toString();
                if (TextUtils.isEmpty(inputText)) {
                    Toast.makeText(CustomizeActivity.this, "请输入内容不能为空", Toast.LENGTH_SHORT).show();
                } else {
                    if(type.equals("barcode")){
                        if(containsChinese(inputText)){
                            Toast.makeText(CustomizeActivity.this, "条型码内容不能包含中文", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    if((type.equals("rectangle") && !inputText.matches("\\d+x\\d+")) || ((type.equals("xline") || type.equals("yline")) && !inputText.matches("\\d+"))){
                        Toast.makeText(CustomizeActivity.this, "请输入整数", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // A new text element starts at view position (200, 300) with font 74 scaled by
                    // materialProportion; type is not consulted here because only the text button
                    // passes -1.
                    if(index == -1){
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("type","text");
                        jsonObject.put("text",inputText);
                        jsonObject.put("x",200);
                        jsonObject.put("y",300);
                        jsonObject.put("font",74 * materialProportion);
                        listData.add(jsonObject);
                    }else{
                        if(type.equals("rectangle")){
                            //毫米换算为标签视图中的宽高
                            if(inputText.indexOf("x")>0){
                                // Millimetres are converted to view units using the box size per
                                // millimetre: with an 800-unit box on a 40 mm label, 10x10 gives a
                                // width of 800 / 40 * 10 = 200.
                                String[] temp = inputText.split("x");
                                int W = Integer.parseInt(temp[0]);
                                int H = Integer.parseInt(temp[1]);
                                // Both sides must lie from 1 up to the label size; a zero side
                                // fails the check with no toast, since the messages cover only
                                // sizes that are too large, and the height message wins when both
                                // are.
                                if(H>0 && H<=box_heigth && W>0 && W<=box_width){
                                    JSONObject boxDta = labelView.getBoxData();
                                    int boxWidth = boxDta.getIntValue("width");
                                    int boxHeigth = boxDta.getIntValue("height");
                                    float width = (float) boxWidth /box_width *W ;
                                    float heigth = (float) boxHeigth/box_heigth*H;
                                    listData.getJSONObject(index).put("width", width);
                                    listData.getJSONObject(index).put("height", heigth);
                                }else{
                                    if(H>box_heigth) {
                                        Toast.makeText(CustomizeActivity.this, "矩形高度大于标签实际高度,请重新设置", Toast.LENGTH_SHORT).show();
                                    }
                                    else if(W>box_width){
                                        Toast.makeText(CustomizeActivity.this, "矩形宽度大于标签实际宽度", Toast.LENGTH_SHORT).show();
                                    }
                                }


                            }
                        }
                        else if(type.equals("xline")){
                            // Line length may be 0 up to the label width inclusive and is
                            // converted to view units the same way; the line's other dimension is
                            // kept.
                            int width = Integer.parseInt(inputText);
                            if(width <=box_width && width >=0){
                                JSONObject boxDta = labelView.getBoxData();
                                int boxWidth = boxDta.getIntValue("width");
                                float widthN = (float) boxWidth / box_width * width;
                                listData.getJSONObject(index).put("width", widthN);
                            }else{
                                Toast.makeText(CustomizeActivity.this, "横线宽度大于标签实际宽度,请重新设置", Toast.LENGTH_SHORT).show();
                            }

                        }
                        else if(type.equals("yline")){
                            int heigth = Integer.parseInt(inputText);
                            if(heigth <=box_heigth && heigth >=0){
                                JSONObject boxDta = labelView.getBoxData();
                                int boxHeigth = boxDta.getIntValue("height");
                                float heigthN = (float) boxHeigth / box_heigth * heigth;
                                listData.getJSONObject(index).put("height", heigthN);
                            }else{
                                Toast.makeText(CustomizeActivity.this, "竖线高度大于标签实际高度,请重新设置", Toast.LENGTH_SHORT).show();
                            }
                        }
                        else{
                            // Text, QR code and barcode edits replace only the text; position and
                            // size stay as they were.
                            listData.getJSONObject(index).put("text", inputText);
                        }
                    }
                    // Runs for every input that passes the format checks, including sizes rejected
                    // by the range checks, so the rows and view are refreshed either way.
                    updateList();
                }
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * True when the string holds at least one character in the CJK unified ideographs range U+4E00
     * to U+9FA5; Pattern.matches must match the whole string, hence the .* on both sides.
     */
    public static boolean containsChinese(String s) {
        return Pattern.matches(".*" + "[\u4E00-\u9FA5]" + ".*",s);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        //每次关闭后存储一下
        SharedPreferencesUtil.getInstantiation(this).putString(listData.toJSONString(),"LableListData");
        Intent intent = new Intent("LableEditEed-" + getPackageName());
        sendBroadcast(intent);
    }
}
