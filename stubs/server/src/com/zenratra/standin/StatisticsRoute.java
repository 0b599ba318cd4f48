package com.zenratra.standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the statistics server (the host that Util.getStatisticsServerUrlBase() names):
 * POST /statistics/events takes one event as a form and keeps it in state "statistics" (a list of
 * the forms in the order received). An event without its name or magazine id is refused with 400.
 */
public class StatisticsRoute implements StandInServer.Route {

    /** The key in StandInServer.state of the events received. */
    public static final String STATE_KEY = "statistics";

    @Override
    public String[] prefixes() {
        return new String[] {"/statistics/"};
    }

    @Override
    public boolean handle(StandInServer server, StandInServer.Request request) throws IOException {
        if (!request.host.endsWith("stats.server.example") || !"/statistics/events".equals(request.path)) {
            return false;
        }
        if (!"POST".equals(request.method)) {
            request.respond(405, "{\"error\":\"POST only\"}");
            return true;
        }
        final Map<String, String> event = StandInServer.parseForm(request.body);
        if (isEmpty(event.get("event")) || isEmpty(event.get("mag_id"))) {
            request.respond(400, "{\"error\":\"event and mag_id are needed\"}");
            return true;
        }
        events(server).add(event);
        request.respond(204, null);
        return true;
    }

    /** The events received so far. */
    @SuppressWarnings("unchecked")
    public static List<Map<String, String>> events(StandInServer server) {
        return (List<Map<String, String>>) server.state.computeIfAbsent(STATE_KEY,
                key -> Collections.synchronizedList(new ArrayList<Map<String, String>>()));
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
