/*
 * Static helpers for streams, gzip, Base64, Java serialization, MD5 hex, strings and time values.
 * Most are independent wrappers around a single call. md5Hex builds on utf8Bytes and the private
 * toHex. Byte-level helpers pass IOException on to the caller, while md5Hex wraps its checked
 * exceptions in RuntimeException.
 */
package com.e1c.g5rt.ans.core.utils;

import com.e1c.annotations.Nullable;
import com.google.common.io.BaseEncoding;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Base64;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;

public final class DataUtils
{

	public static void copy(InputStream input, OutputStream output) throws IOException
	{
		// Copies in 1024-byte chunks until read returns -1. Neither stream is flushed or closed
		// here, so the caller owns both.
		byte[] buffer = new byte[1024];
		int n = input.read(buffer);
		while (n != -1)
		{
			output.write(buffer, 0, n);
			n = input.read(buffer);
		}
	}

	public static byte[] utf8Bytes(String str) throws UnsupportedEncodingException
	{
		// Uses the charset-name overload, hence the declared UnsupportedEncodingException. Every
		// Java platform must support UTF-8, so it is not raised for this name.
		return str.getBytes(StandardCharsets.UTF_8.name());
	}

	public static byte[] gzip(byte[] source) throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		GZIPOutputStream gzipOutputStream = new GZIPOutputStream(baos);
		gzipOutputStream.write(source);
		// close must run before toByteArray. It writes the remaining compressed data and the gzip
		// trailer, and without them the output is truncated.
		gzipOutputStream.close();
		return baos.toByteArray();
	}

	public static InputStream resourceStream(String path)
	{
		// The path should start with '/': "/icons/a.png" becomes the classpath resource
		// "/resources/icons/a.png". The result is null when no such resource exists.
		return DataUtils.class.getResourceAsStream(String.format("/resources%s", path));
	}

	public static Boolean fileExists(String path)
	{
		return Files.exists(Paths.get(path));
	}

	public static String base64Encode(String s)
	{
		return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}

	public static String base64Decode(String s)
	{
		// Guava's standard Base64 alphabet matches what base64Encode writes, so
		// base64Decode(base64Encode(s)) returns s. Invalid input throws IllegalArgumentException.
		return new String(BaseEncoding.base64().decode(s), StandardCharsets.UTF_8);
	}

	public static boolean isBlank(@Nullable String s) {
		return s == null || s.isBlank();
	}

	public static <T> byte[] serialize(T obj) throws IOException
	{
		try (ByteArrayOutputStream b = new ByteArrayOutputStream())
		{
			try (ObjectOutputStream o = new ObjectOutputStream(b))
			{
				o.writeObject(obj);
			}
			// The array is taken only after the inner ObjectOutputStream has closed. Closing it
			// flushes its buffered data into b.
			return b.toByteArray();
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> T deserialize(byte[] bytes) throws IOException, ClassNotFoundException
	{
			ByteArrayInputStream b = new ByteArrayInputStream(bytes);
			ObjectInputStream o = new ObjectInputStream(b);
			// The cast is unchecked, so a wrong T shows up as ClassCastException at the caller's
			// assignment, not here.
			return (T) o.readObject();
	}

	public static String md5Hex(String str)
	{
		try
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(utf8Bytes(str));
			byte[] bytes = md.digest();
			return toHex(bytes);
		}
		catch (NoSuchAlgorithmException | UnsupportedEncodingException e)
		{
			throw new RuntimeException(e);
		}
	}

	@Nullable
	public static String firstNonEmpty(String... stringList)
	{
		return Stream.of(stringList)
				.filter(Objects::nonNull)
				.filter(s -> !Objects.equals(s, ""))
				.findFirst()
				.orElse(null);
	}

	// Milliseconds elapsed since 0001-01-01T00:00Z (UTC).
	public static long epochMillis()
	{
		// The start point is year 1 of the proleptic ISO calendar, not the Unix epoch. The result
		// is therefore far larger than System.currentTimeMillis().
		ZonedDateTime from = Instant.parse("0001-01-01T00:00:00.00Z").atZone(ZoneOffset.UTC);
		ZonedDateTime to = Instant.now().atZone(ZoneOffset.UTC);
		return Duration.between(from, to).toMillis();
	}

	public static String utcNowString()
	{
		ZonedDateTime now = Instant.now().atZone(ZoneOffset.UTC);
		// ZonedDateTime.toString gives ISO-8601 text that ends in "Z" for the UTC offset.
		return now.toString();
	}

	public static String randomUuid()
	{
		return UUID.randomUUID().toString();
	}

	private static String toHex(byte[] bytes)
	{
		StringBuilder builder = new StringBuilder();
		for (byte b : bytes)
			builder.append(Integer.toString((b & 0xFF) + 0x100, 16).substring(1));
		return builder.toString();
	}
}
