package com.zenratra.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the server's sale of magazines: the products, print subscription codes (PAK) and
 * promo codes, from data/catalogue.json and data/products.json.
 *
 * GET /clientapi/v1/magazines/{magazine_id}/products: for a magazine that the catalogue marks for
 * sale, its products: the single issue (product id: its external id with dots, such as
 * jolie.2014.10) and the subscription that products.json offers for its group (product id:
 * {group}.abo.{quantity}); with the group's print subscription ("extsub") and promo code offer.
 * A magazine not for sale gets none of them; an unknown one 404.
 *
 * PUT /clientapi/v1/pak/app/{apptoken}/udid/{udid}/magazines/{magazine_external_id} (form: code,
 * code_param, reassign) connects a print subscription code to the device: 204; 400 without a code;
 * 404 for an unknown magazine; 403 for a code that no test registered (registerPrintAboCode), of
 * another group or with another parameter; 409 with "reassign_allowed" for a code connected to
 * another device, unless reassign is true and the code allows it, which moves it here.
 *
 * PUT /clientapi/v1/promo/app/{apptoken}/udid/{udid}/magazines/{magazine_external_id} (form: code,
 * code_param) activates a promo code on the device: 204; 400, 404 and 403 as above (registered by
 * registerPromoCode); 409 once the code has as many devices as its readers allow.
 *
 * The codes, with the devices they went to, are kept in the state ("pak.codes", "promo.codes").
 */
public class MagazineProductsRoute implements StandInServer.Route {

    public static final String PAK_CODES = "pak.codes";
    public static final String PROMO_CODES = "promo.codes";

    private static final Pattern PRODUCTS = Pattern.compile("^/clientapi/v1/magazines/([^/]+)/products$");
    private static final Pattern CODE =
            Pattern.compile("^/clientapi/v1/(pak|promo)/app/([^/]+)/udid/([^/]+)/magazines/([^/]+)$");

    /** A print subscription code: its group and parameter, and the device it is connected to. */
    public static final class PrintAboCode {
        public final String group;
        public final String param;
        public final boolean reassignable;
        public volatile String udid;

        PrintAboCode(String group, String param, boolean reassignable) {
            this.group = group;
            this.param = param;
            this.reassignable = reassignable;
        }
    }

    /** A promo code: its group and parameter, and the devices it was activated on. */
    public static final class PromoCode {
        public final String group;
        public final String param;
        public final int maxReaders;
        public final Set<String> readers = Collections.synchronizedSet(new HashSet<String>());

        PromoCode(String group, String param, int maxReaders) {
            this.group = group;
            this.param = param;
            this.maxReaders = maxReaders;
        }
    }

    /**
     * Makes a print subscription code valid for the magazines of a group.
     *
     * @param param        the parameter that must come with the code, or null
     * @param reassignable whether the code may move from one device to another
     */
    public static PrintAboCode registerPrintAboCode(StandInServer server, String group, String code, String param,
                                                    boolean reassignable) {
        final PrintAboCode registered = new PrintAboCode(group, param, reassignable);
        printAboCodes(server).put(code, registered);
        return registered;
    }

    /** Makes a promo code valid for the magazines of a group, on up to maxReaders devices. */
    public static PromoCode registerPromoCode(StandInServer server, String group, String code, String param,
                                              int maxReaders) {
        final PromoCode registered = new PromoCode(group, param, maxReaders);
        promoCodes(server).put(code, registered);
        return registered;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, PrintAboCode> printAboCodes(StandInServer server) {
        return (Map<String, PrintAboCode>) server.state.computeIfAbsent(PAK_CODES,
                key -> new ConcurrentHashMap<String, PrintAboCode>());
    }

    @SuppressWarnings("unchecked")
    public static Map<String, PromoCode> promoCodes(StandInServer server) {
        return (Map<String, PromoCode>) server.state.computeIfAbsent(PROMO_CODES,
                key -> new ConcurrentHashMap<String, PromoCode>());
    }

    @Override
    public String[] prefixes() {
        return new String[] {"/clientapi/v1/magazines/", "/clientapi/v1/pak/", "/clientapi/v1/promo/"};
    }

    @Override
    public boolean handle(StandInServer server, StandInServer.Request request) throws IOException {
        final Matcher products = PRODUCTS.matcher(request.path);
        final Matcher code = CODE.matcher(request.path);
        if (products.matches()) {
            final JsonObject magazine = find(server, "magazine_id", products.group(1));
            if (magazine == null) {
                request.respond(404, LicenceRoute.error("no magazine " + products.group(1)));
            } else {
                request.respond(200, products(server, magazine).toString());
            }
            return true;
        }
        if (!code.matches()) {
            return false;
        }
        if (!"PUT".equals(request.method)) {
            request.respond(405, LicenceRoute.error("method " + request.method + " not allowed"));
            return true;
        }
        final JsonObject magazine = find(server, "magazine_external_id", code.group(4));
        final Map<String, String> form = StandInServer.parseForm(request.body);
        final String value = form.get("code");
        if (magazine == null) {
            request.respond(404, LicenceRoute.error("no magazine " + code.group(4)));
        } else if (value == null || value.isEmpty()) {
            request.respond(400, LicenceRoute.error("missing parameter code"));
        } else if (code.group(1).equals("pak")) {
            connect(server, request, magazine.get("group_external_id").getAsString(), value, form, code.group(3));
        } else {
            activate(server, request, magazine.get("group_external_id").getAsString(), value, form, code.group(3));
        }
        return true;
    }

    private static JsonObject products(StandInServer server, JsonObject magazine) throws IOException {
        final JsonObject answer = new JsonObject();
        if (!magazine.get("for_sale").getAsBoolean()) {
            return answer;
        }
        final String group = magazine.get("group_external_id").getAsString();
        final JsonObject data = JsonParser.parseString(server.readData("products.json")).getAsJsonObject();
        final JsonArray list = new JsonArray();
        final JsonObject single = new JsonObject();
        single.addProperty("product_id", magazine.get("magazine_external_id").getAsString().replace('-', '.'));
        single.addProperty("type", "single_issue");
        single.addProperty("name", magazine.get("magazine_title").getAsString());
        single.addProperty("quantity", 1);
        list.add(single);
        final JsonObject subscription = ofGroup(data.getAsJsonArray("subscriptions"), group);
        if (subscription != null) {
            subscription.addProperty("product_id", group + ".abo." + subscription.get("quantity").getAsInt());
            subscription.addProperty("type", "autorenewable-subscription");
            list.add(subscription);
        }
        answer.add("products", list);
        answer.add("extsub", ofGroup(data.getAsJsonArray("print_subscriptions"), group));
        answer.add("promo_code", ofGroup(data.getAsJsonArray("promo_codes"), group));
        return answer;
    }

    private static synchronized void connect(StandInServer server, StandInServer.Request request, String group,
                                             String value, Map<String, String> form, String udid) throws IOException {
        final PrintAboCode code = printAboCodes(server).get(value);
        if (code == null || !code.group.equals(group) || !matches(code.param, form.get("code_param"))) {
            request.respond(403, LicenceRoute.error("the code is not valid for this magazine"));
        } else if (code.udid != null && !code.udid.equals(udid)
                && !(code.reassignable && "true".equals(form.get("reassign")))) {
            final JsonObject answer = new JsonObject();
            answer.addProperty("error", "the code is connected to another device");
            answer.addProperty("reassign_allowed", code.reassignable);
            request.respond(409, answer.toString());
        } else {
            code.udid = udid;
            request.respond(204, null);
        }
    }

    private static synchronized void activate(StandInServer server, StandInServer.Request request, String group,
                                              String value, Map<String, String> form, String udid) throws IOException {
        final PromoCode code = promoCodes(server).get(value);
        if (code == null || !code.group.equals(group) || !matches(code.param, form.get("code_param"))) {
            request.respond(403, LicenceRoute.error("the code is not valid for this magazine"));
        } else if (!code.readers.contains(udid) && code.readers.size() >= code.maxReaders) {
            request.respond(409, LicenceRoute.error("the code has reached its number of readers"));
        } else {
            code.readers.add(udid);
            request.respond(204, null);
        }
    }

    /** A code without a parameter takes none; one with a parameter needs the same. */
    private static boolean matches(String param, String given) {
        return param == null ? given == null || given.isEmpty() : param.equals(given);
    }

    /** The entry of the list for the group, without its group key, or null. */
    private static JsonObject ofGroup(JsonArray list, String group) {
        for (JsonElement element : list) {
            final JsonObject entry = element.getAsJsonObject().deepCopy();
            if (group.equals(entry.remove("group_external_id").getAsString())) {
                return entry;
            }
        }
        return null;
    }

    private static JsonObject find(StandInServer server, String key, String value) throws IOException {
        for (JsonElement element : JsonParser.parseString(server.readData("catalogue.json")).getAsJsonArray()) {
            if (value.equals(element.getAsJsonObject().get(key).getAsString())) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }
}
