/*
 * Stateless helpers used across the game: padded and hex number formatting, lenient
 * string-to-number parsing that falls back to zero, splitting a command line into a name plus
 * key/value options, a hex dump with a Shift_JIS text column, and small drawing and range
 * utilities. Only dump builds on the others, calling toHex and dumpchar.
 */
package net.torrario.avg.k_folklore_trial;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Pair;

import java.util.HashMap;
import java.util.Map;

public class TF 
{
	//-------------------------------------------------------------------------
	//
	// toStr
	//
	public static String toStr(int v, int n) 
	{
		// Pads a non-negative v with leading spaces to n characters, so toStr(42, 5) gives "
		// 42"; negative numbers, and numbers already n or more characters long, come back
		// unchanged.
		String s = "" + v;
		if (v >= 0) {
			for (int len = s.length(); len < n; len++) {
				s = " " + s;
			}
		}
		return s;
	}
	//-------------------------------------------------------------------------
	//
	// toStr0
	//
	public static String toStr0(int v, int n)
	{
		// As toStr but zero-padded: toStr0(7, 3) gives "007".
		String s = "" + v;
		if (v >= 0) {
			for (int len = s.length(); len < n; len++) {
				s = "0" + s;
			}
		}
		return s;
	}
	//-------------------------------------------------------------------------
	//
	// toHex
	//
	public static String toHex(int value, int length) 
	{
		// Keeps only the low length hex digits, filled from the right in lowercase: toHex(0x12345,
		// 4) gives "2345", and toHex(-1, 2) gives "ff".
		byte[]	buf = new byte[length];
		for (int i = length-1; i >= 0; i--) {
			buf[i] = (byte)((value & 15) + '0');
			if (buf[i] > '9') {
				buf[i] += 'a' - '0' - 10;
			}
			value >>= 4;
		}
		return new String(buf);
	}
	//-------------------------------------------------------------------------
	//
	// strToInt
	//
	public static int strToInt(String s)
	{
		// Reads decimal or 0x-prefixed hex; hex is parsed as a long then narrowed, so "0xffffffff"
		// gives -1. Any failure, including a null argument or a bare "0x", returns 0.
		try {
			int result;
			if ((s.length() > 2) && "0x".equals(s.substring(0, 2))) {
				result = (int)Long.parseLong(s.substring(2, s.length()), 16);
			} else {
				result = Integer.parseInt(s);
			}
			return result;
		} catch (Exception e) {
		}
		return 0;
	}
	//-------------------------------------------------------------------------
	//
	// strToFloat
	//
	public static float strToFloat(String s)
	{
		// Like strToInt, but a hex value is read as a whole integer and widened, so "0x10" gives
		// 16.0.
		try {
			float result;
			if ((s.length() > 2) && "0x".equals(s.substring(0, 2))) {
				result = (int)Long.parseLong(s.substring(2, s.length()), 16);
			} else {
				result = Float.parseFloat(s);
			}
			return result;
		} catch (Exception e) {
		}
		return 0.0f;
	}
	//-------------------------------------------------------------------------
	//
	// skipSpace
	//
	public static int skipSpace(String s, int pos)
	{
		// Returns the index of the first character at or after pos that is not a space or tab, or
		// s.length() if none.
		for (int len = s.length(); pos < len; pos++) {
			char c = s.charAt(pos);
			if ((c != ' ') && (c != '\t')) {
				break;
			}
		}
		return pos;
	}
	//-------------------------------------------------------------------------
	//
	// skipWord
	//
	public static int skipWord(String s, int pos)
	{
		for (int len = s.length(); pos < len; pos++) {
			char c = s.charAt(pos);
			if ((c == ' ') || (c == '\t')) {
				break;
			}
		}
		return pos;
	}
	//-------------------------------------------------------------------------
	//
	// trimQuote
	//
	static String trimQuote(String str)
	{
		// Strips one matching pair of outer single or double quotes, only from strings of two or
		// more characters; "'ab"" stays unchanged.
		if (str != null) {
			int len = str.length() - 1;
			if (len > 0) {
				char b1 = str.charAt(0);
				char b2 = str.charAt(len);
				if ((b1 == b2) && ((b1 == '\'') || (b1 == '"'))) {
					str = str.substring(1, len);
				}
			}
		}
		return str;
	}
	//-------------------------------------------------------------------------
	//
	// parseCommand（カスタムコマンド用行解析）
	// 戻り値：pair<pos, pair<cmd,option>>
	//
	static Pair<Integer,Pair<String,Map<String,String>>> parseCommand(String line, int pos) 
	{
		// Reads the command name up to a blank or ']', then options as key, key=value or key =
		// value until ']'. For "fade time=500 name='a b' flag]" it yields "fade" with {time=500,
		// name=a b, flag=null} and a position one past the ']'. Flags map to null, a repeated key
		// keeps its last value, and a null line returns pos with an empty name and map.
		Map<String,String> options = new HashMap<String,String>();
		String option = "";
		String cmd = "";
		String lastkey = "";
		int pos1, pos2, state;
		final int stt_space = 0;	// 空白スキップ
		final int stt_key = 1;		// キー
		final int stt_foff = 2;		// フラグ ON/OFF
		final int stt_equal = 3;	// イコール
		final int stt_value = 4;	// 値
		final int stt_dbl = 5;		// "～" 閉じる迄
		final int stt_sgl = 6;		// '～' 閉じる迄
		if (line != null) {
			for (pos1 = pos; pos1 < line.length(); pos1++) {
				char c = line.charAt(pos1);
				if ((c != ' ') && (c != '\t')) {
					break;
				}
			}
			pos2 = pos1;
			for (pos1 = pos2; pos1 < line.length(); pos1++) {
				char c = line.charAt(pos1);
				if ((c == ' ') || (c == '\t') || (c == ']')) {
					break;
				}
			}
			if (pos1 > pos2) {
				cmd = line.substring(pos2, pos1);
			} else {
				cmd = "";
			}
			state = stt_space;
			parse:
			while (pos1 < line.length()) {
				// pos1 advances before the switch, so the current character sits at pos1-1 and
				// break parse leaves pos1 already past the ']'.
				char c = line.charAt(pos1++);
				switch (state) {
				case stt_space:
					if ((c == ' ') || (c == '\t')) {
						;
					} else if (c == ']') {
						break parse;
					} else {
						pos2 = pos1 - 1;
						state = stt_key;
					}
					break;
				case stt_key:
					// After a blank the key may still be followed by a spaced '=', so the choice
					// between flag and value waits in stt_foff.
					if ((c == ' ') || (c == '\t') || (c == '=') || (c == ']')) {
						lastkey = line.substring(pos2, pos1-1);
						if (c == '=') {
							state = stt_equal;
							pos2 = pos1;
						} else if (c == ']') {
							options.put(lastkey, null);
							lastkey = "";
							break parse;
						} else {
							state = stt_foff;
						}
					}
					break;
				case stt_foff:
					if (c == '=') {
						state = stt_equal;
						pos2 = pos1;
					} else if (c == ']') {
						options.put(lastkey, null);
						lastkey = "";
						break parse;
					} else if ((c == ' ') || (c == '\t')) {
						;
					} else {
						options.put(lastkey, null);
						lastkey = "";
						state = stt_key;
						pos2 = pos1 - 1;
					}
					break;
				case stt_equal:
					if ((c == ' ') || (c == '\t')) {
						break;
					}
					if (c == ']') {
						options.put(lastkey, null);
						lastkey = "";
						break parse;
					}
					state = stt_value;
					pos2 = pos1 - 1;
					// 先頭文字も値として処理
				case stt_value:
					if ((c == ' ') || (c == '\t') || (c == ']')) {
						// Backslashes and inner quotes stay in the stored text; only one matching
						// outer quote pair is removed.
						option = line.substring(pos2, pos1-1);
						if (option != null) {
							int len = option.length();
							if (len >= 2) {
								char b1 = option.charAt(0);
								char b2 = option.charAt(len - 1);
								if ((b1 == b2) && ((b1 == '\'') || (b1 == '"'))) {
									option = option.substring(1, len - 1);
								}
							}
						}
						options.put(lastkey, option);
						lastkey = "";
						if (c == ']') {
							break parse;
						}
						state = stt_space;
					} else if (c == '"') {
						state = stt_dbl;
					} else if (c == '\'') {
						state = stt_sgl;
					} else if (c == '\\') {
						// Consumes the escaped character so a blank, ']' or quote after a
						// backslash stays in the value.
						pos1++;
					}
					break;
				case stt_dbl:
					if (c == '"') {
						state = stt_value;
					} else if (c == '\\') {
						pos1++;
					}
					break;
				case stt_sgl:
					if (c == '\'') {
						state = stt_value;
					} else if (c == '\\') {
						pos1++;
					}
					break;
				}
			}
			// Input ended before ']'. A pending key is a flag with a null value, and a pending value
			// runs to the end of the line, stored raw without the quote stripping above.
			if (state == stt_key) {
				options.put(line.substring(pos2), null);
			} else if (lastkey.length() > 0) {
				options.put(lastkey, (state >= stt_value) ? line.substring(pos2) : null);
			}
		} else {
			pos1 = pos;
		}
		return new Pair<Integer,Pair<String,Map<String,String>>>(pos1, new Pair<String,Map<String,String>>(cmd, options));
	}
	//-------------------------------------------------------------------------
	//
	// DrawBitmap
	//
	public static void DrawBitmap(Canvas c, Bitmap img, int x, int y) {
		int img_w = img.getWidth();
		int img_h = img.getHeight();
		Rect rect_s = new Rect(0, 0, img_w, img_h);
		Rect rect_d = new Rect(x, y, x + img_w, y + img_h);
		c.drawBitmap(img, rect_s, rect_d, null);
	}
	//-------------------------------------------------------------------------
	//
	// dump
	//
	public static String dump(byte[] buf, int pos, int len) {
		// Formats 16 bytes per line: a 4-digit hex offset counted from 0 rather than from pos, the
		// bytes, then their text. With 20 bytes the second line holds 4 bytes and is padded by 12
		// three-space gaps so its text column lines up.
		int i;
		int c;
		String result = "";
		byte[] tmp = new byte[16];
		for (i = 0, c = 0; i < len; i++, pos++) {
			tmp[c] = buf[pos];
			if (c == 0) {
				result += toHex(i, 4) + " ";
			}
			result += toHex(buf[pos] & 255, 2) + " ";
			c = (c + 1) & 15;
			if (c == 0) {
				result += dumpchar(tmp, 16);
				result += "\n";
			}
		}
		if (c != 0) {
			for (i = c; i < 16; i++) {
				result += "   ";
			}
			result += dumpchar(tmp, c);
			result += "\n";
		}
		return result;
	}
	//-------------------------------------------------------------------------
	//
	// dumpchar
	//
	public static String dumpchar(byte[] buf, int len) {
		// Prints ASCII and bytes 0xA0 to 0xDF one by one, decodes any other high-bit byte together
		// with its successor as a Shift_JIS pair and skips both, and shows the rest as '.'.
		int i;
		boolean skip;
		String result;
		result = "";
		skip = false;
		for (i = 0; i < len; i++) {
			if (skip) {
				skip = false;
			} else if (((buf[i] >= 0x20) && (buf[i] < 0x7F)) || ((buf[i] >= (byte)0xA0) && (buf[i] <= (byte)0xDF))) {
				result += (char)buf[i];
			} else {
				// A lead byte at the end of the row has no partner, so a pair split across two
				// dump rows prints '.'.
				if ((buf[i] < 0) && (i < (len - 1))) {
					try {
						result += new String(buf, i, 2, "SJIS");
						skip = true;
						continue;
					} catch (Exception e) {
					}
				}
				result += ".";
			}
		}
		return result;
	}
	//-------------------------------------------------------------------------
	//
	// isHankaku
	//
	public static boolean isHankaku(char c) {
		// True for characters below 0x100 except the listed ones, or in 0xff61 to 0xff9f; && binds
		// tighter than ||, so the exclusions apply only to the first group.
		return (c != 0x00b4) && (c != 0x00a8) && (c != 0xff3c) && (c != 0x00b1) && (c != 0x00d7) &&
			   (c != 0x00f7) && (c != 0x00b0) && (c != 0xffe0) && (c != 0xffe1) && (c != 0x00a7) &&
			   (c != 0xffe2) && (c != 0x00b6) && (c < 0x100) || ((c >= 0xff61) && (c <= 0xff9f));
	}
	//-------------------------------------------------------------------------
	//
	// limit
	//
	public static int limit(int x, int n) {
		// Clamps to 0..n with n itself allowed: limit(12, 10) is 10, limit(-3, 10) is 0.
		if (x >= n) {
			return n;
		}
		if (x < 0) {
			return 0;
		}
		return x;
	}
	//-------------------------------------------------------------------------
	//
	// round
	//
	public static int round(int x, int n) {
		// Wraps by a single n: round(12, 10) is 2 and round(-3, 10) is 7, but round(25, 10) is
		// only 15.
		if (x >= n) {
			return x - n;
		}
		if (x < 0) {
			return x + n;
		}
		return x;
	}
}
