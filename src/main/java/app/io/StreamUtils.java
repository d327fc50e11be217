/*
 * Helpers for streams and text. copy moves bytes in 8192-byte chunks, and readBytes builds on it.
 * The readString overloads collect a Reader in 4096-char chunks, and an InputStream is decoded as
 * UTF-8 first. The typed close helpers all route to closeQuietly. None of the copy, read or write
 * methods close the streams they are given.
 */
package app.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class StreamUtils {
	/**
	 * Loops until read returns -1 and writes only the count read each time, because the last chunk
	 * usually fills just part of the buffer; out is not flushed.
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
	}

	/**
	 * Holds the whole stream in memory; an empty stream gives an empty array.
	 */
	public static byte[] readBytes(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(in, out);
		return out.toByteArray();
	}

	/** Reads the whole stream as UTF-8 text. */
	public static String readString(InputStream in) throws IOException {
		return readString(new InputStreamReader(in, StandardCharsets.UTF_8));
	}

	public static String readString(Reader reader) throws IOException {
		StringBuilder builder = new StringBuilder();
		char[] buffer = new char[4096];
		int count;
		while ((count = reader.read(buffer)) != -1) {
			builder.append(buffer, 0, count);
		}
		return builder.toString();
	}

	/** Reads the whole reader and encodes its text in the given charset. */
	public static byte[] readEncodedBytes(Reader reader, String charset) throws IOException {
		// Charset.forName throws an unchecked exception for an unknown or illegal charset name
		// rather than falling back, and decodeBytes below does the same.
		return readString(reader).getBytes(Charset.forName(charset));
	}

	public static String decodeBytes(byte[] bytes, String charset) {
		return new String(bytes, Charset.forName(charset));
	}

	public static InputStream toStream(String text) {
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Flushes so the text reaches the underlying sink, but leaves the writer open for the caller
	 * to close.
	 */
	public static void writeString(String text, Writer writer) throws IOException {
		writer.write(text);
		writer.flush();
	}

	/** Closes without throwing; null is ignored. */
	public static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException ignored) {
			}
		}
	}

	/**
	 * These typed wrappers only narrow the parameter type; each swallows an IOException the same
	 * way, while a runtime exception thrown by close still propagates.
	 */
	public static void closeInput(InputStream in) {
		closeQuietly(in);
	}

	public static void closeOutput(OutputStream out) {
		closeQuietly(out);
	}

	public static void closeReader(Reader reader) {
		closeQuietly(reader);
	}

	public static void closeWriter(Writer writer) {
		closeQuietly(writer);
	}
}
