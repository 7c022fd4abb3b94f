/*
 * Serves the pult HTTP endpoints under the pult root path and forwards each request to the
 * injected PultClient. The runtime calls canProcess first. processRequest then dispatches on
 * method and path. For POST to feedback, to statistics, or to anything under actions, it reads the
 * JSON body into a typed object and passes it on. For GET to available, it writes the current
 * availability as JSON. Unknown paths raise a not-found error, and other methods raise a
 * method-not-allowed error that lists POST and GET.
 */
package com.e1c.g5rt.ans.core.pult.http;

import com.e1c.g5.rt.http.ContentType;
import com.e1c.g5.rt.http.HttpMethod;
import com.e1c.g5.rt.http.ResourcePath;
import com.e1c.g5.rt.http.errors.BadRequestException;
import com.e1c.g5.rt.http.errors.InternalServerErrorException;
import com.e1c.g5.rt.http.errors.MethodNotAllowedException;
import com.e1c.g5.rt.http.errors.ResourceNotFoundException;
import com.e1c.g5rt.ans.core.pult.api.Actions;
import com.e1c.g5rt.ans.core.pult.api.Feedback;
import com.e1c.g5rt.ans.core.pult.api.PultClient;
import com.e1c.g5rt.ans.core.pult.api.PultException;
import com.e1c.g5rt.ans.core.pult.api.Statistics;
import com.e1c.g5rt.ans.core.pult.internal.PultStateMsg;
import com.e1c.g5rt.ans.core.runtime.api.HttpRequestHandler;
import com.e1c.g5rt.ans.core.utils.JsonUtils;
import com.e1c.g5rt.appengine.core.http.espi.HttpExchange;
import com.e1c.g5rt.appengine.core.http.espi.IServerHttpResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.inject.Inject;

public class PultHttpHandler implements HttpRequestHandler {

    /**
     * The other paths are built from this root: pult/feedback, pult/available, pult/statistics and
     * pult/actions.
     */
    private static final ResourcePath ROOT_PATH = ResourcePath.parse("pult");
    private static final ResourcePath FEEDBACK_PATH = ROOT_PATH.append("feedback");
    private static final ResourcePath AVAILABLE_PATH = ROOT_PATH.append("available");
    private static final ResourcePath STATISTICS_PATH = ROOT_PATH.append("statistics");
    private static final ResourcePath ACTIONS_PATH = ROOT_PATH.append("actions");

    private final PultClient service;

    @Inject
    public PultHttpHandler(PultClient service) {
        this.service = service;
    }

    @Override
    public void processRequest(HttpExchange request) {
        ResourcePath path = request.getPath();
        HttpMethod method = request.getMethod();

        if (method == HttpMethod.POST) {
            if (path.equals(FEEDBACK_PATH)) {
                handleFeedback(request);
            } else if (path.equals(STATISTICS_PATH)) {
                handleStatistics(request);
            } else if (path.startsWith(ACTIONS_PATH)) {
                handleActions(request);
            } else {
                throw new ResourceNotFoundException(path.toString());
            }
        } else if (method == HttpMethod.GET) {
            if (path.equals(AVAILABLE_PATH)) {
                handleAvailable(request);
            } else {
                throw new ResourceNotFoundException(path.toString());
            }
        } else {
            // Reached for any method other than POST and GET, for example PUT on pult/feedback,
            // whatever the path.
            throw new MethodNotAllowedException(Arrays.asList(HttpMethod.POST, HttpMethod.GET));
        }
    }

    @Override
    public boolean canProcess(HttpExchange request) {
        ResourcePath path = request.getPath();
        return path.startsWith(ROOT_PATH);
    }

    private void handleFeedback(HttpExchange request) {
        try {
            Feedback wishData = JsonUtils.fromStream(request.getRequestBody(), Feedback.class);
            service.sendFeedback(wishData);
        } catch (PultException e) {
            throw new BadRequestException(e.getMessage());
        }
    }

    private void handleStatistics(HttpExchange request) {
        // Statistics and actions are forwarded without a catch; the client's sending check decides
        // whether anything is actually passed on.
        Statistics stats = JsonUtils.fromStream(request.getRequestBody(), Statistics.class);
        service.sendStatistics(stats);
    }

    private void handleActions(HttpExchange request) {
        Actions actions = JsonUtils.fromStream(request.getRequestBody(), Actions.class);
        service.sendActions(actions);
    }

    private void handleAvailable(HttpExchange request) {
        try {
            PultStateMsg resultData = new PultStateMsg();
            // The client may run a network reachability check here, so this request can wait for
            // that check to finish.
            resultData.pultState = service.getAvailability();

            // The body is the JSON of a PultStateMsg, encoded as UTF-8 to match the charset
            // declared in the content type.
            String serialized = JsonUtils.toJson(resultData);

            IServerHttpResponse response = request.getResponse();
            response.setContentType(new ContentType("application/json", StandardCharsets.UTF_8.name()));
            response.content()
                    .write(serialized.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // A failure writing to the response stream surfaces as an internal server error.
            throw new InternalServerErrorException(e);
        }

    }
}
