/*
 * Streams bytes to and from Base64 text with the standard alphabet and '=' padding. encode turns
 * each three bytes into four characters and breaks lines after every 72. decode reads four
 * alphabet characters per group, skipping anything else such as those line breaks. Both share one
 * lookup table built once, and main runs either direction between two files.
 */
package org.draretec.labrador.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class Base64 {
	private static final char Base64Encode[] =
		"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".toCharArray();
	/**
	 * Indexed by character code below 128; 127 marks characters outside the alphabet, and '=' maps
	 * to 64.
	 */
	private static final byte Base64Decode[] = new byte[128];

	static {
		for (int i = 0; i < Base64Decode.length; i++)
			Base64Decode[i] = (byte) 127;
		for (int i = 0; i < Base64Encode.length; i++)
			Base64Decode[Base64Encode[i]] = (byte) i;
	}

	private Base64() {
	}

	public static void encode(InputStream in, OutputStream out) throws IOException {
		int b1, b2, b3;
		int n = 0;
		int k = 0;
		while (n == 0) {
			b1 = in.read();
			b2 = in.read();
			b3 = in.read();
			if (b1 == -1) return;
			// n counts missing bytes in the final group and also ends the loop: the single byte 77
			// ("M") encodes as "TQ==".
			if (b2 == -1) { b2 = 0; n++; }
			if (b3 == -1) { b3 = 0; n++; }
			out.write(Base64Encode[b1 >>> 2]);
			out.write(Base64Encode[(b1 << 4) & 0x30 | (b2 >>> 4)]);
			if (n == 2) out.write('='); else
			out.write(Base64Encode[(b2 << 2) & 0x3c | (b3 >>> 6)]);
			if (n != 0) out.write('='); else
			out.write(Base64Encode[(b3 & 0x3f)]);
			k += 4;
			// A newline follows every 18 groups; output ending exactly on a full line also ends
			// with one.
			if (k >= 72) {
				out.write('\n');
				k = 0;
			}
		}
	}

	private static int readValidChar(InputStream in) throws IOException {
		int c;
		while ((c = in.read()) != -1)
			if (c < 128 && Base64Decode[c] != 127) return c;
		return -1;
	}

	/**
	 * Four characters give three bytes. '=' or the end of input in third place leaves one byte
	 * and in fourth place two; the loop stops after that group or when fewer than two characters
	 * remain.
	 */
	public static void decode(InputStream in, OutputStream out) throws IOException {
		int n = 3;
		while (n == 3) {
			int c1 = readValidChar(in);
			int c2 = readValidChar(in);
			int c3 = readValidChar(in);
			int c4 = readValidChar(in);
			if (c1 == -1 || c2 == -1) return;
			byte b1 = Base64Decode[c1];
			byte b2 = Base64Decode[c2];
			byte b3 = (c3 == -1) ? 0 : Base64Decode[c3];
			byte b4 = (c4 == -1) ? 0 : Base64Decode[c4];
			// For "TQ==", 'T' is 19 and 'Q' is 16, so (19<<2)|(16>>>4) gives 77. n becomes 1, so
			// only that byte is written and the loop stops.
			if (c3 == '=' || c3 == -1) n = 1; else if (c4 == '=' || c4 == -1) n = 2;
			out.write((byte) ((b1 << 2) | (b2 >>> 4)));
			if (n > 1) out.write((byte) ((b2 << 4) | (b3 >>> 2)));
			if (n > 2) out.write((byte) ((b3 << 6) | b4));
		}
	}

	public static void main(String[] args) {
		try {
			FileInputStream fis = new FileInputStream(new File(args[1]));
			BufferedInputStream bis = new BufferedInputStream(fis, 16384);
			FileOutputStream fos = new FileOutputStream(new File(args[2]));
			BufferedOutputStream bos = new BufferedOutputStream(fos, 16384);
			// Any other mode writes nothing, but the output file has already been created empty.
			if (args[0].equals("encode")) encode(bis, bos);
			else if (args[0].equals("decode")) decode(bis, bos);
			bos.flush();
			bos.close();
			bis.close();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
