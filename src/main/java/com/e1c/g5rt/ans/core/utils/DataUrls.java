/*
 * Converts between data-URL strings and a content type plus raw bytes, for three image types.
 * parse splits the URL at its first comma, reads the type from the header and decodes the body,
 * and toDataUrl does the reverse. An SVG body goes through FileNameUtils URL decoding or encoding
 * as UTF-8 text, and every other type uses Base64. Both directions reject types outside
 * SUPPORTED_TYPES through checkContentType. Malformed URLs are logged before the exception is
 * thrown.
 */
package com.e1c.g5rt.ans.core.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.e1c.g5rt.ans.core.common.utils.FileNameUtils;

/**
 * Parses and builds data-URLs for the supported image types.
 */
public class DataUrls
{
	private static final Logger logger = LoggerFactory.getLogger(DataUrls.class);

	// The list of image mime-types accepted in data-URLs. Only matches by equality are supported.
	private static final Set<String> SUPPORTED_TYPES = Set.of(
			"image/svg+xml",
			"image/png",
			"image/jpeg"
	);

	public static class DataUrlPayload
	{
		private final String contentType;
		private final byte[] bytes;

		public DataUrlPayload(String contentType, byte[] bytes)
		{
			this.contentType = contentType;
			this.bytes = bytes;
		}

		public String getContentType()
		{
			return contentType;
		}

		public byte[] getBytes()
		{
			return bytes;
		}
	}

	public static class InvalidDataUrlException extends RuntimeException
	{
		public InvalidDataUrlException(final String url)
		{
			super(String.format("Invalid data-URL: %s", url));
		}
	}

	public static class UnsupportedContentTypeException extends RuntimeException
	{
		/**
		 * Built once when the class loads. The supported types are joined in Set.of iteration
		 * order, which is unspecified.
		 */
		private static final String MESSAGE_FORMAT = "Unsupported data-URL content type: %s. "
				+ "Supported types are: " + String.join(", ", SUPPORTED_TYPES);

		public UnsupportedContentTypeException(String contentType)
		{
			super(String.format(MESSAGE_FORMAT, contentType));
		}
	}

	public static DataUrlPayload parse(String url)
	{
		// It should start as "data:$contentType[;base64],$data".
		final String[] parts = url.split(",", 2);
		// The split limit of 2 keeps any later commas inside the data part. A URL with no comma
		// gives one part and is rejected.
		if (parts.length != 2)
		{
			throw invalidUrl(url);
		}

		// Check the contentType.
		final String prefix = parts[0];
		final String contentType;
		try
		{
			// For "data:image/png;base64" the text after the colon is "image/png;base64", and the
			// part before ';' is "image/png". A prefix with nothing after the colon, such as
			// "data:", makes index 1 throw; that is caught and reported as an invalid URL.
			contentType = prefix.split(":")[1].split(";")[0];
		}
		catch (Exception e)
		{
			throw invalidUrl(url);
		}
		checkContentType(contentType);

		final String data = parts[1];
		// The ";base64" marker is never read: the type alone picks the decoder. Invalid Base64
		// makes the JDK decoder throw IllegalArgumentException.
		final byte[] bytes = contentType.equals("image/svg+xml")
							 ? FileNameUtils.urlDecode(data).getBytes(StandardCharsets.UTF_8)
							 : Base64.getDecoder().decode(data);
		return new DataUrlPayload(contentType, bytes);
	}

	public static String toDataUrl(DataUrlPayload payload)
	{
		// We accept only supported types, but there is no harm in asserting it once again.
		final String contentType = payload.getContentType();
		checkContentType(contentType);

		final byte[] bytes = payload.getBytes();
		final String data;
		final String dataHeader;
		if (contentType.equals("image/svg+xml"))
		{
			// The bytes are read as UTF-8, so SVG content must be valid UTF-8 text to round-trip
			// unchanged.
			data = FileNameUtils.urlEncode(new String(bytes, StandardCharsets.UTF_8));
			// We should not add base64-header for SVG.
			dataHeader = contentType;
		}
		else
		{
			data = Base64.getEncoder().encodeToString(bytes);
			dataHeader = contentType + ";base64";
		}
		return String.format("data:%s,%s", dataHeader, data);
	}

	private static void checkContentType(String contentType)
	{
		if (!SUPPORTED_TYPES.contains(contentType))
		{
			throw new UnsupportedContentTypeException(contentType);
		}
	}

	/**
	 * Returns the exception instead of throwing it, so callers write "throw invalidUrl(url)" and
	 * the compiler sees that the branch ends. The message is logged at error level first.
	 */
	private static InvalidDataUrlException invalidUrl(String url)
	{
		final InvalidDataUrlException exception = new InvalidDataUrlException(url);
		logger.error(exception.getMessage());
		return exception;
	}
}
