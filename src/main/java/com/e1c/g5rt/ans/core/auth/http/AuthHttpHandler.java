/*
 * Serves the login and logout endpoints by passing the whole exchange to AllowedUsersService,
 * which does the actual work. canProcess accepts any path that starts with login or logout.
 * processRequest checks the method before the path, so a GET to login gets method-not-allowed
 * rather than not-found.
 */
package com.e1c.g5rt.ans.core.auth.http;

import com.e1c.g5.rt.http.HttpMethod;
import com.e1c.g5.rt.http.ResourcePath;
import com.e1c.g5.rt.http.errors.MethodNotAllowedException;
import com.e1c.g5.rt.http.errors.ResourceNotFoundException;
import com.e1c.g5rt.ans.core.auth.api.AllowedUsersService;
import com.e1c.g5rt.ans.core.runtime.api.HttpRequestHandler;
import com.e1c.g5rt.appengine.core.http.espi.HttpExchange;

import javax.inject.Inject;

public class AuthHttpHandler implements HttpRequestHandler {

    private static final ResourcePath LOGIN_PATH = ResourcePath.parse("login");
    private static final ResourcePath LOGOUT_PATH = ResourcePath.parse("logout");

    private final AllowedUsersService authService;

    @Inject
    public AuthHttpHandler(AllowedUsersService authService) {
        this.authService = authService;
    }

    @Override
    public boolean isBlocking() {
        return true;
    }

    @Override
    public void processRequest(HttpExchange exchange) {
        ResourcePath path = exchange.getPath();
        // Every method other than POST is rejected here, including on paths this handler would not
        // otherwise serve.
        if (exchange.getMethod() != HttpMethod.POST)
            throw new MethodNotAllowedException(HttpMethod.POST);

        // This is a prefix match, so "login/extra" also reaches login.
        if (path.startsWith(LOGIN_PATH)) {
            authService.login(exchange);
        } else if (path.startsWith(LOGOUT_PATH)) {
            authService.logout(exchange);
        } else {
            throw new ResourceNotFoundException(path.toString());
        }
    }

    @Override
    public boolean canProcess(HttpExchange exchange) {
        ResourcePath path = exchange.getPath();
        return path.startsWith(LOGIN_PATH) || path.startsWith(LOGOUT_PATH);
    }
}
