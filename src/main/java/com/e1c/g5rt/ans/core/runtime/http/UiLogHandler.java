/*
 * Writes log lines sent by the user interface to the ans.ui.log logger. canProcess accepts paths
 * of exactly two segments whose first segment is ui_log, and processRequest allows only POST.
 * logRequest joins the second path segment, every top-level field of the JSON body and the
 * identity of each current AuthModel into one info line.
 */
package com.e1c.g5rt.ans.core.runtime.http;

import com.e1c.g5.rt.http.HttpMethod;
import com.e1c.g5.rt.http.errors.MethodNotAllowedException;
import com.e1c.g5rt.ans.core.auth.api.AuthManager;
import com.e1c.g5rt.ans.core.auth.api.AuthModel;
import com.e1c.g5rt.ans.core.runtime.api.HttpRequestHandler;
import com.e1c.g5rt.ans.core.utils.JsonUtils;
import com.e1c.g5rt.appengine.core.http.espi.HttpExchange;

import java.util.Arrays;
import java.util.Map;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Обработчик HTTP запросов на логирование информации, переданной интерфейсом.
 */
public class UiLogHandler implements HttpRequestHandler {
	private static final Logger log = LoggerFactory.getLogger("ans.ui.log");
	private static final String UI_LOG_PARAM = "ui_log";
	private final AuthManager authContext;

	@Inject
	public UiLogHandler(AuthManager authContext) {
		this.authContext = authContext;
	}

	@Override
	public boolean isBlocking() {
		return true;
	}

	@Override
	public void processRequest(HttpExchange exchange) {
		if (exchange.getMethod().equals(HttpMethod.POST)) {
			logRequest(exchange);
		}
		else {
			// Any method other than POST is answered with a 405 error that lists POST as allowed.
			throw new MethodNotAllowedException(Arrays.asList(HttpMethod.POST));
		}
	}

	private void logRequest(HttpExchange exchange) {
		Map<String, Object> fields = JsonUtils.fromStream(exchange.getBody(), Map.class);
		StringBuilder message = new StringBuilder();
		// For example, POST to ui_log/click with {"x":1} and one auth model gives
		// click,x=1,schemaId=...,sessionId=...,userName=... The segment get(1) exists because
		// canProcess requires exactly two segments.
		message.append(exchange.getPath().get(1));
		for (Map.Entry<String, Object> node : fields.entrySet()) {
			message.append(",");
			message.append(node.getKey());
			message.append("=");
			message.append(node.getValue());
		}

		for (AuthModel model : authContext.getModels()) {
			message.append(",schemaId=");
			message.append(model.schemaId);

			message.append(",sessionId=");
			message.append(model.v8SessionId);

			message.append(",userName=");
			message.append(model.userName);
		}
		log.info(message.toString());
	}

	@Override
	public boolean canProcess(HttpExchange exchange) {
		return exchange.getPath().size() == 2 && exchange.getPath().get(0).equals(UI_LOG_PARAM);
	}

}
