/*
 * No device is ever authenticated here. A token listed under "expired" in licences.json gets 403,
 * and any other token gets 401. The list is read again on each request.
 */
package com.zenratra.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the licence server that authentificates an app's device:
 * GET /clientapi/v1/auth/app/{apptoken}/udid/{uuid}?resolution=..&language=..&os=..
 * It always refuses. A token that data/licences.json lists as expired gets 403 with its expiry
 * date and link; any other token is unknown and gets 401; a request without its parameters 400.
 * The expiry link, GET /licence/{apptoken}, answers the page that tells of the expiry.
 */
public class LicenceRoute implements StandInServer.Route {

    private static final Pattern AUTH = Pattern.compile("^/clientapi/v1/auth/app/([^/]+)/udid/([^/]+)$");
    private static final Pattern PAGE = Pattern.compile("^/licence/([^/]+)$");
    private static final String[] PARAMETERS = {"resolution", "language", "os"};

    @Override
    public String[] prefixes() {
        return new String[] {"/clientapi/v1/auth/", "/licence/"};
    }

    @Override
    public boolean handle(StandInServer server, StandInServer.Request request) throws IOException {
        final Matcher page = PAGE.matcher(request.path);
        if (page.matches()) {
            final JsonObject licence = expiredLicence(server, page.group(1));
            if (licence == null) {
                return false;
            }
            final String html = "<html><body><p>" + message(licence) + "</p></body></html>";
            request.respond(200, html.getBytes(java.nio.charset.StandardCharsets.UTF_8), "text/html; charset=utf-8");
            return true;
        }
        final Matcher matcher = AUTH.matcher(request.path);
        if (!matcher.matches()) {
            return false;
        }
        // The method is checked only after the auth path has matched, so a non-GET request to that
        // path gets 405 here. The query parameters are checked before the token.
        if (!"GET".equals(request.method)) {
            request.respond(405, error("method " + request.method + " not allowed"));
            return true;
        }
        for (String parameter : PARAMETERS) {
            final String value = request.query.get(parameter);
            if (value == null || value.isEmpty()) {
                request.respond(400, error("missing parameter " + parameter));
                return true;
            }
        }
        final String token = matcher.group(1);
        final JsonObject licence = expiredLicence(server, token);
        if (licence == null) {
            request.respond(401, error("unknown app token " + token));
            return true;
        }
        final JsonObject answer = new JsonObject();
        answer.addProperty("error", "app token expired");
        answer.addProperty("message", message(licence));
        answer.addProperty("expire_date", licence.get("expire_date").getAsString());
        answer.addProperty("expired_link", licence.get("expired_link").getAsString());
        request.respond(403, answer.toString());
        return true;
    }

    /** The entry of data/licences.json's "expired" list for the token, or null. */
    private static JsonObject expiredLicence(StandInServer server, String token) throws IOException {
        final JsonObject data = JsonParser.parseString(server.readData("licences.json")).getAsJsonObject();
        for (JsonElement entry : data.getAsJsonArray("expired")) {
            if (token.equals(entry.getAsJsonObject().get("token").getAsString())) {
                return entry.getAsJsonObject();
            }
        }
        return null;
    }

    private static String message(JsonObject licence) {
        return "The licence of " + licence.get("title").getAsString() + " expired on "
                + licence.get("expire_date").getAsString() + ".";
    }

    static String error(String message) {
        final JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error.toString();
    }
}
