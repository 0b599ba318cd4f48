/*
 * Builds each answer anew from catalogue.json, parsed again on every request, so nothing is kept
 * between requests. Every image here is generated rather than stored: a PNG filled with the
 * magazine's cover_colour, sized by the requested cover width or the thumbnail width.
 */
package com.zenratra.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Stand-in for the server's magazine catalogue (stubs/server/data/catalogue.json): the cover lists
 * that misc.Util's cover URLs name, the cover images, and the thumbnail and index archives.
 *
 * A cover list is {"total": n, "magazines": [...]}, newest first, each magazine keyed by
 * CoverItem's field names with its title URL-encoded, its cover URLs and has_other_issues
 * computed; page_start (the index of the first magazine) and page_length (0: to the end) page it.
 * Images are PNGs of one colour, the magazine's cover_colour.
 */
public class CatalogueRoutes implements StandInServer.Route {

    private static final String CATALOGUE = "catalogue.json";
    /** The catalogue's own keys, which no cover list shows. */
    private static final List<String> SERVER_KEYS = Arrays.asList("category_ids", "branded_app", "cover_colour", "index_pages");
    private static final String[] COVER_SIZES = {"xsmall", "small", "medium", "large", "xlarge"};
    private static final int[] COVER_WIDTHS = {30, 60, 120, 240, 480};
    private static final int THUMBNAIL_WIDTH = 45;
    private static final Pattern PREVIOUS_ISSUES = Pattern.compile("/clientapi/v1/groups/([^/]+)/keosk_magazines");
    private static final Pattern MAGAZINE_FILE =
            Pattern.compile("/clientapi/v1/groups/(\\d+)/magazines/(\\d+)/(cover\\.png|thumbnails\\.zip|index/(.+))");

    @Override
    public String[] prefixes() {
        return new String[] {"/clientapi/v1/magazines/keosk_app", "/clientapi/v1/magazines/branded_app",
                "/clientapi/v1/covers", "/clientapi/v1/groups/"};
    }

    @Override
    public boolean handle(StandInServer server, StandInServer.Request request) throws IOException {
        final Map<String, String> query = request.query;
        final Matcher previous = PREVIOUS_ISSUES.matcher(request.path);
        final Matcher file = MAGAZINE_FILE.matcher(request.path);
        if (request.path.equals("/clientapi/v1/magazines/keosk_app")) {
            final int category = Integer.parseInt(query.get("category_id"));
            coverList(request, catalogue(server), m -> contains(m.getAsJsonArray("category_ids"), category));
        } else if (request.path.equals("/clientapi/v1/magazines/branded_app")) {
            coverList(request, catalogue(server), m -> m.get("branded_app").getAsBoolean());
        } else if (request.path.equals("/clientapi/v1/covers")) {
            final String group = query.getOrDefault("group_id", "");
            coverList(request, catalogue(server), m -> group.isEmpty() || m.get("group_id").getAsString().equals(group));
        } else if (previous.matches()) {
            coverList(request, catalogue(server), m -> m.get("group_external_id").getAsString().equals(previous.group(1)));
        } else if (file.matches()) {
            magazineFile(request, find(catalogue(server), file.group(1), file.group(2)), file.group(3), file.group(4));
        } else {
            return false;
        }
        return true;
    }

    private static List<JsonObject> catalogue(StandInServer server) throws IOException {
        final List<JsonObject> catalogue = new ArrayList<>();
        for (JsonElement magazine : JsonParser.parseString(server.readData(CATALOGUE)).getAsJsonArray()) {
            catalogue.add(magazine.getAsJsonObject());
        }
        return catalogue;
    }

    private static void coverList(StandInServer.Request request, List<JsonObject> catalogue, Predicate<JsonObject> filter)
            throws IOException {
        final List<JsonObject> chosen = new ArrayList<>();
        for (JsonObject magazine : catalogue) {
            if (filter.test(magazine)) {
                chosen.add(magazine);
            }
        }
        // The list is sorted newest first before paging. For example, with 10 chosen magazines,
        // page_start 8 and page_length 5 give end = min(13, 10) = 10, so two items. A page_start
        // of 20 is clamped to 10, which gives an empty list that still reports total 10.
        chosen.sort(Comparator.comparingLong((JsonObject m) -> m.get("publish_timestamp").getAsLong()).reversed());
        final int start = Math.min(Integer.parseInt(request.query.getOrDefault("page_start", "0")), chosen.size());
        final int length = Integer.parseInt(request.query.getOrDefault("page_length", "0"));
        final int end = length == 0 ? chosen.size() : Math.min(start + length, chosen.size());
        // Cover URLs are built from the request's Host header, so they name whatever host the app
        // called.
        final String base = "https://" + request.header("Host");
        final JsonArray magazines = new JsonArray();
        for (JsonObject magazine : chosen.subList(start, end)) {
            final JsonObject item = new JsonObject();
            for (Map.Entry<String, JsonElement> field : magazine.entrySet()) {
                if (!SERVER_KEYS.contains(field.getKey())) {
                    item.add(field.getKey(), field.getValue());
                }
            }
            item.addProperty("magazine_title",
                    URLEncoder.encode(magazine.get("magazine_title").getAsString(), StandardCharsets.UTF_8));
            final String cover = base + "/clientapi/v1/groups/" + magazine.get("owner_id").getAsInt()
                    + "/magazines/" + magazine.get("magazine_id").getAsString() + "/cover.png?size=";
            for (String size : COVER_SIZES) {
                item.addProperty(size + "_cover_img_url", cover + size);
            }
            // Issues are counted over the whole catalogue, not only over the filtered list. The
            // magazine counts itself, so another issue exists only when the count is above 1.
            item.addProperty("has_other_issues", countGroup(catalogue, magazine) > 1);
            magazines.add(item);
        }
        final JsonObject list = new JsonObject();
        list.addProperty("total", chosen.size());
        list.add("magazines", magazines);
        request.respond(200, list.toString());
    }

    private static void magazineFile(StandInServer.Request request, JsonObject magazine, String file, String indexName)
            throws IOException {
        if (magazine == null) {
            request.respond(404, "{\"error\":\"no such magazine\"}");
            return;
        }
        // The first character of cover_colour is dropped and the rest is read as a hexadecimal RGB
        // value.
        final int colour = Integer.parseInt(magazine.get("cover_colour").getAsString().substring(1), 16);
        final byte[] body;
        final String type;
        if (file.equals("cover.png")) {
            final int size = Arrays.asList(COVER_SIZES).indexOf(request.query.getOrDefault("size", "medium"));
            if (size < 0) {
                request.respond(404, "{\"error\":\"no such size\"}");
                return;
            }
            body = png(COVER_WIDTHS[size], colour);
            type = "image/png";
        } else if (file.equals("thumbnails.zip")) {
            final List<Integer> pages = new ArrayList<>();
            for (int page = 1; page <= magazine.get("page_count").getAsInt(); page++) {
                pages.add(page);
            }
            body = zip(pages, colour);
            type = "application/zip";
        } else {
            final List<Integer> pages = new ArrayList<>();
            for (JsonElement page : magazine.getAsJsonArray("index_pages")) {
                pages.add(page.getAsInt());
            }
            final boolean archive = indexName.endsWith(".zip");
            // Any index name ending in ".zip" is served as the full archive as long as index_pages
            // is not empty. A single image is served only for "<page>.png" with a listed page.
            if (pages.isEmpty() || !archive && !pages.contains(pageOf(indexName))) {
                request.respond(404, "{\"error\":\"no such index\"}");
                return;
            }
            body = archive ? zip(pages, colour) : png(THUMBNAIL_WIDTH, colour);
            type = archive ? "application/zip" : "image/png";
        }
        request.respond(200, body, type);
    }

    private static JsonObject find(List<JsonObject> catalogue, String owner, String magazineId) {
        for (JsonObject magazine : catalogue) {
            if (magazine.get("owner_id").getAsString().equals(owner)
                    && magazine.get("magazine_id").getAsString().equals(magazineId)) {
                return magazine;
            }
        }
        return null;
    }

    private static int countGroup(List<JsonObject> catalogue, JsonObject magazine) {
        int count = 0;
        for (JsonObject other : catalogue) {
            if (other.get("group_id").equals(magazine.get("group_id"))) {
                count++;
            }
        }
        return count;
    }

    private static boolean contains(JsonArray values, int value) {
        for (JsonElement element : values) {
            if (element.getAsInt() == value) {
                return true;
            }
        }
        return false;
    }

    /** The page of an index image "<page>.png", -1 for another name. */
    private static int pageOf(String name) {
        return name.matches("\\d+\\.png") ? Integer.parseInt(name.substring(0, name.length() - 4)) : -1;
    }

    /** One PNG "<page>.png" per page, each of the colour. */
    private static byte[] zip(List<Integer> pages, int colour) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int page : pages) {
                zip.putNextEntry(new ZipEntry(page + ".png"));
                zip.write(png(THUMBNAIL_WIDTH, colour));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** A PNG of one colour, width wide and 4/3 of that high. */
    private static byte[] png(int width, int colour) throws IOException {
        // For example, a width of 120 gives a height of 120 * 4 / 3 = 160, and 45 gives 60.
        final int height = width * 4 / 3;
        final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, colour);
            }
        }
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }
}
