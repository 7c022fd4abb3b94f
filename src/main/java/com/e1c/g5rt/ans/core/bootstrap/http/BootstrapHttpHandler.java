/*
 * Serves the bootstrap model over HTTP. canProcess claims requests whose path starts with the
 * bootstrap path, and processRequest accepts only GET. For a GET it asks the model provider to
 * build the model from the request, logs the current session and writes the model as UTF-8 JSON
 * into the response. The auth manager is used here only for the log line.
 */
package com.e1c.g5rt.ans.core.bootstrap.http;

import com.e1c.g5.rt.http.ContentType;
import com.e1c.g5.rt.http.HttpMethod;
import com.e1c.g5.rt.http.ResourcePath;
import com.e1c.g5.rt.http.errors.InternalServerErrorException;
import com.e1c.g5.rt.http.errors.MethodNotAllowedException;
import com.e1c.g5rt.ans.core.auth.api.AuthManager;
import com.e1c.g5rt.ans.core.bootstrap.internal.BootstrapModel;
import com.e1c.g5rt.ans.core.bootstrap.internal.BootstrapModelProvider;
import com.e1c.g5rt.ans.core.runtime.api.HttpRequestHandler;
import com.e1c.g5rt.ans.core.utils.JsonUtils;
import com.e1c.g5rt.appengine.core.http.espi.HttpExchange;
import com.e1c.g5rt.appengine.core.http.espi.IServerHttpResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP-обработчик запросов на получение BootstrapModel.
 */
public class BootstrapHttpHandler implements HttpRequestHandler {

    /**
     * Установка логгера, для записи всех действий с записью получения BootstrapModel.
     */
    private static final String LOG_NAME = "ans.http.bootstrap";
    private static final Logger LOG = LoggerFactory.getLogger(LOG_NAME);
    /**
     * Path prefix that canProcess compares the request path against.
     */
    private static final ResourcePath BOOTSTRAP_PATH = ResourcePath.parse("bootstrap");

    private final BootstrapModelProvider modelProvider;
    private final AuthManager authProvider;

    @Inject
    public BootstrapHttpHandler(BootstrapModelProvider modelProvider, AuthManager authProvider) {
        this.modelProvider = modelProvider;
        this.authProvider = authProvider;
    }

    @Override
    public void processRequest(HttpExchange request) {
        if (request.getMethod() == HttpMethod.GET) {
            writeModel(request);
        } else {
            // Any method other than GET ends here, and the exception names GET as the allowed
            // method.
            throw new MethodNotAllowedException(HttpMethod.GET);
        }
    }

    /**
     * Проверка разрешения на  обработку запроса.
     *
     * @param request запрос
     * @return true - в случае, если обработчик может реализовать переданный запрос
     */
    @Override
    public boolean canProcess(HttpExchange request) {
        return request.getPath().startsWith(BOOTSTRAP_PATH);
    }

    /**
     * Отдаем BootstrapModel http-ответом.
     *
     * @param request сбор данных для HTTP-запроса
     * @throws InternalServerErrorException errors при записи модели http-ответом
     */
    private void writeModel(HttpExchange request) {
        // The model is built outside the try block, so failures while building propagate unchanged
        // rather than being wrapped as an internal server error.
        BootstrapModel model = modelProvider.buildModel(request);
        LOG.info("response,sessionId={},userName={}", authProvider.getSessionInfo().v8SessionId,
                authProvider.getSessionInfo().userName);
        try {
            IServerHttpResponse response = request.getResponse();
            String json = JsonUtils.toJson(model);
            // Content type is set before the body is written and declares UTF-8, the same charset
            // used to encode the JSON bytes below.
            response.setContentType(new ContentType("application/json",
                StandardCharsets.UTF_8.name()));
            response.content().write(json.getBytes(StandardCharsets.UTF_8));
        } catch (IOException ex) {
            // Only an IOException from writing the response becomes a server error, with the
            // original exception kept as its cause.
            throw new InternalServerErrorException(ex);
        }
    }

}
