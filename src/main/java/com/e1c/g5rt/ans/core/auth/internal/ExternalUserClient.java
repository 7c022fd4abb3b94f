package com.e1c.g5rt.ans.core.auth.internal;

import com.e1c.g5.rt.http.HttpAbsoluteUri;
import com.e1c.g5rt.ans.core.auth.api.ExternalUserProvider;
import com.e1c.g5rt.ans.core.auth.api.RequestCustomizer;
import com.e1c.g5rt.ans.core.database.api.ResponseFactory;

import javax.inject.Inject;

/**
 * Loads external user data through the database client. Both calls send an empty JSON object body
 * and differ only in the operation name.
 */
public class ExternalUserClient implements ExternalUserProvider {
  private final ResponseFactory databaseClient;

  @Inject
  public ExternalUserClient(
      ResponseFactory databaseClient) {
    this.databaseClient = databaseClient;
  }

  @Override
  public ExternalUserDto loadExternalUser(HttpAbsoluteUri uri,
      RequestCustomizer customizer) {
    // "loginUser" is the operation for a login without credentials. Any failure comes from
    // post or deserialize; this method does not handle errors itself.
    var response = databaseClient.post(uri,
        "loginUser", customizer, "{}");
    return databaseClient.deserialize(response, ExternalUserDto.class);    
  }

  @Override
  public ExternalUserDto loadExternalUserWithAuth(HttpAbsoluteUri uri,
      RequestCustomizer customizer) {
    // "user" is the operation used when authentication is already attached through the customizer.
    var response = databaseClient.post(uri,
        "user", customizer, "{}");
    return databaseClient.deserialize(response, ExternalUserDto.class);    
  }
  
}
