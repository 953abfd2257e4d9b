/*
 * Builds fixed-width text lines for a 32-byte receipt line, padding columns with spaces so they
 * line up. Widths are counted in GB18030 bytes by getBytesLength, so a Chinese character takes two
 * columns and an ASCII character one. printThreeData and printFourData use getStrList to cut the
 * first text into character chunks. They lay out only the first chunk beside the other values and
 * put the remaining chunks below it, one per line. Every print method returns text ending in a
 * newline.
 */
package com.printer.printertools.util;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class Menu58Utils {
	/**
	 * Total line width in GB18030 bytes, which printTwoData fills exactly when its texts fit.
	 */
	private static final int LINE_BYTE_SIZE = 32;
	private static final int LEFT_LENGTH = 18;
	private static final int RIGHT_LENGTH = 8;
	/**
	 * Works out to 32 - 18 - 8 = 6 bytes: the center slot of printThreeData, in which x1 is
	 * right-aligned.
	 */
	private static final int CENTER_LENGTH = LINE_BYTE_SIZE - LEFT_LENGTH
			- RIGHT_LENGTH;
	public static String TAG = "Menu58Utils";
	/**
	 * Slot widths for printFourData; 16 + 6 + 4 + 6 = 32, the full line.
	 */
	private static final int FIRST_PIECE = 16;
	private static final int SECOND_PIECE = 6;
	private static final int THIRD_PIECE = 4;
	private static final int FOURTH_PIECE = 6;

	/**
	 * 一行打印左右两列，中间用空格填满
	 * 
	 * @param left
	 * @param right
	 */
	public static String printTwoData(String left, String right) {
		StringBuilder sb = new StringBuilder();
		int leftTextLength = getBytesLength(left);
		int rightTextLength = getBytesLength(right);
		sb.append(left);

		// 计算两侧文字中间的空格
		int marginBetweenMiddleAndRight = LINE_BYTE_SIZE - leftTextLength
				- rightTextLength;

		// Example: "Total" and "12.50" are 5 bytes each, so 32 - 5 - 5 = 22 spaces go between
		// them. If the two texts together exceed 32 bytes, the count is zero or negative, no space
		// is added and the line runs wider.
		for (int i = 0; i < marginBetweenMiddleAndRight; i++) {
			sb.append(" ");
		}
		sb.append(right);
		String results = sb.toString();
		return results + "\n";
	}

	public static String printThreeData(String x ,String x1,String x2){
		StringBuilder sb = new StringBuilder();
		// Nine Chinese characters take 18 bytes, exactly LEFT_LENGTH. An empty x gives no chunks,
		// so fir stays empty and remaining stays empty.
		List<String> first = getStrList(x, 9);
		String fir = "";
		String remaining = "";
		for(int i=0;i<first.size();i++){
			if(i==0){
				fir = first.get(i);
			}else{
				remaining += first.get(i)+"\n";
			}
		}
		int fir1 = getBytesLength(fir);
		int sec1 = getBytesLength(x1);
		int thr1 = getBytesLength(x2);
		sb.append(fir);
		int notemp = LEFT_LENGTH - fir1 + 0;
		for (int i = 0; i < notemp; i++) {
			sb.append(" ");
		}

		// Padding goes before x1, so x1 ends flush with the right edge of its slot; x2 is
		// right-aligned in RIGHT_LENGTH the same way.
		notemp = CENTER_LENGTH - sec1 +0;
		for (int j = 0; j < notemp; j++) {
			sb.append(" ");
		}
		sb.append(x1);

		notemp = RIGHT_LENGTH  - thr1 - 0;
		for (int i = 0; i < notemp; i++) {
			sb.append(" ");
		}
		sb.append(x2);

		//打印不下的位置，要换行打印

		String results = sb.toString() + "\n" + remaining;
		return results;
	}
	public static String printFourData(String x ,String x1,String x2,String x3){
		StringBuilder sb = new StringBuilder();
		// Eight Chinese characters take 16 bytes, matching FIRST_PIECE.
		List<String> first = getStrList(x, 8);
		String fir = "";
		String remaining = "";
		for(int i=0;i<first.size();i++){
			if(i==0){
				fir = first.get(i);
			}else{
				remaining += first.get(i)+"\n";
			}
		}
		int fir1 = getBytesLength(fir);
		int sec1 = getBytesLength(x1);
		int thr1 = getBytesLength(x2);
		int fur = getBytesLength(x3);
		sb.append(fir);
		int notemp = FIRST_PIECE - fir1 +0;
		for (int i = 0; i < notemp; i++) {
			sb.append(" ");
		}

		notemp = SECOND_PIECE - sec1 +0;
		for (int j = 0; j < notemp; j++) {
			sb.append(" ");
		}
		sb.append(x1);

		notemp = THIRD_PIECE  - thr1 - 0;
		for (int i = 0; i < notemp; i++) {
			sb.append(" ");
		}
		sb.append(x2);

		notemp = FOURTH_PIECE  - fur - 0;
		for (int i = 0; i < notemp; i++) {
			sb.append(" ");
		}
		sb.append(x3);
		//打印不下的位置，要换行打印

		String results = sb.toString() + "\n" + remaining;
		return results;
		
	}

	/**
	 * 准确获取字符串的字节长度
	 * 
	 * @param msg
	 */
	private static int getBytesLength(String msg) {
		return msg.getBytes(Charset.forName("GB18030")).length;
	}

	/**
	 * 概述：分割字符串(按照每段 pieceLength 个字符分割)
	 * @param str 分割的字符串
	 * @param pieceLength 每一段包含字符的长度
	 */
	public static List<String> getStrList(String str, int pieceLength){
		// Rounds up. For example, 20 characters in pieces of 9 give 2 full pieces plus one of 2,
		// so size is 3. A pieceLength of zero throws ArithmeticException.
		int size = str.length() / pieceLength;
		if(str.length() % pieceLength != 0){
			size += 1;
		}
		return getStrList(str, pieceLength, size);
	}

	/**
	 * 按长度截取字符串
	 * @param str 分割的字符串
	 * @param pieceLength 每一段包含字符的长度
	 * @param size 分割的段数
	*/
	public static List<String> getStrList(String str, int pieceLength, int size){
		List<String> list = new ArrayList<String>();
		for(int index = 0 ; index < size ; index++){
			// Only the last piece can be shorter, because substring clamps its end to the string
			// length.
			String childStr = substring(str, index * pieceLength, (index + 1) * pieceLength);
			list.add(childStr);
		}
		return list;
	}
	/**
	 * 截取字符串
	 * @param str 目标字符串
	 * @param f 开始索引
	 * @param t 结束索引
     * @return 开始索引超出长度时返回 null
     */
	public static String substring(String str, int f, int t){
		// A start equal to the length yields an empty string. Starts from the one-argument
		// overload always lie below the length, so that path never gets null.
		if(f > str.length()) return null;
		if(t > str.length()){
			return str.substring(f, str.length());
		}else{
			return str.substring(f, t);
		}
	}
	
}
