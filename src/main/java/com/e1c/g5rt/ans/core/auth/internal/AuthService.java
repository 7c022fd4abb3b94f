/*
 * Authenticates incoming HTTP exchanges against several configured schemas and keeps one AuthModel
 * per schema in the shared AuthManager. authenticate picks one of three paths: requests the
 * manager already allows, local mode (anonymous, or a model built from the current principal), or
 * remote mode, where it rebuilds models from a session cookie, an auth_token header or per-schema
 * token cookies. login and restoreV8Session first verify the user against the user-provider
 * schema, then reuse the same credentials for every other schema, and write each verified model
 * into its own encrypted cookie. buildAuthenticator turns a model into the RequestCustomizer used
 * for outgoing calls. initSession must run before any token is encrypted or decrypted, because it
 * sets the codec and the User-Agent digest.
 */
package com.e1c.g5rt.ans.core.auth.internal;

import com.e1c.annotations.Nullable;
import com.e1c.g5.rt.http.Cookie;
import com.e1c.g5.rt.http.HttpAbsoluteUri;
import com.e1c.g5.rt.http.ResourcePath;
import com.e1c.g5.rt.http.Scheme;
import com.e1c.g5.rt.http.errors.UnauthorizedException;
import com.e1c.g5rt.ans.core.auth.api.AllowedUsersDto;
import com.e1c.g5rt.ans.core.auth.api.AllowedUsersService;
import com.e1c.g5rt.ans.core.auth.api.AuthManager;
import com.e1c.g5rt.ans.core.auth.api.AuthManager.AuthSource;
import com.e1c.g5rt.ans.core.auth.api.AuthModel;
import com.e1c.g5rt.ans.core.auth.api.ExternalUserProvider;
import com.e1c.g5rt.ans.core.auth.api.JwtToken;
import com.e1c.g5rt.ans.core.auth.api.RequestCustomizer;
import com.e1c.g5rt.ans.core.auth.api.TokenType;
import com.e1c.g5rt.ans.core.bootstrap.api.BootstrapService;
import com.e1c.g5rt.ans.core.common.AesCodec;
import com.e1c.g5rt.ans.core.common.CodecException;
import com.e1c.g5rt.ans.core.common.SecureCodec;
import com.e1c.g5rt.ans.core.database.api.DatabaseInfo;
import com.e1c.g5rt.ans.core.database.api.ResponseFactory;
import com.e1c.g5rt.ans.core.database.api.SchemaId;
import com.e1c.g5rt.ans.core.settings.api.ConnectionSettingsDto;
import com.e1c.g5rt.ans.core.settings.api.ConnectionSettingsStorage;
import com.e1c.g5rt.ans.core.settings.api.JwtSettingsDto;
import com.e1c.g5rt.ans.core.settings.api.SchemaSettingsDto;
import com.e1c.g5rt.ans.core.utils.DataUtils;
import com.e1c.g5rt.ans.core.utils.JsonUtils;
import com.e1c.g5rt.appengine.ans.runtime.api.RuntimeInfo;
import com.e1c.g5rt.appengine.core.http.espi.HttpExchange;
import com.e1c.g5rt.appengine.core.variant.shared.identity.BuiltinPrincipals;
import com.e1c.g5rt.appengine.core.variant.shared.identity.IPrincipal;
import com.e1c.g5rt.appliedobjects.httpclient.api.HttpWindowsAutomaticAuth;
import com.e1c.g5rt.appliedobjects.httpclient.api.IHttpRequest;
import com.google.common.collect.ImmutableSet;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import javax.inject.Inject;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.threeten.bp.Instant;

/**
 * The tokenCodec and userAgentDigest fields are set by initSession and read by the cookie and
 * token methods, so their values carry over from the previous initSession call until the next one.
 */
public class AuthService implements AllowedUsersService {

  /**
   * When this cookie is present and non-blank, authenticate takes the restoreV8Session path;
   * expireCookie also gives it a different path from the other cookies.
   */
  static final String SESSION_COOKIE = "vrs_ans_session";
  /**
   * Serves both as a header name (written by setAuthTokenHeader, read by restoreFromAuthToken) and
   * as the prefix of per-schema cookie names built by authTokenCookieName.
   */
  static final String AUTH_TOKEN_COOKIE = "auth_token";

  private static final Logger LOG = LoggerFactory.getLogger(AuthService.class);
  /**
   * Expiry second for the token cookies written by setAuthCookie; removal does not wait for it,
   * because expireCookie overwrites the cookie with an Instant.EPOCH expiry.
   */
  private static final long FOREVER_EPOCH_SECOND = 36524178047L;
  /**
   * Header that sessionAuthenticator uses to carry the session id on outgoing schema calls.
   */
  private static final String ANS_SESSION_HEADER = "ans-session";
  /**
   * Prefix for name-based user keys; toUserKey adds it to the lower-cased user name.
   */
  private static final String USER_KEY_PREFIX = "user__";

  private final ConnectionSettingsStorage settings;
  private final DatabaseInfo databaseInfo;
  private final BootstrapService userStore;
  private final ResponseFactory remoteCaller;
  private final ExternalUserProvider userClient;
  private final IPrincipal principal;
  private final RuntimeInfo runtimeInfo;
  private final AuthManager sessionState;

  /**
   * Null until initSession runs; encodeModel and parseAuthModel depend on it.
   */
  private SecureCodec tokenCodec;
  /**
   * MD5 of the request's User-Agent. applyUserDto copies it into each model and parseAuthModel
   * compares it again, so a token is accepted only from a client with the same User-Agent.
   */
  private byte[] userAgentDigest;

  /**
   * Only stores collaborators; the codec and digest are set later by initSession.
   */
  @Inject
  public AuthService(
      ConnectionSettingsStorage settings,
      DatabaseInfo databaseInfo,
      ResponseFactory remoteCaller,
      BootstrapService userStore,
      ExternalUserProvider userClient,
      IPrincipal principal,
      AuthManager sessionState,
      RuntimeInfo runtimeInfo) {
    this.settings = settings;
    this.databaseInfo = databaseInfo;
    this.remoteCaller = remoteCaller;
    this.userStore = userStore;
    this.principal = principal;
    this.userClient = userClient;
    this.sessionState = sessionState;
    this.runtimeInfo = runtimeInfo;
  }

  /**
   * Returns the first schema flagged as user provider; Optional.get throws NoSuchElementException
   * when no schema has the flag.
   */
  @NotNull
  private static SchemaSettingsDto getUserProviderSchema(ConnectionSettingsDto settings) {
    return settings
        .getSchemas()
        .stream()
        .filter(SchemaSettingsDto::isUserProvider)
        .findFirst()
        .get();
  }

  private void initSession(HttpExchange exchange) {
    // Loads (or generates and stores) the token key, caches the User-Agent digest
    // and creates the codec used for auth tokens.
    String secretKey = settings.getTokenSecretKey();
    // The key is generated once and persisted, so tokens issued now can still be decrypted on
    // later requests that read the same stored key.
    if (secretKey == null || secretKey.isEmpty()) {
      secretKey = AesCodec.generateKey();
      settings.setTokenSecretKey(secretKey);
    }

    try {
      String userAgent = exchange.headers().get("User-Agent");
      // Without a User-Agent header the digest is not recomputed and keeps its previous value.
      if (userAgent != null) {
        MessageDigest d = MessageDigest.getInstance("MD5");
        userAgentDigest = d.digest(userAgent.getBytes());
      }
    } catch (NoSuchAlgorithmException e) {
      throw new RuntimeException(e);
    }

    try {
      tokenCodec = AesCodec.fromBase64Key(secretKey);
    } catch (CodecException e) {
      // An unreadable stored key is reported as an authorization failure carrying the codec's
      // message.
      throw new UnauthorizedException(Collections.singletonList(e.getMessage()));
    }
  }

  /**
   * Returns an empty map unless the request is in G5 query mode or has a V8 session; otherwise it
   * merges the stored user info with the name fields of the external user.
   */
  @Override
  public Map<String, String> getCurrentUser(HttpExchange exchange) {
    String userId = null;
    ExternalUserDto external = null;
    // The user id has the form name@accountsService, for example "user@svc", and is created in the
    // store on first use with the principal's presentation as display name.
    if (sessionState.getAuthSource() == AuthSource.G5_QUERIES) {
      userId = principal.identity().name() + "@"
          + principal.identity().accountsService();

      if (!userStore.hasUser(userId)) {
        userStore.createUser(
            userId,
            userId,
            principal.presentation());
      }

      external = new ExternalUserDto();
      external.username = principal.presentation();
      external.fullName = principal.presentation();
    } else if (sessionState.isV8Session()) {
      AuthManager.SessionInfo info = sessionState.getSessionInfo();
      SchemaSettingsDto schemaSettingsDto = settings.getSchemasMap().get(info.schemaId);
      AuthModel model = sessionState.findModel(info.schemaId);
      userId = model.userId;
      try {
        external = userClient.loadExternalUserWithAuth(
                schemaSettingsDto.getUrl(),
                buildAuthenticator(model));
      } catch (RuntimeException e) {
        logEvent(AuthEventType.GET_USER_FAILED, DataUtils.randomUuid(), model);
        clearSession(exchange);
        throw e;
      }
    }

    if (userId == null || external == null) {
      return Collections.emptyMap();
    }

    Map<String, String> result = userStore.getUserInfo(userId);
    // These values come from the external user and overwrite any same-named keys returned by the
    // store.
    result.put("userName", external.username);
    result.put("fullName", external.fullName);
    return result;
  }

  /**
   * Each branch sets the auth source before returning, and getCurrentUser and clearSessionCookies
   * later branch on that source.
   */
  @Override
  public void authenticate(HttpExchange exchange) {
    // An already allowed request is marked HTTP_API and skips all cookie and token handling.
    if (sessionState.isRequestAllowed()) {
      sessionState.setAuthSource(AuthSource.HTTP_API);
      return;
    }

    if (settings.isLocalMode()) {
      if (isAnonymous()) {
        sessionState.setAuthSource(AuthSource.ANON);
        return;
      }

      ResourcePath path = exchange.servletUrl().resourcePath();
      // isAns holds when the first path segment is "ans", for example /ans/api; G5 queries are
      // enabled only when that is true and the runtime user is an admin.
      boolean isAns = path.size() > 0 && path.get(0).equals("ans");
      sessionState.enableG5Queries(isAns && runtimeInfo.isAdmin());

      AuthModel model = new AuthModel();
      model.modelOwner = AuthModel.ModelOwner.G5;
      model.objectOwner = principal.identity().name() + "@"
              + principal.identity().accountsService();
      model.userId = model.objectOwner;
      model.isAdmin = runtimeInfo.isAdmin();
      model.noWebClient = true;
      model.isG5Queries = true;
      model.isUserProvider = true;
      // The local model uses the empty schema id, with the principal-based id as both user and
      // object owner.
      model.schemaId = SchemaId.empty();
      sessionState.addModel(model);

      return;
    }

    // Remote mode starts from a cleared state, then restores from one source in priority order: a
    // non-blank session cookie, then the auth_token header, then the per-schema cookies.
    sessionState.setAuthSource(AuthSource.V8);
    sessionState.clear();
    initSession(exchange);

    if (exchange.cookies().contains(SESSION_COOKIE) &&
                            !DataUtils.isBlank(exchange.cookies().get(SESSION_COOKIE))) {
      restoreV8Session(exchange);
    } else if (exchange.headers().contains(AUTH_TOKEN_COOKIE)) {
      restoreFromAuthToken(exchange);
    } else {
      restoreFromAllSchemas(exchange);
    }
  }

  @Override
  public void checkAuthenticated(SchemaId schemaId) {
    // The schema settings are looked up only to put the schema's name in the exception message.
    if (!sessionState.isAllowedForSchema(schemaId)) {
      SchemaSettingsDto schemaSettingsDto = settings.getSchemasMap().get(schemaId);
      throw new RuntimeException(SchemaAuthStatus.NOT_AUTHENTICATED_TO_SCHEMA
              + ": " + schemaSettingsDto.getName());
    }
  }

  /**
   * Appends the schema id's text form, so a schema id printing as "s1" gives "auth_token_s1" and
   * null gives "auth_token_".
   */
  private String authTokenCookieName(@Nullable SchemaId schemaId) {
    return AUTH_TOKEN_COOKIE + "_" + (schemaId == null ? "" : schemaId);
  }

  /**
   * Reads a token produced by setAuthTokenHeader; a missing or invalid token adds no model and
   * raises no error.
   */
  private void restoreFromAuthToken(HttpExchange exchange) {
    String encoded = exchange.headers().get(AUTH_TOKEN_COOKIE);
    if (encoded == null) {
      return;
    }
    AuthModel model = parseAuthModel(encoded);
    if (model != null) {
      sessionState.setAuthSource(AuthSource.HTTP_API);
      sessionState.addModel(model);
    }
  }

  /**
   * Visits every configured schema; schemas whose cookie is missing or invalid just stay
   * unauthenticated.
   */
  private void restoreFromAllSchemas(HttpExchange exchange) {
    for (SchemaId schemaId : settings.getSchemasMap().keySet()) {
      restoreSchemaSession(exchange, schemaId);
    }
  }

  private void restoreSchemaSession(HttpExchange exchange, SchemaId schemaId) {
    String token = exchange.cookies().get(authTokenCookieName(schemaId));
    if (!DataUtils.isBlank(token)) {
      AuthModel model = parseAuthModel(token);
      // A model is accepted only when its schemaId equals the schema the cookie is named for, so a
      // token copied under another schema's cookie name is ignored.
      boolean isValidModel = model != null && Objects.equals(model.schemaId, schemaId);
      if (isValidModel) {
        sessionState.addModel(model);
      }
    }
  }

  private void restoreV8Session(HttpExchange exchange) {
    // If somebody request to ANS with vrs_ans_session (sessionId) cookie
    // We check that we can verify user in every schema
    String operationId = DataUtils.randomUuid();

    ConnectionSettingsDto dto = settings.getSettings();
    SchemaSettingsDto userProviderSchema = getUserProviderSchema(dto);
    restoreSchemaSession(exchange, userProviderSchema.id());

    AuthModel userProviderModel = sessionState.findModel(userProviderSchema.id());
    String cookieSessionId = exchange.cookies().get(SESSION_COOKIE);
    // With no stored model this becomes "", and the non-blank cookie then never matches, so a
    // fresh session model is built without any remote logout.
    String userProviderSessionId = userProviderModel != null ? userProviderModel.v8SessionId : "";

    // Example: the cookie holds session B and the stored model holds A. The mismatch is logged, A
    // is logged out remotely and the cookies are expired, and then a model is built from B.
    if (!Objects.equals(cookieSessionId, userProviderSessionId)) {
      if (!userProviderSessionId.isEmpty()) {
        logEventWithAuthType(AuthEventType.VRS_SESSION_MISMATCH,
                operationId, userProviderModel, false);
        logoutSchema(userProviderModel);
        clearSessionCookies(exchange);
      }

      try {
        // createSessionModel verifies the cookie's session id against the user-provider schema;
        // the cookie for that schema is written before the other schemas are attempted.
        userProviderModel = createSessionModel(userProviderSchema.id(),
            cookieSessionId,
            AuthModel.ModelOwner.V8,
            operationId);
        if (dto.getAuthType() == TokenType.JWT) {
          userProviderModel.jwt =
              createJwt(dto, userProviderModel);
        }
        setAuthCookie(exchange, userProviderModel);
        sessionState.addModel(userProviderModel);
        authenticateOtherSchemas(exchange, dto, userProviderModel, operationId);
      } catch (UnauthorizedException ex) {
        throw ex;
      } catch (RuntimeException ex) {
        LOG.info("Exception while correcting token {}: {}", cookieSessionId, ex);
        logEventWithAuthType(AuthEventType.VRS_INIT_FAILED,
                operationId, userProviderModel, false);
        clearSession(exchange);
        throw ex;
      }
    } else if (userProviderModel != null) {
      authenticateOtherSchemas(exchange, dto, userProviderModel, operationId);
    }
  }

  /**
   * Skips the user-provider schema and any schema already restored from its cookie. A failure on
   * one schema is logged and swallowed, so the remaining schemas are still attempted and the
   * caller does not fail.
   */
  private void authenticateOtherSchemas(
      HttpExchange exchange,
      ConnectionSettingsDto dto,
      AuthModel userProviderModel,
      String operationId) {
    for (SchemaSettingsDto schemaSettingsDto : dto.getSchemas()) {
      if (userProviderModel.schemaId.equals(schemaSettingsDto.id())) {
        continue;
      }

      restoreSchemaSession(exchange, schemaSettingsDto.id());
      if (sessionState.isAllowedForSchema(schemaSettingsDto.id())) {
        continue;
      }

      // The new model copies the provider model's login, password, JWT and session id, so each
      // schema is reached with the same credentials.
      AuthModel model = newAuthModel(schemaSettingsDto);
      model.login = userProviderModel.login;
      model.password = userProviderModel.password;
      model.jwt = userProviderModel.jwt;
      model.v8SessionId = userProviderModel.v8SessionId;
      try {
        // On success the model is stored and its cookie written; a challenge containing NTLM makes
        // retryWithNtlm run the whole block a second time.
        retryWithNtlm(model,
            m -> {
              RequestCustomizer customizer = buildAuthenticator(m);
              ExternalUserDto user = userClient.loadExternalUserWithAuth(
                  schemaSettingsDto.getUrl(),
                  customizer);
              applyUserDto(m, user);
              sessionState.addModel(m);
              setAuthCookie(exchange, m);
              logEvent(AuthEventType.GET_USER_SUCCESS, operationId, m);
            });
      } catch (RuntimeException e) {
        logEvent(AuthEventType.GET_USER_FAILED, operationId, model);
      }
    }
  }

  private boolean isAnonymous() {
    return principal != null && principal.equals(BuiltinPrincipals.anonymous());
  }

  @Override
  public void login(HttpExchange exchange) {
    // Request to sign in.
    String operationId = DataUtils.randomUuid();
    // The request body is JSON parsed into LoginRequest, which supplies the login and password.
    LoginRequest request = JsonUtils.fromStream(exchange.body(), LoginRequest.class);

    ConnectionSettingsDto dto = settings.getSettings();
    SchemaSettingsDto userProviderSchema = getUserProviderSchema(dto);
    AuthModel model = newAuthModel(userProviderSchema);
    model.login = request.getLogin();
    model.password = request.getPassword();
    ExternalUserDto user;
    try {
      // The first check always uses Basic credentials against the user-provider schema, whatever
      // token type is configured.
      user = userClient.loadExternalUser(
              userProviderSchema.getUrl(),
              basicAuthenticator(model.login, model.password));
      logEvent(AuthEventType.LOGIN_SUCCESS, operationId, model);
    } catch (Exception e) {
      logEvent(AuthEventType.LOGIN_FAILED, operationId, model);
      throw e;
    }

    // The session id returned by the provider becomes the model's session id; applyUserDto sets it
    // again only when it is non-empty.
    model.v8SessionId = user.ansSession;
    applyUserDto(model, user);
    resolveUserId(model, user);
    sessionState.addModel(model);

    // For JWT the login and password are blanked on the same object already added to the session
    // state, so later calls and the cookie carry the token rather than the password.
    if (dto.getAuthType() == TokenType.JWT) {
      model.login = "";
      model.password = "";
      model.jwt = createJwt(dto, model);
    }

    try {
      // Verifies the final authenticator (bearer for JWT, otherwise Basic); on failure the new
      // session is logged out remotely before rethrowing.
      userClient.loadExternalUserWithAuth(
              userProviderSchema.getUrl(),
              buildAuthenticator(model));
      logEvent(AuthEventType.GET_USER_SUCCESS, operationId, model);
    } catch (Exception e) {
      logEvent(AuthEventType.GET_USER_FAILED, operationId, model);
      logEventWithAuthType(AuthEventType.LOGOUT, operationId, model, false);
      logoutSchema(model);
      throw e;
    }

    // Cookies are written only after both checks pass; the other schemas follow, and their
    // failures do not affect the 200 status.
    setAuthCookie(exchange, model);
    authenticateOtherSchemas(exchange, dto, model, operationId);
    exchange.response().setStatusCode(200);
  }

  private void logEvent(AuthEventType event, String operationId, @Nullable AuthModel model) {
    // Passing true adds an authType placeholder, so the token type is printed as well.
    logEventWithAuthType(event,  operationId, model, true);
  }

  private void logEventWithAuthType(AuthEventType event,
                                    String operationId,
                                    @Nullable AuthModel model,
                                    boolean isJwt) {
    // Without a model only the event and operation id are logged. Otherwise the user name falls
    // back to the login and the schema to "UNKNOWN". With isJwt false the format has six
    // placeholders, so SLF4J leaves the seventh argument unused.
    if (model == null) {
      LOG.info("module=auth,event={},operationId={}", event.toString(), operationId);
    } else {
      String text = "module=auth,event={},operationId={},userName={},schema={},sessionId={},context={}";
      if (isJwt) {
        text = text + ",authType={}";
      }
      LOG.info(
              text,
              event.toString(),
              operationId,
              Objects.isNull(model.userName)
                      ? model.login
                      : model.userName,
              Objects.isNull(model.schemaId)
                      ? "UNKNOWN"
                      : model.schemaId.toString(),
              model.v8SessionId,
              model.modelOwner.getName(),
              model.jwt.isEmpty()
                      ? TokenType.STANDARD.toString()
                      : TokenType.JWT.toString());
    }
  }

  private String createJwt(ConnectionSettingsDto dto, AuthModel model) {
    JwtSettingsDto jwtSettings = dto.getJwtSettings();
    JwtToken jwtToken = new JwtToken(
            Objects.requireNonNull(jwtSettings),
            model);
    return jwtToken.createToken();
  }

  @Override
  public void logout(HttpExchange exchange) {
    // Request to sign out
    String operationId = DataUtils.randomUuid();
    // Only models holding a session id get a remote logout; failures inside logoutSchema are only
    // logged, so every model is still visited.
    for (AuthModel model : sessionState.getModels()) {
      if (!model.v8SessionId.isEmpty()) {

        logoutSchema(model);
        logEventWithAuthType(AuthEventType.LOGOUT, operationId, model, false);
      }
    }
    // Only the token cookies are expired here; the session cookie is expired only by clearSession.
    clearSessionCookies(exchange);
    exchange.response().setStatusCode(200);
  }

  @Override
  public RequestCustomizer getRequestCustomizer(SchemaId schemaId) {
    // Throws before building anything when the schema has no valid model.
    checkAuthenticated(schemaId);
    return buildAuthenticator(sessionState.findModel(schemaId));
  }

  @Override
  public void setAuthTokenHeader(HttpExchange exchange, String sessionId) {
    // Transfers sessionId to DataProcessor via header
    initSession(exchange);

    String operationId = DataUtils.randomUuid();
    ConnectionSettingsDto dto = settings.getSettings();
    SchemaSettingsDto schemaSettingsDto = getUserProviderSchema(dto);
    // The model is verified against the user-provider schema and owned by DATA_PROCESSOR; its
    // encrypted form goes into the auth_token response header, which restoreFromAuthToken reads
    // back.
    AuthModel model = createSessionModel(schemaSettingsDto.id(),
        sessionId,
        AuthModel.ModelOwner.DATA_PROCESSOR,
        operationId);
    exchange.response().headers().add(AUTH_TOKEN_COOKIE, encodeModel(model));
  }

  @Override
  public void clearSession(HttpExchange exchange) {
    clearSessionCookies(exchange);
    clearV8SessionCookie(exchange);
  }

  private String encodeModel(AuthModel model) {
    // Codec failures are rethrown unchecked, so any caller writing a cookie or header fails with
    // them.
    try {
      return tokenCodec.encrypt(model);
    } catch (CodecException e) {
      throw new RuntimeException(e);
    }
  }

  private void logoutSchema(AuthModel model) {
    // Try to logout from schema
    try {
      if (!model.v8SessionId.isEmpty()) {
        // Logout always authenticates with the session id, plus Windows auth when the model used
        // it, instead of going through buildAuthenticator.
        RequestCustomizer customizer = sessionAuthenticator(model.v8SessionId, model.isWinAuth);
        callLogout(model.schemaId, customizer);
      }
    } catch (RuntimeException e) {
      LOG.info("Logout failed", e);
    }
  }

  private void callLogout(SchemaId id, RequestCustomizer customizer) {
    HttpAbsoluteUri url = settings.getSchemasMap().get(id).getUrl();
    // Sends a POST to the schema's "logout" resource with an empty JSON object as body.
    remoteCaller.post(url, "logout", customizer, "{}");
  }

  @NotNull
  private AuthModel newAuthModel(SchemaSettingsDto schemaSettingsDto) {
    AuthModel model = new AuthModel();
    // The database version stored here is compared by parseAuthModel, so tokens issued under
    // another version are rejected.
    model.version = databaseInfo.getVersion();
    model.modelOwner = AuthModel.ModelOwner.ANALYTICS;
    model.schemaId = schemaSettingsDto.id();
    model.isUserProvider = schemaSettingsDto.isUserProvider();
    return model;
  }

  /**
   * Retries once, and only when the failure's challenges include "NTLM"; the second call runs with
   * isWinAuth true, which makes buildAuthenticator skip the bearer token and add Windows auth to
   * session calls. A second failure propagates.
   */
  private void retryWithNtlm(
      AuthModel model,
      Consumer<AuthModel> consumer) {
    try {
      consumer.accept(model);
    } catch (UnauthorizedException ex) {
      if (!ImmutableSet.copyOf(ex.challenges()).contains("NTLM")) {
        throw ex;
      }
      model.isWinAuth = true;
      consumer.accept(model);
    }
  }

  private AuthModel createSessionModel(
      SchemaId schemaId,
      String sessionId,
      AuthModel.ModelOwner owner,
      String operationId) {
    // Returns the model filled in by the consumer; if both attempts fail, the exception propagates
    // and no model is returned.
    SchemaSettingsDto schemaSettingsDto = settings.getSchemasMap().get(schemaId);
    AuthModel model = newAuthModel(schemaSettingsDto);
    model.modelOwner = owner;
    model.v8SessionId = sessionId;
    retryWithNtlm(model, m -> {
      RequestCustomizer customizer = buildAuthenticator(m);
      ExternalUserDto user = userClient.loadExternalUserWithAuth(
              schemaSettingsDto.getUrl(),
              customizer);
      applyUserDto(m, user);
      resolveUserId(m, user);
      logEventWithAuthType(AuthEventType.VRS_INIT_SUCCESS,
              operationId, m, false);
    });
    return model;
  }

  private boolean isUserAllowed(SchemaId schemaId, ExternalUserDto user) {
    // The list is read from the property stored under the empty schema id, so the same list
    // applies to every schema.
    String allowedUsers = settings.getSchemaProperty(SchemaId.empty(), "allowed_users");
    if (allowedUsers == null || allowedUsers.isEmpty()) {
      // With no list configured, only admins are allowed.
      return user.isAdmin;
    }

    AllowedUsersDto users;
    try {
      users = JsonUtils.fromString(allowedUsers, AllowedUsersDto.class);
    } catch (RuntimeException e) {
      // Unreadable settings - fall back to the isAdmin flag.
      return user.isAdmin;
    }

    // Example: the list is ["analyst"] and admins are allowed. An admin passes; a non-admin named
    // "analyst" passes; a non-admin named "Analyst" fails because the comparison is
    // case-sensitive.
    if (users.allowedForAdmins() && user.isAdmin) {
      return true;
    }

    for (String userName : users.getUsers()) {
      if (user.username.equals(userName)) {
        return true;
      }
    }

    return false;
  }

  private void applyUserDto(AuthModel model, ExternalUserDto external) {
    model.userAgentDigest = userAgentDigest;
    model.userId = external.id;
    model.userName = external.username;
    // isAdmin receives the allowed-user decision, not just the external admin flag.
    model.isAdmin = isUserAllowed(model.schemaId, external);
    model.noWebClient = external.noWebClient;
    model.adapterVersion = external.adapterVersionToInt();
    // The object owner starts as the external id; resolveUserId may replace both values with a
    // name-based key.
    model.objectOwner = model.userId;
    if (external.ansSession != null && !external.ansSession.isEmpty()) {
      model.v8SessionId = external.ansSession;
    }
    model.email = external.email;
    model.osUser = external.osUser;
    model.matchingKey = external.matchingKey;
  }

  private void resolveUserId(AuthModel model, ExternalUserDto external) {
    // Unknown user id: reuse an existing user keyed by name, otherwise register a new one.
    if (!userStore.hasUser(model.userId)) {
      // Example: id "42" is unknown and the user name is "Analyst". If "user__analyst" exists, the
      // model switches to it; otherwise a user is created under "42".
      String newId = toUserKey(external.username);
      if (userStore.hasUser(newId)) {
        model.userId = newId;
        model.objectOwner = newId;
      } else {
        userStore.createUser(model.userId, model.objectOwner, external.username);
      }
    }
  }

  private void setAuthCookie(HttpExchange exchange, AuthModel model) {
    // The cookie is HttpOnly and scoped to the servlet path; over HTTPS it is also Secure with
    // SameSite=None, over plain HTTP SameSite=Strict.
    Cookie cookie = new Cookie(authTokenCookieName(model.schemaId),
            encodeModel(model))
        .setHttpOnly()
        .setPath(cookiePath(exchange, /* isSessionCookie */ false))
        .expiresAt(Instant.ofEpochSecond(FOREVER_EPOCH_SECOND));

    String sameSite;
    // SameSite is appended to the cookie header by hand.
    if (exchange.baseUrl().scheme() == Scheme.HTTPS) {
      sameSite = "None";
      cookie.setSecure();
    } else {
      sameSite = "Strict";
    }
    exchange.response()
        .headers()
        .add("Set-Cookie", cookie.toString() + "; SameSite=" + sameSite);
    exchange.response()
        .headers()
        .add("Max-Age", 60);
  }

  private void clearSessionCookies(HttpExchange exchange) {
    // HTTP_API requests leave cookies and models untouched, because their auth came from the
    // header or from an already allowed request.
    if (sessionState.getAuthSource() == AuthSource.HTTP_API) {
      return;
    }

    // Every schema's cookie is expired and its model removed, then the bare auth_token cookie is
    // expired too.
    for (SchemaId schemaId : settings.getSchemasMap().keySet()) {
      expireCookie(exchange, authTokenCookieName(schemaId));
      sessionState.removeSchema(schemaId);
    }
    expireCookie(exchange, AUTH_TOKEN_COOKIE);
  }

  private void clearV8SessionCookie(HttpExchange exchange) {
    expireCookie(exchange, SESSION_COOKIE);
  }

  private void expireCookie(HttpExchange exchange, String name) {
    // An empty value with an EPOCH expiry removes the cookie; the path must match the one used
    // when it was set, which is why cookiePath gets the session flag.
    Cookie cookie = new Cookie(name, "")
        .setHttpOnly()
        .setPath(cookiePath(exchange, /* isSessionCookie */ SESSION_COOKIE.equals(name)))
        .expiresAt(Instant.EPOCH);
    exchange.response().addCookie(cookie);
  }

  private String cookiePath(HttpExchange exchange, boolean isSessionCookie) {
    String requestPath = exchange.requestUrl()
            .resourcePath()
            .toString();

    String cookiePath = exchange.servletUrl()
            .resourcePath()
            .toString();
    String pathToProxy = "/ans/proxy";

    // Session cookie of a proxied request is bound to the path without the proxy part.
    return isSessionCookie && requestPath.contains(pathToProxy)
            ? requestPath.replace(pathToProxy, "/")
            : cookiePath;
  }

  private String toUserKey(String name) {
    // Example: "Analyst" becomes "user__analyst", so names differing only in case map to one key.
    return USER_KEY_PREFIX + name.toLowerCase();
  }

  @Nullable
  private AuthModel parseAuthModel(String encoded) {
    try {
      // Every check below returns null instead of throwing, so callers simply skip an invalid
      // token; codec errors are handled the same way.
      AuthModel model = (AuthModel) tokenCodec.decrypt(encoded);
      if (model.userId == null) {
        return null;
      }
      if (model.objectOwner == null) {
        return null;
      }
      if (model.v8SessionId == null) {
        return null;
      }
      if (model.modelOwner == null) {
        return null;
      }
      // Arrays.equals treats two nulls as equal, so a token issued without a User-Agent is
      // accepted from a request that also lacks one.
      if (!Arrays.equals(userAgentDigest, model.userAgentDigest)) {
        return null;
      }
      if (model.version == null || !Objects.equals(model.version, databaseInfo.getVersion())) {
        return null;
      }
      // Tokens without a JWT are accepted once the checks above pass; JWT tokens also need JWT
      // settings and a successful signature check.
      if (model.jwt == null || model.jwt.isEmpty()) {
        return model;
      }
      JwtSettingsDto jwtSettings = settings.getSettings().getJwtSettings();
      if (jwtSettings == null) {
        return null;
      }

      JwtToken.verifyToken(model.jwt,
              jwtSettings.getKeyInformation());
      return model;
    } catch (CodecException e) {
      return null;
    }
  }

  /**
   * Order of choice: local mode gives the fake authenticator, then a bearer token unless Windows
   * auth is on, then Basic login, then session id. For example, a JWT model with isWinAuth set and
   * an empty login uses the session id with Windows auth.
   */
  private RequestCustomizer buildAuthenticator(@Nullable AuthModel model) {
    // Returns what auth data should be passed in remote Method call.
    if (settings.isLocalMode()) {
      return fakeAuthenticator();
    }

    if (model == null) {
      throw new IllegalArgumentException("User is not authenticated");
    }

    if (!model.jwt.isEmpty() && !model.isWinAuth) {
      return bearerAuthenticator(model.userName, model.jwt);
    }

    if (!model.login.isEmpty()) {
      return basicAuthenticator(model.login, model.password);
    } else if (!model.v8SessionId.isEmpty()) {
      return sessionAuthenticator(model.v8SessionId, model.isWinAuth);
    }

    throw new UnsupportedOperationException("Wrong auth model");
  }

  private RequestCustomizer sessionAuthenticator(String sessionId, boolean winAuth) {
    return new RequestCustomizer() {
      @Override
      public void customize(IHttpRequest request) {
        // Windows automatic auth is added only for models switched over by retryWithNtlm.
        if (winAuth) {
          request.setAuthentication(HttpWindowsAutomaticAuth.INSTANCE);
        }
        request.addHeader(ANS_SESSION_HEADER, sessionId);
      }

      @Override
      public String toString() {
        return "ses:" + sessionId;
      }
    };
  }

  private RequestCustomizer basicAuthenticator(String userName, String userPass) {
    return new RequestCustomizer() {
      @Override
      public void customize(IHttpRequest request) {
        // Credentials are joined as "login:password" and Base64-encoded into a Basic Authorization
        // header.
        String value = userName + ":" + userPass;
        String encoded = DataUtils.base64Encode(value);
        request.addHeader("Authorization", "Basic " + encoded);
      }

      @Override
      public String toString() {
        return "user: " + userName;
      }
    };
  }

  private RequestCustomizer bearerAuthenticator(String userName, String jwtToken) {
    return new RequestCustomizer() {
      @Override
      public void customize(IHttpRequest request) {
        // Only the token goes into the header; the user name appears only in toString.
        request.addHeader("Authorization", "Bearer " + jwtToken);
      }

      @Override
      public String toString() {
        return "user: " + userName;
      }
    };
  }

  private RequestCustomizer fakeAuthenticator() {
    return new RequestCustomizer() {
      @Override
      public void customize(IHttpRequest request) {
        // In local mode any outgoing call that uses this customizer fails here; only toString
        // works.
        throw new UnsupportedOperationException();
      }

      @Override
      public String toString() {
        return "Fake G5 authenticator";
      }
    };
  }
}
