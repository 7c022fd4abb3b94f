package com.e1c.g5rt.ans.core.common.utils;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * URL encoding helpers for file names, query parameters and SVG data-URLs.
 */
public final class FileNameUtils
{
	private FileNameUtils()
	{
	}

	/**
	 * Keeps only the last path segment of an uploaded file name and drops characters that are not
	 * allowed in file names (control characters and \ / : * ? " < > |).
	 */
	public static String sanitize(String fileName)
	{
		// lastIndexOf gives -1 when a separator is missing, so max(-1, -1) + 1 = 0 keeps the whole
		// name. Example: "C:\docs\a?.txt" gives "a?.txt" here and "a.txt" after the next line. A
		// null fileName throws NullPointerException.
		String name = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
		// No '/' or '\' can be left after the cut above, so the pattern leaves them out. Trimming
		// runs last so spaces exposed by the removal go too. "dir/" gives "".
		return name.replaceAll("[\\p{Cntrl}:*?\"<>|]", "").trim();
	}

	/**
	 * URL-decodes (application/x-www-form-urlencoded) a UTF-8 string.
	 */
	public static String decode(String value)
	{
		// '+' becomes a space. A malformed "%" sequence makes URLDecoder throw
		// IllegalArgumentException.
		return URLDecoder.decode(value, StandardCharsets.UTF_8);
	}

	/**
	 * URL-encodes (application/x-www-form-urlencoded) a string as UTF-8.
	 */
	public static String encode(String value)
	{
		// Spaces become '+'. Use urlEncode when "%20" is needed.
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	/**
	 * Percent-decodes the payload of a data-URL: "%XX" sequences become UTF-8 bytes, every other
	 * character ('+' and a '%' not followed by two hex digits included) is kept as it is.
	 */
	public static String urlDecode(String value)
	{
		// Works on UTF-8 bytes rather than chars, so a multi-byte character split into several
		// "%XX" pairs is rebuilt. For example, "%C3%A9" gives "é".
		byte[] in = value.getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream out = new ByteArrayOutputStream(in.length);
		for (int i = 0; i < in.length; i++)
		{
			// Both hex digits must exist: for "%41" (3 bytes) at i = 0, 2 < 3 holds and the result
			// is "A". A trailing "%4" is copied as it is. Bytes of non-ASCII characters are
			// negative, so Character.digit rejects them.
			if (in[i] == '%' && i + 2 < in.length && Character.digit(in[i + 1], 16) >= 0
					&& Character.digit(in[i + 2], 16) >= 0)
			{
				// A value from 0 to 255. write keeps only the low 8 bits.
				out.write(Character.digit(in[i + 1], 16) * 16 + Character.digit(in[i + 2], 16));
				// Together with the loop's i++, this skips the two hex digits just consumed.
				i += 2;
			}
			else
			{
				// A negative byte is written back as the same 8 bits, so non-ASCII input passes
				// through unchanged.
				out.write(in[i]);
			}
		}
		// Byte sequences that are not valid UTF-8 decode to replacement characters rather than
		// throwing.
		return out.toString(StandardCharsets.UTF_8);
	}

	/**
	 * Percent-encodes text for a data-URL payload; spaces become %20, not '+'.
	 */
	public static String urlEncode(String value)
	{
		// URLEncoder already writes a literal '+' as "%2B", so every '+' left marks a space. For
		// example, "a b+c" gives "a%20b%2Bc".
		return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
	}
}
