/*
 * Checks the Base64 utility on streams and through its main method, which takes a mode, an input
 * path and an output path. The expected output matches MIME-style encoding with 72-character lines
 * and '=' padding. Decoding is checked to be lenient about line breaks, missing padding and stray
 * characters.
 */
package org.draretec.labrador.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Base64Test {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void commandLineEncodesAndDecodesFileBack() throws Exception {
		byte[] data = new byte[1000];
		// A fixed seed makes the random data the same on every run.
		new Random(7).nextBytes(data);
		File in = folder.newFile("in.bin");
		File encoded = new File(folder.getRoot(), "in.b64");
		File out = new File(folder.getRoot(), "out.bin");
		Files.write(in.toPath(), data);
		Base64.main(new String[] { "encode", in.getPath(), encoded.getPath() });
		Base64.main(new String[] { "decode", encoded.getPath(), out.getPath() });
		// The encoded file must equal the JDK MIME encoder's output with 72-character lines split
		// by "\n". trim removes any trailing newline.
		assertEquals(java.util.Base64.getMimeEncoder(72, "\n".getBytes()).encodeToString(data),
			new String(Files.readAllBytes(encoded.toPath())).trim());
		assertArrayEquals(data, Files.readAllBytes(out.toPath()));
	}

	private static String encode(String s) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// ISO-8859-1 maps each char from 0 to 255 to a single byte, so test strings stand for raw
		// bytes both ways.
		Base64.encode(new ByteArrayInputStream(s.getBytes("ISO-8859-1")), out);
		return out.toString("ISO-8859-1");
	}

	private static String decode(String s) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Base64.decode(new ByteArrayInputStream(s.getBytes("ISO-8859-1")), out);
		return out.toString("ISO-8859-1");
	}

	@Test
	public void padsLeftoverBytesAndBreaksLines() throws Exception {
		assertEquals("", encode(""));
		// Three bytes give four characters. Two leftover bytes give one '=' and one leftover byte
		// gives two.
		assertEquals("TWFu", encode("Man"));
		assertEquals("TWE=", encode("Ma"));
		assertEquals("TQ==", encode("M"));
		String line = "";
		// Eighteen groups of four make the 72-character line. Nineteen "Man" are 57 bytes, or 76
		// characters, so the last group starts a new line.
		for (int i = 0; i < 18; i++) line += "TWFu";
		String man = "";
		for (int i = 0; i < 19; i++) man += "Man";
		assertEquals(line + "\nTWFu", encode(man));
		assertEquals(man, decode(line + "\nTWFu"));
		// CR and LF inside the input are skipped.
		assertEquals("Ma", decode("TW\r\nE="));
		assertEquals("M", decode("TQ=="));
		// Missing '=' padding is accepted.
		assertEquals("Ma", decode("TWE"));
		assertEquals("M", decode("TQ"));
		// Characters outside the Base64 alphabet are skipped, so this decodes like "TWFu".
		assertEquals("Man", decode("TW\u00e9Fu\u00ff"));
	}
}
