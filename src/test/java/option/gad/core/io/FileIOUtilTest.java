/*
 * Tests of FileIOUtil that write input into a fresh temporary folder and compare the results with
 * bytes or strings built separately. They cover reading text whole or line by line, copying bytes,
 * and closing streams. They also cover early stopping, and the null, false or empty results
 * expected for missing files, unknown charsets and absent folders.
 */
package option.gad.core.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import option.gad.core.util.Closure;

class FileIOUtilTest {

	/**
	 * JUnit injects a new empty folder for each test and removes it afterwards, so nothing carries
	 * over between tests.
	 */
	@TempDir
	File dir;

	/** Collects each line and answers true until the line stopAt has been handed in. */
	private static Closure<String, Boolean> collect(final List<String> lines, final String stopAt) {
		// With stopAt null, line.equals(null) is false, so the handler answers true for every
		// line.
		return new Closure<String, Boolean>() {
			public Boolean execute(String line) {
				lines.add(line);
				return !line.equals(stopAt);
			}
		};
	}

	/**
	 * Each call rewrites the same text.txt, replacing what an earlier call in the test left there.
	 */
	private File file(String text, String charset) throws IOException {
		File file = new File(dir, "text.txt");
		Files.write(file.toPath(), text.getBytes(charset));
		return file;
	}

	private static byte[] someBytes() {
		byte[] bytes = new byte[200000];
		// The fixed seed gives the same 200000 bytes on every run.
		new Random(1).nextBytes(bytes);
		return bytes;
	}

	@Test
	void readsWholeTextInCharset() throws IOException {
		StringBuilder text = new StringBuilder();
		// Each appended line is 9 chars, so the loop stops at the first multiple of 9 above
		// 100000, which is 100008.
		while (text.length() <= 100000) {
			text.append("日本語のテキスト\n");
		}
		File file = file(text.toString(), "Shift_JIS");
		assertEquals(text.toString(), FileIOUtil.readText(file, "Shift_JIS"));
		assertEquals(text.toString(), FileIOUtil.readText(new FileInputStream(file), "Shift_JIS"));
	}

	@Test
	void readsLinesInOrder() throws IOException {
		List<String> expected = Arrays.asList("first", "second");
		List<String> lines = new ArrayList<String>();
		FileIOUtil.readText(file("first\nsecond\n", "UTF-8"), "UTF-8", collect(lines, null));
		// A bare name, not under dir; the count of 8 below only holds if it also yields first and
		// second.
		FileIOUtil.readText("lines.txt", "UTF-8", collect(lines, null));
		// CRLF endings and no final line break must still give the same two lines.
		FileIOUtil.readText(new ByteArrayInputStream("first\r\nsecond".getBytes("UTF-8")), "UTF-8", collect(lines, null));
		FileIOUtil.readText(new StringReader("first\nsecond"), collect(lines, null));
		// Four sources times two lines; every pair of entries must read first, second.
		assertEquals(8, lines.size());
		for (int i = 0; i < 8; i += 2) {
			assertEquals(expected, lines.subList(i, i + 2));
		}
	}

	@Test
	void writesTextInCharsetReplacingContent() throws IOException {
		File file = file("前からあった長い内容", "UTF-8");
		assertTrue(FileIOUtil.writeText(file, "新しい", "EUC-JP"));
		// Comparing whole arrays shows the older, longer content is gone, not just overwritten at
		// the start.
		assertArrayEquals("新しい".getBytes("EUC-JP"), Files.readAllBytes(file.toPath()));
	}

	@Test
	void copiesBytesExactly() throws IOException {
		byte[] bytes = someBytes();
		File file = new File(dir, "bytes.bin");
		assertTrue(FileIOUtil.write(file, new ByteArrayInputStream(bytes)));
		InputStream in = FileIOUtil.readOpen(file);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertTrue(FileIOUtil.write(out, in));
		in.close();
		assertArrayEquals(bytes, out.toByteArray());
		// Emptying the buffer lets the second copy be checked on its own.
		out.reset();
		assertTrue(FileIOUtil.read(file, out));
		assertArrayEquals(bytes, out.toByteArray());
	}

	@Test
	void bytesToFileAndBack() {
		byte[] bytes = someBytes();
		File file = new File(dir, "bytes.bin");
		FileIOUtil.bytesToFile(file, bytes);
		assertArrayEquals(bytes, FileIOUtil.fileToBytes(file));
	}

	@Test
	void closesEachKindAndNull() throws IOException {
		File file = file("x", "UTF-8");
		final InputStream in = new FileInputStream(file);
		final OutputStream out = new FileOutputStream(new File(dir, "out.bin"));
		final Reader reader = new FileReader(file);
		final Writer writer = new FileWriter(new File(dir, "out.txt"));
		assertTrue(FileIOUtil.close(in));
		assertTrue(FileIOUtil.close(out));
		assertTrue(FileIOUtil.close(reader));
		assertTrue(FileIOUtil.close(writer));
		assertThrows(IOException.class, () -> in.read());
		assertThrows(IOException.class, () -> out.write(1));
		assertThrows(IOException.class, () -> reader.read());
		assertThrows(IOException.class, () -> writer.write(1));
		// The casts pick each overload; a null argument is expected to count as success.
		assertTrue(FileIOUtil.close((InputStream) null));
		assertTrue(FileIOUtil.close((OutputStream) null));
		assertTrue(FileIOUtil.close((Reader) null));
		assertTrue(FileIOUtil.close((Writer) null));
	}

	@Test
	void handlerAnsweringFalseStopsReading() {
		List<String> lines = new ArrayList<String>();
		// The handler answers false on b, so b is still collected but c is never handed in.
		FileIOUtil.readText(new StringReader("a\nb\nc"), collect(lines, "b"));
		assertEquals(Arrays.asList("a", "b"), lines);
	}

	@Test
	void missingFile() {
		File missing = new File(dir, "missing.txt");
		List<String> lines = new ArrayList<String>();
		// A missing file gives null text, no handler calls, false for copying and an empty array
		// rather than null.
		assertNull(FileIOUtil.readText(missing, "UTF-8"));
		FileIOUtil.readText(missing, "UTF-8", collect(lines, null));
		FileIOUtil.readText("missing.txt", "UTF-8", collect(lines, null));
		assertTrue(lines.isEmpty());
		assertFalse(FileIOUtil.read(missing, new ByteArrayOutputStream()));
		assertEquals(0, FileIOUtil.fileToBytes(missing).length);
	}

	@Test
	void unknownCharset() throws IOException {
		File file = file("x", "UTF-8");
		// An unknown charset name is expected to give null or false, not an exception.
		assertNull(FileIOUtil.readText(file, "no-such-charset"));
		assertFalse(FileIOUtil.writeText(file, "x", "no-such-charset"));
	}

	@Test
	void writeToMissingFolderFails() {
		// The folders no/such do not exist under dir, and the write must answer false.
		assertFalse(FileIOUtil.write(new File(dir, "no/such/file.bin"), new ByteArrayInputStream(new byte[1])));
	}

}
