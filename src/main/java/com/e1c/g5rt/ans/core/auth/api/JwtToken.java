/*
 * Builds and checks HS256 JSON Web Tokens for a signed-in user. createToken picks the subject from
 * the AuthModel by the configured user property, then has JwtBuilder fill header and payload
 * claims, sign the Base64url header and payload with the decrypted key via hmacSign, and join the
 * parts with dots. verifyToken works the other way: it recomputes that HMAC over the first two
 * parts, compares it to the third and then checks the exp and nbf claims.
 */
package com.e1c.g5rt.ans.core.auth.api;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.ans.core.settings.api.JwtSettingsDto;
import com.e1c.g5rt.ans.core.settings.internal.CryptoHelper;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;
import com.google.common.base.Preconditions;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.threeten.bp.Instant;

public class JwtToken
{
	private static final Logger LOG = LoggerFactory.getLogger(JwtToken.class);
	private final JwtSettingsDto jwtSettings;
	private final AuthModel authModel;

	public JwtToken(JwtSettingsDto jwtSettings, AuthModel authModel)
	{
		this.jwtSettings = jwtSettings;
		this.authModel = authModel;
	}

	public String createToken() {
		String subject = null;
		// Each branch checks its source before use, failing with IllegalStateException that names
		// the user; NAME takes userName unchecked, and the check after the switch rejects it when
		// null or empty.
		switch (jwtSettings.getUserProperty()) {
			case NAME:
				subject = authModel.userName;
				break;
			case EMAIL:
				Preconditions.checkState(Objects.nonNull(authModel.email) && !authModel.email.isEmpty(),
						String.format("EMAIL is not set for user '%s'.", authModel.userName));
				subject = authModel.email;
				break;
			case OS_USER:
				Preconditions.checkState(Objects.nonNull(authModel.osUser) && !authModel.osUser.isEmpty(),
						String.format("OS_USER is not set for user '%s'.", authModel.userName));
				subject = authModel.osUser;
				break;
			// matchingKey maps an issuer to the user's alias there, so the entry for the
			// configured issuer must exist and be non-empty.
			case MATCHING_KEY:
				Preconditions.checkState(Objects.nonNull(authModel.matchingKey),
						String.format("MATCHING_KEY is not set for user '%s'.", authModel.userName));
				Preconditions.checkState(authModel.matchingKey.containsKey(jwtSettings.getIssuer()),
						String.format("MATCHING_KEY for user '%s' doesn't contains '%s' issuer", authModel.userName,  jwtSettings.getIssuer()));
				String alias = authModel.matchingKey.get(jwtSettings.getIssuer());
				Preconditions.checkState(Objects.nonNull(alias) && !alias.isEmpty(),
						String.format("MATCHING_KEY for user '%s'  doesn't contains value for the '%s' issuer", authModel.userName, jwtSettings.getIssuer()));
				subject = alias;
				break;
		}
		Preconditions.checkState(Objects.nonNull(subject) && !subject.isEmpty(), "Subject is empty");
		return newBuilder()
				.setIssuer(jwtSettings.getIssuer())
				.setAlgorithm(SignatureAlgorithm.HS256)
				.setAudience(jwtSettings.getRecipients())
				.setSubject(subject)
				.setIssuedNow()
				.setExpiresIn(jwtSettings.getLifeTime())
				.sign(CryptoHelper.decrypt(jwtSettings.getKeyInformation()))
				.toString();
	}

	public static void verifyToken(String token, String encSecretKey) {
		String secretKey = CryptoHelper.decrypt(encSecretKey);
		// split drops trailing empty strings, so "a.b." yields two parts and is rejected like a
		// token with no signature.
		String[] parts = token.split("\\.");
		if (parts.length < 3) {
			throw new TokenInvalidException();
		}
		String signature = hmacSign(parts[0] + "." + parts[1], secretKey);
		// MessageDigest.isEqual does not stop at the first differing byte; a null signature means
		// HMAC setup failed and counts as invalid.
		if (signature == null || !MessageDigest.isEqual(parts[2].getBytes(StandardCharsets.UTF_8),
				signature.getBytes(StandardCharsets.UTF_8))) {
			throw new TokenInvalidException();
		}
		verifyTimeClaims(parts[1]);
	}

	private static void verifyTimeClaims(String encodedPayload) {
		JSONObject payload;
		try {
			payload = new JSONObject(new String(Base64.getUrlDecoder().decode(encodedPayload), StandardCharsets.UTF_8));
		} catch (IllegalArgumentException | JSONException exp) {
			throw new TokenInvalidException();
		}
		long now = Instant.now().getEpochSecond();
		// A claim that is present but not numeric falls back to the default, which fails the
		// check: Long.MIN_VALUE for exp, Long.MAX_VALUE for nbf. With exp 1000, a token is already
		// rejected at second 1000.
		if (payload.has("exp") && now >= payload.optLong("exp", Long.MIN_VALUE)) {
			throw new TokenInvalidException();
		}
		if (payload.has("nbf") && now < payload.optLong("nbf", Long.MAX_VALUE)) {
			throw new TokenInvalidException();
		}
	}

	public static String base64UrlEncode(byte[] source) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(source);
	}

	@Nullable
	public static String hmacSign(String dataToSign, String key) {
		try {
			byte[] byteKey = key.getBytes(StandardCharsets.UTF_8);
			Mac sha256Hmac = Mac.getInstance(SignatureAlgorithm.HS256.getName());
			sha256Hmac.init(new SecretKeySpec(byteKey, SignatureAlgorithm.HS256.getName()));
			return base64UrlEncode(sha256Hmac.doFinal(dataToSign.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException | InvalidKeyException exp) {
			LOG.info("Sign token error", exp);
			return null;
		}
	}


	private static JwtBuilder newBuilder() {
		return new JwtBuilder();
	}



	public static class JwtBuilder
	{
		private static final String DEFAULT_ISSUER = "Analytics";
		private final JSONObject header = new JSONObject();
		private final JSONObject payload = new JSONObject();
		@Nullable
		private String signature;

		/**
		 * Defaults: typ JWT, issuer Analytics until setIssuer replaces it, and a random UUID as
		 * jti so each token differs.
		 */
		private JwtBuilder() {
			header.put("typ", "JWT");
			payload.put("iss", DEFAULT_ISSUER);
			payload.put("jti", UUID.randomUUID().toString());
		}

		public JwtBuilder setIssuer(String issuer) {
			payload.put("iss", issuer);
			return this;
		}

		public JwtBuilder setAlgorithm(SignatureAlgorithm algorithm) {
			header.put("alg", algorithm);
			return this;
		}

		public JwtBuilder setAudience(List<String> audiences) {
			// An empty list is written as an empty string, any other list as a JSON array.
			payload.put("aud", audiences.size() == 0 ? "" : audiences);
			return this;
		}

		/**
		 * iat and nbf get the same second, so verifyToken accepts the token from the moment it is
		 * issued.
		 */
		public JwtBuilder setIssuedAt(long issuedTime) {
			payload.put("iat", issuedTime); //Время создания токена
			payload.put("nbf", issuedTime); //Время с которого токен может быть использован
			return this;
		}

		public JwtBuilder setIssuedNow() {
			return setIssuedAt(Instant.now().getEpochSecond());
		}

		public JwtBuilder setExpiresIn(long expiresIn) {
			// Lifetime is in seconds added to the current time, e.g. 3600 at second 1000 gives exp
			// 4600.
			payload.put("exp", Instant.now().getEpochSecond() + expiresIn);
			return this;
		}

		public JwtBuilder setSubject(String subject) {
			payload.put("sub", subject);
			return this;
		}

		public JwtBuilder sign(String key) {
			signature = hmacSign(encodedHeader() + "." + encodedPayload(), key);
			return this;
		}

		@Override
		public String toString() {
			// Header and payload are encoded again here, so any setter called after sign leaves a
			// signature that no longer matches.
			List<String> unsignedParts = List.of(encodedHeader(), encodedPayload());
			var parts = new ArrayList<>(unsignedParts);
			if (Objects.nonNull(this.signature)) {
				parts.add(this.signature);
			}
			return String.join(".", parts);
		}

		private String encodedHeader() {
			return base64UrlEncode(header.toString().getBytes(StandardCharsets.UTF_8));
		}

		private String encodedPayload() {
			return base64UrlEncode(payload.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	public enum SignatureAlgorithm {
		/**
		 * getName gives the Java Mac algorithm name used by hmacSign; the JSON name HS256 applies
		 * when Jackson writes the constant.
		 */
		@JsonProperty("HS256") HS256("HmacSHA256");

		private final String name;

		SignatureAlgorithm(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}

	public enum UserProperty {
		NAME("name"),
		OS_USER("osUser"),
		EMAIL("email"),
		MATCHING_KEY("matchingKey");

		private final String value;

		UserProperty(String value)
		{
			this.value = value;
		}

		@Override
		@JsonValue
		public String toString()
		{
			return value;
		}

		/**
		 * Maps the JSON string back to a constant, e.g. "osUser" to OS_USER; an unknown value or
		 * null throws NoSuchElementException.
		 */
		@JsonCreator
		public static UserProperty fromValue(String value)
		{
			return Arrays.stream(UserProperty.values())
					.filter(c -> c.toString().equals(value))
					.findFirst()
					.orElseThrow();
		}
	}
}
