package com.zenratra.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the push backend, from data/push.json:
 * GET /clientapi/v1/google/project_number answers the project number;
 * PUT /clientapi/v1/push/app/{apptoken}/udid/{udid} keeps the device's registration (form
 * parameters push_token, language, time_zone, device_type) in state "push.registrations" by udid
 * and answers 204;
 * GET /clientapi/v1/push/app/config answers the push settings held (state "push.config", first
 * the data's "config") as a JSON array; PUT stores the values of the settings it names and
 * answers 204, or 400 naming a group or setting that is not held.
 */
public class PushRoute implements StandInServer.Route {

    public static final String REGISTRATIONS = "push.registrations";
    public static final String CONFIG = "push.config";

    private static final String PROJECT_NUMBER = "/clientapi/v1/google/project_number";
    private static final String PUSH_CONFIG = "/clientapi/v1/push/app/config";
    private static final Pattern REGISTRATION = Pattern.compile("^/clientapi/v1/push/app/([^/]+)/udid/([^/]+)$");
    private static final String[] REGISTRATION_PARAMETERS = {"push_token", "language", "time_zone", "device_type"};

    @Override
    public String[] prefixes() {
        return new String[] {PROJECT_NUMBER, "/clientapi/v1/push/"};
    }

    @Override
    public boolean handle(StandInServer server, StandInServer.Request request) throws IOException {
        if (PROJECT_NUMBER.equals(request.path)) {
            if (requireMethod(request, "GET")) {
                final JsonObject answer = new JsonObject();
                answer.add("project_number", data(server).get("project_number"));
                request.respond(200, answer.toString());
            }
            return true;
        }
        if (PUSH_CONFIG.equals(request.path)) {
            if ("GET".equals(request.method)) {
                request.respond(200, config(server).toString());
            } else if (requireMethod(request, "PUT")) {
                saveConfig(server, request);
            }
            return true;
        }
        final Matcher registration = REGISTRATION.matcher(request.path);
        if (registration.matches()) {
            if (requireMethod(request, "PUT")) {
                register(server, request, registration.group(1), registration.group(2));
            }
            return true;
        }
        return false;
    }

    private static void register(StandInServer server, StandInServer.Request request, String appToken, String udid)
            throws IOException {
        final Map<String, String> form = StandInServer.parseForm(request.body);
        for (String parameter : REGISTRATION_PARAMETERS) {
            final String value = form.get(parameter);
            if (value == null || value.isEmpty()) {
                request.respond(400, LicenceRoute.error("missing parameter " + parameter));
                return;
            }
        }
        form.put("app_token", appToken);
        registrations(server).put(udid, form);
        request.respond(204, null);
    }

    /** The registrations kept, by udid: the form parameters and the app token. */
    @SuppressWarnings("unchecked")
    public static Map<String, Map<String, String>> registrations(StandInServer server) {
        return (Map<String, Map<String, String>>) server.state.computeIfAbsent(REGISTRATIONS,
                key -> new ConcurrentHashMap<String, Map<String, String>>());
    }

    private static synchronized JsonArray config(StandInServer server) throws IOException {
        JsonArray config = (JsonArray) server.state.get(CONFIG);
        if (config == null) {
            config = data(server).getAsJsonArray("config");
            server.state.put(CONFIG, config);
        }
        return config;
    }

    /**
     * Sets the value of each named setting of each named group on a copy, which replaces the held
     * settings only when every group and setting is known.
     */
    private static synchronized void saveConfig(StandInServer server, StandInServer.Request request) throws IOException {
        final JsonArray changes;
        try {
            changes = JsonParser.parseString(request.body).getAsJsonArray();
        } catch (JsonParseException | IllegalStateException e) {
            request.respond(400, LicenceRoute.error("the body is not a JSON array"));
            return;
        }
        final JsonArray config = config(server).deepCopy();
        for (JsonElement change : changes) {
            final String group = change.getAsJsonObject().get("group_external_id").getAsString();
            final JsonObject held = find(config, "group_external_id", group);
            if (held == null) {
                request.respond(400, LicenceRoute.error("unknown group " + group));
                return;
            }
            for (JsonElement setting : change.getAsJsonObject().getAsJsonArray("push_notification_settings")) {
                final String key = setting.getAsJsonObject().get("key").getAsString();
                final JsonObject heldSetting = find(held.getAsJsonArray("push_notification_settings"), "key", key);
                if (heldSetting == null) {
                    request.respond(400, LicenceRoute.error("unknown setting " + key + " of group " + group));
                    return;
                }
                heldSetting.add("value", setting.getAsJsonObject().get("value"));
            }
        }
        server.state.put(CONFIG, config);
        request.respond(204, null);
    }

    private static JsonObject find(JsonArray array, String name, String value) {
        for (JsonElement element : array) {
            if (value.equals(element.getAsJsonObject().get(name).getAsString())) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static boolean requireMethod(StandInServer.Request request, String method) throws IOException {
        if (!method.equals(request.method)) {
            request.respond(405, LicenceRoute.error("method " + request.method + " not allowed"));
            return false;
        }
        return true;
    }

    private static JsonObject data(StandInServer server) throws IOException {
        return JsonParser.parseString(server.readData("push.json")).getAsJsonObject();
    }
}
