package com.quanovex.gprintnew;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.quanovex.gprintnew.view.CPCLPrint;
import com.quanovex.gprintnew.view.Hex16String;
import com.taobao.weex.WXEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrinterDataTest {
    /** Hex of the 16 x 8 test image: its left half black. */
    private static final String HALF_BLACK_HEX = "FF00".repeat(8);
    private String png;

    @Before
    public void setUp() {
        WXEnvironment.sApplication = RuntimeEnvironment.getApplication();
        png = Base64.encodeToString(pngBytes(), Base64.NO_WRAP);
    }

    static byte[] pngBytes() {
        Bitmap bitmap = Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        canvas.drawRect(0, 0, 8, 8, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private File pngFile() throws Exception {
        File file = File.createTempFile("half", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(pngBytes());
        }
        return file;
    }

    static String text(Vector<Byte> data) {
        byte[] bytes = new byte[data.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = data.get(i);
        }
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    private static String in(String s, String charset) {
        return new String(s.getBytes(Charset.forName(charset)), StandardCharsets.ISO_8859_1);
    }

    private static String binaryHalfBlack() {
        return "\u00FF\u0000".repeat(8);
    }

    @Test
    public void writeCPCLWritesLinesInTheCharsetAndTurnsImagesAndCodesIntoCommands() throws Exception {
        assertEquals(in("TEXT 4 0 30 40 你好\r\n", "GB2312"), text(CPCLPrint.writeCPCL("TEXT 4 0 30 40 你好", "")));
        assertEquals(in("TEXT 你好\r\n", "UTF-8"), text(CPCLPrint.writeCPCL("TEXT 你好", "utf-8")));

        String file = "file://" + pngFile().getAbsolutePath();
        String out = text(CPCLPrint.writeCPCL("EG 16 10 20 data:image/png;base64," + png + "\r\nCG 16 0 5 " + file
                + "\nBARCODE QR 10 20 M 2 U 6\nMA,hello\nENDQR", null));
        assertEquals("EG 2 8 10 20 " + HALF_BLACK_HEX + "\r\nCG 2 8 0 5 " + binaryHalfBlack() + "\r\n"
                + "BARCODE QR 10 20 M 2 U 6\r\nMA,hello\r\nENDQR\r\n", out);

        String custom = text(CPCLPrint.writeCPCL("CustomText 8 30 40 \"font\" Hello world", null));
        assertTrue(custom, custom.matches("EG \\d+ \\d+ 30 40 [0-9A-F]+\r\n"));
        assertTrue(custom.contains("FF"));
    }

    @Test
    public void getZebraCPCLTurnsGraphicsAndCustomTextIntoHexLines() {
        assertEquals("CG 2 8 10 20 " + HALF_BLACK_HEX, CPCLPrint.getZebraCPCL("CG 16 10 20 " + png));
        assertTrue(CPCLPrint.getZebraCPCL("CustomText 8 30 40 font Hi").matches("EG \\d+ \\d+ 30 40 [0-9A-F]+"));
        assertTrue(CPCLPrint.getZebraCPCL("CustomText CG 8 30 40 font Hi").matches("CG \\d+ \\d+ 30 40 [0-9A-F]+"));
        assertEquals("TEXT 4 0 30 40 Hi", CPCLPrint.getZebraCPCL("TEXT 4 0 30 40 Hi"));
    }

    @Test
    public void hex16StringOfABitmapAndOfABase64Image() {
        String[] expected = {HALF_BLACK_HEX, "2", "8"};
        assertArrayEquals(expected, Hex16String.getHexString(ESCPrint.getbitmap(png), 16));
        assertArrayEquals(expected, Hex16String.getHexString(png, 16));
        assertNull(Hex16String.getHexString("图片地址", 16));
    }

    @Test
    public void escSetPrinterBuildsAReceiptThatFeedsAndCuts() {
        JSONObject opt = new JSONObject();
        opt.put("ESC", JSON.parseArray("[{\"text\":\"合计 12.50\"},{\"customText\":\"Hi\",\"fontSize\":8},"
                + "{\"qrcode\":\"QR-1\",\"width\":5},{\"barcode\":\"123\",\"height\":60},{\"image\":\"" + png + "\",\"width\":16}]"));
        String out = text((Vector<Byte>) ESCPrint.setPrinter(opt, RuntimeEnvironment.getApplication()).get(0));
        assertTrue(out.startsWith("\u001B@" + in("合计 12.50\n", "GB2312") + "\u001Dv0\u0000"));
        assertTrue(out.contains("\u001D(k\u0003\u00001C\u0005"));
        assertTrue(out.contains("\u001D(k\u0007\u00001P0QR-1\u001D(k\u0003\u00001Q0"));
        assertTrue(out.contains("\u001Dh<\u001Dw\u0002\u001DH\u0000\u001Dk\u0049\u0005{B123"));
        assertTrue(out.endsWith("\u001Dv0\u0000\u0002\u0000\u0008\u0000" + binaryHalfBlack() + "\u001Bd\u0003\u001DV\u0001"));
    }

    @Test
    public void tscSetPrinterBuildsTheEditorsLabel() {
        JSONObject opt = new JSONObject();
        opt.put("TSC", "[{\"width\":40,\"height\":30,\"gap\":3,\"page\":2,\"direction\":0},"
                + "{\"x\":16,\"y\":24,\"qrcode\":\"hi\",\"width\":3},"
                + "{\"x\":16,\"y\":90,\"barcode\":\"123\",\"type\":\"CODE128\",\"width\":2,\"height\":80,\"narrow\":2,\"readable\":false},"
                + "{\"addBar\":{\"x\":1,\"y\":2,\"width\":3,\"height\":4}},"
                + "{\"addBox\":{\"x\":5,\"y\":6,\"xend\":70,\"yend\":80,\"thickness\":2}},"
                + "{\"x\":8,\"y\":9,\"image\":\"" + png + "\",\"width\":16},"
                + "{\"x\":8,\"y\":9,\"customText\":\"Hi\",\"fontSize\":8,\"fontPath\":\"none\"}]");
        String out = text((Vector<Byte>) TSCPrint.setPrinter(opt).get(0));
        assertTrue(out, out.startsWith("SIZE 40 mm,30 mm\r\nGAP 3 mm,0 mm\r\nDIRECTION 0\r\nCLS\r\n"
                + "QRCODE 16,24,L,3,A,0,\"hi\"\r\nBARCODE 16,90,\"128\",80,0,0,2,2,\"123\"\r\n"
                + "BAR 1,2,3,4\r\nBOX 5,6,70,80,2\r\nBITMAP 8,9,2,8,0," + "\u0000\u00FF".repeat(8) + "\r\nBITMAP 8,9,"));
        assertTrue(out.endsWith("\r\nPRINT 2\r\n"));
    }

    @Test
    public void writeTSCWritesRawTextAndTurnsCustomTextAndImagesIntoBitmaps() {
        String out = text(TSCPrint.writeTSC("SIZE 40 mm,30 mm\r\nTEXT 10,10,\"TSS24.BF2\",0,1,1,\"你好\"\n"
                + "CustomText 8,16,24,\"font,path\",Hi there \nBITMAP 0,0,16,\"data:image/png;base64," + png + "\" \nPRINT 1", ""));
        assertTrue(out, out.startsWith(in("SIZE 40 mm,30 mm\r\nTEXT 10,10,\"TSS24.BF2\",0,1,1,\"你好\"\r\nBITMAP 16,24,", "GB2312")));
        assertTrue(out.endsWith("\r\nBITMAP 0,0,2,8,0," + "\u0000\u00FF".repeat(8) + "\r\nPRINT 1\r\n"));
        assertTrue(text(TSCPrint.writeTSC("TEXT \"你\"", "UTF-8")).equals(in("TEXT \"你\"\r\n", "UTF-8")));
    }

    @Test
    public void getbitmapReadsBase64AndFilesAndNothingElse() throws Exception {
        String path = pngFile().getAbsolutePath();
        for (String s : new String[]{png, "data:image/png;base64," + png, path, "file://" + path}) {
            Bitmap bitmap = ESCPrint.getbitmap(s);
            assertNotNull(s, bitmap);
            assertEquals(16, bitmap.getWidth());
        }
        assertNull(ESCPrint.getbitmap("图片地址"));
        assertNull(ESCPrint.getbitmap(""));
    }
}
