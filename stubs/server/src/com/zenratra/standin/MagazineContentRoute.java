/*
 * Contents are generated from the catalogue's counts and flags rather than read from stored files:
 * page colours, one full-page scene per article page, links and videos spread round the pages, and
 * the same empty PDF for every page.
 */
package com.zenratra.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

/**
 * Stand-in for the server's magazine contents, made from the catalogue (data/catalogue.json):
 *
 * GET /clientapi/v1/magazines/{id}/content?format=xml: the content XML that magazine.MagazineContent
 * reads, its index included (index.IndexItemList reads it from the same document). With "&t" the
 * teaser: the first TEASER_PAGES pages. Each page has the cover colour; a page up to article_count
 * (where articles_enabled) shows texts and has one scene (x, y, w, h in percent of the page); the
 * link_count links and video_count videos (each in a content box) go round the pages from page 1;
 * the index lists index_pages; crc is the CRC32 of the document written without it.
 *
 * GET /clientapi/v1/magazines/{id}/text?format=xml: the text XML that magazine.search.TextXmlMap
 * reads, one text per page; with "&l" (text only) just the pages that show texts.
 *
 * GET /clientapi/v1/groups/{owner_id}/magazines/{id}/files/{page}.pdf: the page file, a one-page
 * PDF with nothing drawn, for each page 1..page_count.
 */
public class MagazineContentRoute implements StandInServer.Route {

    private static final String CATALOGUE = "catalogue.json";
    static final int TEASER_PAGES = 4;
    private static final Pattern MAGAZINE = Pattern.compile("/clientapi/v1/magazines/(\\d+)/(content|text)");
    private static final Pattern FILE = Pattern.compile("/clientapi/v1/groups/(\\d+)/magazines/(\\d+)/files/(\\d+)\\.pdf");

    @Override
    public String[] prefixes() {
        return new String[] {"/clientapi/v1/magazines/", "/clientapi/v1/groups/"};
    }

    @Override
    public boolean handle(StandInServer server, StandInServer.Request request) throws IOException {
        final Matcher magazine = MAGAZINE.matcher(request.path);
        final Matcher file = FILE.matcher(request.path);
        if (magazine.matches()) {
            final JsonObject found = find(server, null, magazine.group(1));
            if (found == null) {
                request.respond(404, "{\"error\":\"no such magazine\"}");
            } else if (!"xml".equals(request.query.get("format"))) {
                request.respond(400, "{\"error\":\"format must be xml\"}");
            } else {
                final String xml = magazine.group(2).equals("content")
                        ? content(found, request.query.containsKey("t"))
                        : texts(found, request.query.containsKey("l"));
                request.respond(200, xml.getBytes(StandardCharsets.UTF_8), "text/xml; charset=utf-8");
            }
        } else if (file.matches()) {
            final JsonObject found = find(server, file.group(1), file.group(2));
            final int page = Integer.parseInt(file.group(3));
            if (found == null || page < 1 || page > found.get("page_count").getAsInt()) {
                request.respond(404, "{\"error\":\"no such file\"}");
            } else {
                request.respond(200, pdf(), "application/pdf");
            }
        } else {
            return false;
        }
        return true;
    }

    /** The magazine of the catalogue with that id (and owner, where given), or null. */
    private static JsonObject find(StandInServer server, String owner, String magazineId) throws IOException {
        for (JsonElement element : JsonParser.parseString(server.readData(CATALOGUE)).getAsJsonArray()) {
            final JsonObject magazine = element.getAsJsonObject();
            if (magazine.get("magazine_id").getAsString().equals(magazineId)
                    && (owner == null || magazine.get("owner_id").getAsString().equals(owner))) {
                return magazine;
            }
        }
        return null;
    }

    private static int count(JsonObject magazine, String key) {
        return magazine.has(key) ? magazine.get(key).getAsInt() : 0;
    }

    private static boolean showsTexts(JsonObject magazine, int page) {
        return magazine.get("articles_enabled").getAsBoolean() && page <= count(magazine, "article_count");
    }

    private static String content(JsonObject magazine, boolean teaser) {
        final int allPages = magazine.get("page_count").getAsInt();
        final int pages = teaser ? Math.min(TEASER_PAGES, allPages) : allPages;
        final int colour = Integer.parseInt(magazine.get("cover_colour").getAsString().substring(1), 16);
        final List<StringBuilder> objects = new ArrayList<>();
        // Objects are spread over all pages, even for a teaser, so those that fall beyond the
        // teaser's pages are dropped. For example, with 12 links and 10 pages, pages 1 and 2 get
        // two links each; a 4-page teaser shows only the links on pages 1 to 4.
        for (int page = 0; page < allPages; page++) {
            objects.add(new StringBuilder());
        }
        for (int link = 0; link < count(magazine, "link_count"); link++) {
            objects.get(link % allPages).append("<object type=\"link\"/>");
        }
        for (int video = 0; video < count(magazine, "video_count"); video++) {
            objects.get(video % allPages).append("<object type=\"contentbox\" effect=\"fade\"><objects>")
                    .append("<object type=\"video\" player=\"inline\"/></objects></object>");
        }
        final StringBuilder body = new StringBuilder();
        body.append("<settings startWith2Pages=\"0\" animation=\"none\"/><pages>");
        for (int page = 1; page <= pages; page++) {
            body.append("<page id=\"").append(page).append("\" color=\"").append(colour).append('"');
            if (showsTexts(magazine, page)) {
                body.append(" showTexts=\"1\"");
            }
            body.append('>');
            if (objects.get(page - 1).length() > 0) {
                body.append("<objects>").append(objects.get(page - 1)).append("</objects>");
            }
            if (showsTexts(magazine, page)) {
                body.append("<scenes><magazinePageScene name=\"article ").append(page)
                        .append("\" x=\"0\" y=\"0\" w=\"100\" h=\"100\"/></scenes>");
            }
            body.append("</page>");
        }
        body.append("</pages><backObjects/>");
        if (magazine.get("has_index").getAsBoolean()) {
            body.append("<index>");
            for (JsonElement page : magazine.getAsJsonArray("index_pages")) {
                // Index entries for pages beyond the served page count are left out, so a teaser's
                // index lists only its own pages.
                if (page.getAsInt() <= pages) {
                    body.append("<item from=\"").append(page.getAsInt()).append("\" title=\"")
                            .append(escape(magazine.get("magazine_title").getAsString())).append(", page ")
                            .append(page.getAsInt()).append("\"/>");
                }
            }
            body.append("</index>");
        }
        final String attributes = " id=\"" + magazine.get("magazine_id").getAsString() + "\" ownerId=\""
                + magazine.get("owner_id").getAsInt() + "\" groupId=\"" + magazine.get("group_id").getAsInt()
                + "\" pageCount=\"" + pages + "\"";
        // The CRC covers the magazine element without the XML declaration and without the crc
        // attribute. The attribute is then inserted after pageCount, so a reader must remove it
        // again to check the value.
        final CRC32 crc = new CRC32();
        crc.update(("<magazine" + attributes + ">" + body + "</magazine>").getBytes(StandardCharsets.UTF_8));
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<magazine" + attributes + " crc=\"" + crc.getValue()
                + "\">" + body + "</magazine>";
    }

    private static String texts(JsonObject magazine, boolean textOnly) {
        final String title = escape(magazine.get("magazine_title").getAsString());
        final StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<texts>");
        for (int page = 1; page <= magazine.get("page_count").getAsInt(); page++) {
            final boolean article = showsTexts(magazine, page);
            if (textOnly && !article) {
                continue;
            }
            xml.append("<text page=\"").append(page).append("\">").append(title).append(", page ").append(page);
            if (article) {
                xml.append(": article ").append(page).append(" of ").append(count(magazine, "article_count"));
            }
            xml.append("</text>");
        }
        return xml.append("</texts>").toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A PDF of one empty A4 page, its cross-reference table computed. */
    private static byte[] pdf() {
        final String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] >>",
        };
        final StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        final StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            // Each xref entry records the offset at which its object starts. Since the text is
            // ASCII, character counts equal byte offsets. Entry 0 is the fixed head of the free
            // list.
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        final int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\n")
                .append("startxref\n").append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.US_ASCII);
    }
}
