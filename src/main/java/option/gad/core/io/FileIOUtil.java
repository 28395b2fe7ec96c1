package option.gad.core.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

import option.gad.core.util.Closure;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ファイル操作のユーティリティ
 */
public class FileIOUtil {

	private static final Log log = LogFactory.getLog(FileIOUtil.class);

	/**
	 * Every read asks for up to 80 * 1024 = 81920 chars or bytes at once.
	 */
	private static final int BUFFER_SIZE = 80 * 1024;

	protected FileIOUtil() {
	}

	/**
	 * ファイルを読み込む
	 * 
	 * @param source テキストファイル
	 * @param charset 文字セット
	 * @return テキスト
	 */
	public static String readText(File source, String charset) {
		// Stays null when the file does not exist. The stream opened here is closed by the stream
		// overload, because closing its reader closes it too.
		String result = null;
		try {
			result = readText(new FileInputStream(source), charset);
		} catch (FileNotFoundException e) {
			log.error("", e);
		}
		return result;
	}

	/**
	 * テキストファイルを読み込む
	 * 
	 * @param inputStream 読み込みストリーム
	 * @param charset 文字セット
	 * @return テキスト
	 */
	public static String readText(InputStream inputStream, String charset) {
		String result = null;
		Reader reader = null;
		try {
			// Closing this reader in the finally block also closes the caller's stream. The stream
			// must not be used after this call.
			reader = new BufferedReader(new InputStreamReader(inputStream,
					charset));
			int readSize;
			StringBuffer buff = new StringBuffer();
			do {
				char[] buffer = new char[BUFFER_SIZE];
				// A read can return fewer than BUFFER_SIZE chars. Only readSize of them are
				// appended, and -1 marks the end of input.
				readSize = reader.read(buffer, 0, BUFFER_SIZE);
				if (readSize != -1) {
					buff.append(buffer, 0, readSize);
				} else {
					break;
				}
			} while (true);
			// An empty input gives an empty string. Any failure (a bad charset, an I/O error) is
			// logged and the method returns null.
			result = buff.toString();
		} catch (Exception e) {
			log.error("", e);
		} finally {
			close(reader);
			close(inputStream);
		}
		return result;
	}

	/**
	 * テキストファイルを読み込む
	 * 
	 * @param source テキストファイル
	 * @param charset 文字セット
	 * @param callbackHandler 読み込みハンドラ
	 */
	public static void readText(File source, String charset,
			Closure<String, Boolean> callbackHandler) {
		// A missing file is only logged at info level, and the handler is never called.
		try {
			InputStream inputStream = new FileInputStream(source);
			readText(inputStream, charset, callbackHandler);
		} catch (FileNotFoundException e) {
			log.info("", e);
		}
	}

	/**
	 * リソースからテキストファイルを読み込む
	 * 
	 * @param resourcePath リソースパス
	 * @param charset 文字セット
	 * @param callbackHandler 読み込みハンドラ
	 */
	public static void readText(String resourcePath, String charset,
			Closure<String, Boolean> callbackHandler) {
		// A path without a leading "/" is resolved against this class's package.
		InputStream inputStream = FileIOUtil.class
				.getResourceAsStream(resourcePath);
		readText(inputStream, charset, callbackHandler);
	}

	/**
	 * テキストファイルを読み込む
	 * 
	 * @param sourceStream 読み込みストリーム
	 * @param charset 文字セット
	 * @param callbackHandler 読み込みハンドラ
	 */
	public static void readText(InputStream sourceStream, String charset,
			Closure<String, Boolean> callbackHandler) {
		try {
			Reader reader = new InputStreamReader(sourceStream, charset);
			readText(reader, callbackHandler);
		} catch (Exception e) {
			// A missing resource (a null stream) or an unknown charset is only logged, and the
			// handler is never called.
			log.info("", e);
			close(sourceStream);
		}
	}

	/**
	 * テキストファイルを読み込む
	 * 
	 * @param reader 読み込みリーダー
	 * @param callbackHandler 読み込みハンドラ
	 */
	public static void readText(Reader reader,
			Closure<String, Boolean> callbackHandler) {
		BufferedReader bufferedReader = null;
		try {
			bufferedReader = new BufferedReader(reader);
			String line;
			boolean continueFlag = true;
			// Reading stops at end of input or as soon as the handler returns false. Any exception
			// thrown by the handler ends the loop and is logged.
			while (continueFlag && (line = bufferedReader.readLine()) != null) {
				continueFlag = callbackHandler.execute(line);
			}
		} catch (Exception e) {
			log.info("", e);
		} finally {
			// This also closes the wrapped reader and the stream under it.
			close(bufferedReader);
		}
	}

	/**
	 * 書き込みを行う
	 * 
	 * @param destFile 書き込み先のファイル
	 * @param source 書き込む文字列
	 * @param charset 文字セット
	 * @return 成功したらtrue
	 */
	public static boolean writeText(File destFile, String source, String charset) {
		boolean result = false;
		Writer writer = null;
		OutputStream outputStream = null;
		try {
			// An existing file is truncated and overwritten.
			outputStream = new FileOutputStream(destFile);
			writer = new BufferedWriter(new OutputStreamWriter(outputStream,
					charset));
			writer.write(source);
			writer.flush();
			// True is returned once flush succeeds. A failure while closing afterwards is only
			// logged and does not change the result.
			return true;
		} catch (Exception e) {
			log.error("", e);
		} finally {
			close(writer);
			close(outputStream);
		}
		return result;
	}

	/**
	 * ファイルを開く
	 * 
	 * @param source ファイル
	 * @return マーク可能な入力ストリーム
	 * @throws FileNotFoundException
	 */
	public static InputStream readOpen(File source) throws FileNotFoundException {
		// The caller owns the returned stream and must close it.
		return new BufferedInputStream(new FileInputStream(source));
	}

	/**
	 * 読み込み
	 * 
	 * @param srcFile 読み込み元のファイル
	 * @param out バイナリの出力ストリーム
	 * @return 成功したらtrue
	 */
	public static boolean read(File srcFile, OutputStream out) {
		boolean result = false;
		InputStream in = null;
		try {
			in = new BufferedInputStream(new FileInputStream(srcFile));
			return write(out, in);
		} catch (Exception e) {
			log.error("", e);
		} finally {
			close(in);
		}
		return result;
	}

	/**
	 * 書き込み
	 * 
	 * @param destFile 書き込み先のファイル
	 * @param in バイナリの読み込みストリーム
	 * @return 成功したらtrue
	 */
	public static boolean write(File destFile, InputStream in) {
		boolean result = false;
		OutputStream out = null;
		try {
			// Only the file stream is closed here. The caller's in stays open.
			out = new BufferedOutputStream(new FileOutputStream(destFile));
			return write(out, in);
		} catch (Exception e) {
			log.error("", e);
		} finally {
			close(out);
		}
		return result;
	}

	/**
	 * 書き込みを行う
	 * 
	 * @param out 書き込み先のストリーム
	 * @param in 読み込みストリーム
	 * @return 成功したらtrue
	 */
	public static boolean write(OutputStream out, InputStream in) {
		// Neither stream is closed here. The caller keeps ownership of both.
		boolean result = false;
		try {
			int readSize = 0;
			do {
				byte[] buffer = new byte[BUFFER_SIZE];
				// readSize may be smaller than the buffer. Only that many bytes are written, and
				// -1 ends the copy.
				readSize = in.read(buffer, 0, BUFFER_SIZE);
				if (readSize != -1) {
					out.write(buffer, 0, readSize);
				} else {
					break;
				}
			} while (true);
			out.flush();
			return true;
		} catch (Exception e) {
			log.error("", e);
		}
		return result;
	}

	/**
	 * バイトバッファに読み込み
	 * 
	 * @param source ファイル
	 * @return バイトバッファ
	 */
	public static byte[] fileToBytes(File source) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The result of read is ignored. On failure the array holds whatever was copied before the
		// error, which may be nothing.
		read(source, out);
		return out.toByteArray();
	}

	/**
	 * バイトバッファをファイルに書き込みする
	 * 
	 * @param destFile 書き込み先のファイル
	 * @param source バイトバッファ
	 */
	public static void bytesToFile(File destFile, byte[] source) {
		ByteArrayInputStream in = new ByteArrayInputStream(source);
		// A failed write is only logged, and the caller is not told.
		write(destFile, in);
	}

	/**
	 * ストリームをクローズする
	 * 
	 * @param inputStream
	 * @return 成功したらtrue
	 */
	public static boolean close(InputStream inputStream) {
		// A null stream counts as a successful close.
		boolean result = true;
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (IOException e) {
				result = false;
				log.error("", e);
			}
		}
		return result;
	}

	/**
	 * ストリームをクローズする
	 * 
	 * @param outputStream
	 * @return 成功したらtrue
	 */
	public static boolean close(OutputStream outputStream) {
		boolean result = true;
		if (outputStream != null) {
			try {
				outputStream.close();
			} catch (IOException e) {
				result = false;
				log.error("", e);
			}
		}
		return result;
	}

	/**
	 * ストリームをクローズする
	 * 
	 * @param reader
	 * @return 成功したらtrue
	 */
	public static boolean close(Reader reader) {
		boolean result = true;
		if (reader != null) {
			try {
				reader.close();
			} catch (IOException e) {
				result = false;
				log.error("", e);
			}
		}
		return result;
	}

	/**
	 * ストリームをクローズする
	 * 
	 * @param writer
	 * @return 成功したらtrue
	 */
	public static boolean close(Writer writer) {
		boolean result = true;
		if (writer != null) {
			try {
				writer.close();
			} catch (IOException e) {
				result = false;
				log.error("", e);
			}
		}
		return result;
	}
}
