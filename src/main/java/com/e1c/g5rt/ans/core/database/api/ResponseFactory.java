/*
 * Contract for sending HTTP requests relative to a base URI with an auth session and a string
 * body, each returning a TaggedValue. It also turns such a value into a typed object, optionally
 * passing Jackson InjectableValues to the deserializer.
 */
package com.e1c.g5rt.ans.core.database.api;

import com.e1c.g5.rt.http.HttpAbsoluteUri;
import com.e1c.g5rt.ans.core.auth.api.RequestCustomizer;
import com.e1c.g5rt.ans.core.utils.TaggedValue;
import com.fasterxml.jackson.databind.InjectableValues;

public interface ResponseFactory {

  TaggedValue post(HttpAbsoluteUri baseUri, String relativePath,
                   RequestCustomizer authSession, String body);

  TaggedValue send(HttpAbsoluteUri baseUri, String relativePath,
                   String method, RequestCustomizer authSession, String body);

  TaggedValue postWithIdAndTimeout(HttpAbsoluteUri baseUri, String relativePath, String id,
                                   int timeoutInSeconds, RequestCustomizer authSession, String body);

  <T> T deserialize(TaggedValue taggedValue, Class<T> clazz);

  <T> T deserialize(TaggedValue taggedValue, Class<T> clazz, InjectableValues iv);
}
