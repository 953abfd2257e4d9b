/*
 * Checks the receipt-line helpers for 58 mm and 80 mm paper. Each row is padded with spaces so its
 * columns end at fixed byte positions, 32 for 58 mm and 48 for 80 mm, and then ends in a newline.
 */
package com.printer.printertools.util;

import static org.junit.Assert.assertEquals;

import java.nio.charset.Charset;

import org.junit.Test;

public class MenuUtilsTest {
    private static String spaces(int n) {
        return " ".repeat(n);
    }

    @Test
    public void twoColumnsFillTheLineOf58And80mmPaper() {
        assertEquals("Total" + spaces(22) + "12.50\n", Menu58Utils.printTwoData("Total", "12.50"));
        assertEquals("Total" + spaces(38) + "12.50\n", Menu80Utils.printTwoData("Total", "12.50"));
    }

    /**
     * On 58 mm the quantity ends at byte 24 and the price at 32. On 80 mm they end at 38 and 48,
     * for example 5 + 32 + 1 = 38.
     */
    @Test
    public void threeColumnsEndAtTheirPieces() {
        assertEquals("Apple" + spaces(18) + "2" + spaces(4) + "9.00\n", Menu58Utils.printThreeData("Apple", "2", "9.00"));
        assertEquals("Apple" + spaces(32) + "2" + spaces(6) + "9.00\n", Menu80Utils.printThreeData("Apple", "2", "9.00"));
    }

    @Test
    public void fourColumnsEndAtTheirPieces() {
        assertEquals("Tea" + spaces(18) + "2" + spaces(3) + "1" + spaces(5) + "2\n",
                Menu58Utils.printFourData("Tea", "2", "1", "2"));
        assertEquals("Tea" + spaces(28) + "2" + spaces(6) + "1" + spaces(8) + "2\n",
                Menu80Utils.printFourData("Tea", "2", "1", "2"));
    }

    /**
     * A first column too long for its width is cut into chunks. With three columns on 58 mm each
     * chunk is 9 characters, with four on 80 mm it is 12. The rest goes on following lines that
     * carry no other column.
     */
    @Test
    public void aLongFirstColumnWrapsOntoTheNextLines() {
        assertEquals("ABCDEFGHI" + spaces(14) + "1" + spaces(7) + "5\nJKLMNOPQR\nST\n",
                Menu58Utils.printThreeData("ABCDEFGHIJKLMNOPQRST", "1", "5"));
        assertEquals("ABCDEFGHIJKL" + spaces(19) + "1" + spaces(6) + "1" + spaces(8) + "1\nMNOPQRST\n",
                Menu80Utils.printFourData("ABCDEFGHIJKLMNOPQRST", "1", "1", "1"));
    }

    /**
     * Widths count GB18030 bytes, so 苹果 takes 4 and the line is 4 + 27 + 1 = 32. The 80 mm line is
     * 49 bytes: 48 plus the newline.
     */
    @Test
    public void chineseCountsTwoBytesACharacter() {
        assertEquals("苹果" + spaces(27) + "1\n", Menu58Utils.printTwoData("苹果", "1"));
        String line = Menu80Utils.printThreeData("苹果汁", "2", "3");
        assertEquals("苹果汁" + spaces(31) + "2" + spaces(9) + "3\n", line);
        assertEquals(49, line.getBytes(Charset.forName("GB18030")).length);
    }
}
