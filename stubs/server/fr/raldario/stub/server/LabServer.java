/*
 * Stand-in for the laboratory's REST server: the "<laboratory>/cxf/5.5/" web service that the rest
 * DAOs (fr.raldario.*.dao.rest) call. It listens on loopback only and serves the seeded Store:
 * Basic authentication against the seeded users, ListResponse {beans, size, lastUpdateDate} lists
 * filtered by their path ids, paged by position/quantity and cut by If-Modified-Since, creations,
 * updates, deletions, file uploads and downloads.
 *
 * Run: mvn -q test-compile exec:java -Dexec.classpathScope=test
 *      -Dexec.mainClass=fr.raldario.stub.server.LabServer -Dexec.args=PORT
 * then point the app at the printed URL (Environment.URL).
 */
package fr.raldario.stub.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public final class LabServer {

    private static final String API = "/cxf/5.5/";

    /** Nested beans sent as {"id": ..} only, expanded from these tables on the way out. */
    private static final Map<String, String> REFS = Map.of("patient", "patient", "sampler", "user", "driver", "user",
            "deposit", "enterprise");

    private static final List<Route> ROUTES = new ArrayList<>();

    private static HttpServer server;
    private static Store store;

    private LabServer() {
    }

    /** Starts the server on the port given (or the "server.port" setting) and prints the URL to give the app. */
    public static void main(final String[] pArgs) throws IOException {
        final int port = start(Integer.parseInt(pArgs.length > 0 ? pArgs[0] : System.getProperty("server.port", "8080")));
        System.out.println("http://localhost:" + port + "/%1$s");
    }

    /**
     * Starts the server on loopback, port 0 taking a free one. It keeps what it holds across a stop and a start;
     * a first start (or one after reset) seeds it from the "server.seed" setting, else stubs/server/seed.json.
     *
     * @return the port listened on
     */
    public static synchronized int start(final int pPort) throws IOException {
        stop();
        if (store == null) {
            store = new Store(Paths.get(System.getProperty("server.seed", "stubs/server/seed.json")));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), pPort), 0);
        server.createContext("/", LabServer::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Stops the server and drops what it holds, as a new installation: the next start seeds it again. */
    public static synchronized void reset() {
        stop();
        store = null;
    }

    /** The laboratory gives the user of this login a new password, as its own administration does. */
    public static synchronized void password(final String pLogin, final String pPassword) {
        first("user", b -> b.path("mnemonic").asText().equalsIgnoreCase(pLogin)).put("password", pPassword);
    }

    /** The laboratory whose name the URL carries. */
    public static String laboratory() {
        return store.laboratory;
    }

    // ---------------------------------------------------------------- routes

    static {
        // core
        get("catalog/types/{type}", c -> list(c, "catalog", in("type", c.var("type"))));
        get("catalog/type/{type}", c -> list(c, "catalog", eq("type", c.var("type"))));
        get("catalog/{id}", c -> lookup(c, "catalog", eq("id", c.var("id"))));
        get("catalogTranslate/types/{type}", c -> list(c, "catalogTranslate", in("type", c.var("type"))));
        get("color", c -> list(c, "color", b -> true));
        get("enterprise", c -> list(c, "enterprise", b -> true));
        get("enterprise/entityType/{entityType}", c -> list(c, "enterprise", eq("entityType", c.var("entityType"))));
        get("entityComment/sampler/{samplerPK}", c -> list(c, "entityComment", eq("sourceId", c.var("samplerPK"))));
        get("land", c -> list(c, "land", b -> true));
        get("video", c -> list(c, "video", b -> true));
        // a view is kept under its user's id, which the app filters on
        get("videoSeen", c -> list(c, "videoSeen", eq("userC", c.user.path("id").asText())));
        post("videoSeen", c -> create(c, "videoSeen", b -> b.put("userC", c.user.path("id").asText())));
        get("form/{id}", c -> lookup(c, "form", eq("id", c.var("id"))));
        get("formCatalogTranslate/forms/{ids}", c -> list(c, "formCatalogTranslate",
                in("formCatalogId", nestedIds("form", c.var("ids"), "formCatalogs"))));
        get("formFieldTranslate/forms/{ids}", c -> list(c, "formFieldTranslate",
                in("formFieldId", nestedIds("form", c.var("ids"), "fields"))));
        post("fact", c -> create(c, "fact", null));
        put("fact/{id}", c -> update(c, "fact", c.var("id")));
        get("fact/multiPhotos/appointment/{appointment}/patient/{patient}", c -> list(c, "fact",
                eq("entityPk", c.var("patient")).and("0".equals(c.var("appointment")) ? b -> true : eq("fatherId", c.var("appointment")))));
        get("fact/multiPhotos/sampler/{samplerId}", c -> list(c, "fact", in("entityPk", patientsOf(c.var("samplerId")))));
        get("user/connect", c -> connect(c, false));
        put("user/{id}", c -> update(c, "user", c.var("id")));
        // an appointment is a fact too, whose enclosure is its prescription
        get("enclosure/file/fact/{factPK}", c -> {
            final ObjectNode fact = store.find("fact", c.var("factPK"));
            final ObjectNode appointment = store.find("appointment", c.var("factPK"));
            return fact != null ? file(fact.path("enclosure")) : appointment != null ? file(appointment.path("prescription"))
                    : error(404, "Unknown fact");
        });
        get("enclosure/file/{id}", c -> file(enclosure(c.var("id"))));
        get("enclosure/image/{id}", c -> file(enclosure(c.var("id"))));
        post("enclosure/file", c -> upload(c, ""));
        post("log", c -> upload(c, "log/"));
        get("application/updateAvailable/{version}", c -> update(c.var("version")) ? new Reply(204, null, new byte[0])
                : error(404, "No update"));
        get("application/update/{version}", c -> update(c.var("version")) ? new Reply(200, "application/octet-stream",
                store.files.get(application().path("apk").asText()))
                : error(404, "No update"));
        // slc_med_core
        get("biologyAnalysis/laboratory/{laboratoryId}", c -> list(c, "biologyAnalysis", eq("laboratoryPk", c.var("laboratoryId"))));
        get("medication", c -> list(c, "medication", b -> true));
        // a patient that a sampler creates becomes one of that sampler's patients, in its establishment
        post("patient", c -> create(c, "patient", b -> {
            final ObjectNode link = store.mapper.createObjectNode().put("id", store.newId()).put("dateM", b.path("dateM").asText());
            link.putObject("patient").put("id", b.path("id").asText());
            link.putObject("sampler").put("id", c.user.path("id").asText());
            link.put("establishmentSampleId", c.user.path("establishmentSamplerId").asLong());
            store.table("patientSampler").add(link);
        }));
        put("patient/{id}", c -> update(c, "patient", c.var("id")));
        get("patient/sampler/{samplerId}", c -> list(c, "patient", in("id", patientsOf(c.var("samplerId")))));
        post("patient/externalPK", c -> create(c, "patient", null));
        // an unknown external key is a 404, which the scanner reads as "not on the server"
        get("patient/externalPK/{externalPK}", c -> found(c, "patient", eq("externalPk", c.var("externalPK"))));
        put("patient/externalPK/{externalPK}", c -> {
            final ObjectNode patient = first("patient", eq("externalPk", c.var("externalPK")));
            return patient == null ? error(404, "Unknown patient") : update(c, "patient", patient.path("id").asText());
        });
        // a scanned patient code carries the patient's external key (sent URL-encoded twice)
        get("patient/trsChf/{version}/{data}", c -> found(c, "patient", eq("externalPk", decode(c.var("data")))));
        // thuit_core
        get("aes/pdf", c -> unlessMatch(c, "aes.pdf", "application/pdf"));
        get("aes/{samplerPK}", c -> list(c, "aes", eq("samplerId", c.var("samplerPK"))));
        get("analysisResultHeader/sampler/{samplerPK}", c -> list(c, "analysisResultHeader", eq("samplerId", c.var("samplerPK"))));
        get("appointment/sampler/{samplerID}", c -> list(c, "appointment", eq("samplerId", c.var("samplerID"))));
        // a scanned appointment code carries the appointment's report number (sent URL-encoded twice)
        get("appointment/infpat/{version}/{data}", c -> found(c, "appointment", eq("reportId", decode(c.var("data")))));
        get("appointment/{id}", c -> lookup(c, "appointment", eq("id", c.var("id"))));
        // a kit barcode belongs to one appointment only
        post("appointment", c -> barcodeUsed(c.bean(), null) ? error(400, "Barcode already used") : create(c, "appointment", null));
        put("appointment/{id}", c -> barcodeUsed(c.bean(), c.var("id")) ? error(400, "Barcode already used")
                : update(c, "appointment", c.var("id")));
        delete("appointment/{id}", c -> remove("appointment", c.var("id")));
        get("article", c -> list(c, "article", b -> true));
        get("autoLogin/{samplerPk}", c -> lookup(c, "autoLogin", eq("samplerId", c.var("samplerPk"))));
        get("barCodeParam", c -> list(c, "barCodeParam", b -> true));
        get("contener", c -> list(c, "contener", b -> true));
        // discounts are offered to the holders of a partner account; the app shows the answer as the whole list
        get("discount/{externalPk}", c -> lookup(c, "discount",
                b -> first("samplerPasserelle", eq("vpPk", c.var("externalPk"))) != null));
        get("device/logo", c -> unlessMatch(c, "logo.png", "application/octet-stream"));
        get("device", c -> lookup(c, "device", eq("type", c.query.get("type")).and(eq("serialNumber", c.query.get("serialNumber")))));
        post("device", c -> create(c, "device", null));
        put("device/{id}", c -> update(c, "device", c.var("id")));
        post("dmdivResult", c -> create(c, "dmdivResult", null));
        get("driver/{id}", c -> lookup(c, "user", eq("id", c.var("id"))));
        put("driver/{id}", c -> update(c, "user", c.var("id")));
        get("establishmentSample", c -> list(c, "establishmentSample", b -> true));
        get("establishmentSample/alternateSampler/{samplerId}", c -> {
            final ObjectNode sampler = store.find("user", c.var("samplerId"));
            final Set<String> ids = new HashSet<>();
            if (sampler != null) {
                sampler.path("samplerEstablishmentList").forEach(l -> ids.add(l.path("establishmentSampleId").asText()));
            }
            return list(c, "establishmentSample", in("id", ids));
        });
        get("establishmentSample/{id}", c -> lookup(c, "establishmentSample", eq("id", c.var("id"))));
        post("order", c -> create(c, "order", null));
        get("order/sampler/{samplerPK}", c -> list(c, "order", eq("samplerId", c.var("samplerPK"))));
        get("passerelleParams", c -> lookup(c, "passerelleParams", b -> true));
        get("patientSampler/sampler/{samplerId}", c -> list(c, "patientSampler", b -> b.path("sampler").path("id").asText().equals(c.var("samplerId"))));
        get("racing", c -> list(c, "racing", b -> true));
        get("racing/type/{typeId}", c -> list(c, "racing", eq("typeId", c.var("typeId"))));
        get("racing/{id}", c -> lookup(c, "racing", eq("id", c.var("id"))));
        get("sampler/connect", c -> connect(c, true));
        get("sampler/{id}", c -> lookup(c, "user", eq("id", c.var("id"))));
        put("sampler/{id}", c -> update(c, "user", c.var("id")));
        // a partner account is keyed by its sampler, gets its partner key, and its login (e-mail) must be free
        post("samplerPasserelle", c -> first("samplerPasserelle", eq("login", c.bean().path("login").asText())) != null
                ? error(500, "Login already used") : create(c, "samplerPasserelle", b -> {
            b.put("id", b.path("samplerPasserelleId").asText());
            if (b.path("vpPk").asText("").isEmpty()) {
                b.put("vpPk", "VP" + store.newId());
            }
        }));
        get("samplerPasserelle/sampler/{samplerPk}", c -> lookup(c, "samplerPasserelle", eq("samplerPasserelleId", c.var("samplerPk"))));
        put("samplerPasserelle/{id}", c -> update(c, "samplerPasserelle", c.var("id")));
        get("applicationParams/application/{name}", c -> lookup(c, "applicationParams", eq("application", c.var("name"))));
        get("tour", c -> list(c, "tour", b -> true));
        get("tour/traction/{racingId}", c -> list(c, "tour", eq("racingId", c.var("racingId"))));
        post("tour", c -> create(c, "tour", null));
        put("tour/{id}", c -> update(c, "tour", c.var("id")));
        get("vehicle", c -> list(c, "vehicle", b -> true));
    }

    // ---------------------------------------------------------------- request handling

    private static void handle(final HttpExchange pExchange) throws IOException {
        Reply reply;
        try {
            reply = dispatch(pExchange);
        } catch (final RuntimeException | IOException e) {
            reply = error(500, String.valueOf(e));
        }
        pExchange.getResponseHeaders().set("Connection", "close");
        if (reply.type != null) {
            pExchange.getResponseHeaders().set("Content-Type", reply.type);
        }
        final byte[] body = reply.body == null ? new byte[0] : reply.body;
        pExchange.sendResponseHeaders(reply.status, reply.status == 204 || body.length == 0 ? -1 : body.length);
        try (OutputStream out = pExchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Reply dispatch(final HttpExchange pExchange) throws IOException {
        final String path = pExchange.getRequestURI().getRawPath();
        final String prefix = "/" + store.laboratory + API;
        if (!path.toLowerCase().startsWith(prefix.toLowerCase())) {
            return error(404, "Unknown laboratory");
        }
        final String[] segments = path.substring(prefix.length()).split("/", -1);
        for (int i = 0; i < segments.length; i++) {
            segments[i] = decode(segments[i].replace("+", "%2B"));
        }
        for (final Route route : ROUTES) {
            final Map<String, String> vars = route.match(pExchange.getRequestMethod(), segments);
            if (vars != null) {
                final Call call = new Call(pExchange, vars);
                if (call.user == null) {
                    return error(401, "Bad login or password");
                }
                return route.action.run(call);
            }
        }
        return error(404, "Unknown resource");
    }

    private static Reply connect(final Call pCall, final boolean pSampler) throws IOException {
        final String role = pCall.user.path("roleCode").asText();
        if (pSampler && !role.startsWith("PRELEV")) {
            return error(401, "Not a sampler");
        }
        final JsonNode dateO = pCall.user.get("dateO");
        if (dateO != null && dateO.isTextual() && Store.parse(dateO.asText()) < System.currentTimeMillis()) {
            return error(409, "Account disabled");
        }
        return listOf(List.of(pCall.user), 1);
    }

    /** A list: the beans changed since If-Modified-Since, paged by position and quantity. */
    private static Reply list(final Call pCall, final String pTable, final Predicate<ObjectNode> pFilter) throws IOException {
        return list(pCall, pTable, pFilter, pCall.ifModifiedSince());
    }

    /** A look-up by key: answers the beans whatever their date, as the app needs them at every login. */
    private static Reply lookup(final Call pCall, final String pTable, final Predicate<ObjectNode> pFilter) throws IOException {
        return list(pCall, pTable, pFilter, Long.MIN_VALUE);
    }

    private static Reply list(final Call pCall, final String pTable, final Predicate<ObjectNode> pFilter, final long pSince)
            throws IOException {
        final List<ObjectNode> found = store.table(pTable).stream()
                .filter(pFilter).filter(b -> store.modified(b) >= pSince).collect(Collectors.toList());
        final int position = Math.min(Integer.parseInt(pCall.query.getOrDefault("position", "0")), found.size());
        final int quantity = Integer.parseInt(pCall.query.getOrDefault("quantity", "0"));
        final int end = quantity > 0 ? Math.min(found.size(), position + quantity) : found.size();
        return listOf(found.subList(position, end), found.size());
    }

    /** A list of the first bean matching (a look-up of a scanned code), or 404 with an error message. */
    private static Reply found(final Call pCall, final String pTable, final Predicate<ObjectNode> pFilter) throws IOException {
        final ObjectNode bean = first(pTable, pFilter);
        return bean == null ? error(404, "Nothing found for this code") : listOf(List.of(bean), 1);
    }

    private static Reply listOf(final List<ObjectNode> pBeans, final int pSize) throws IOException {
        final ObjectNode response = store.mapper.createObjectNode();
        final ArrayNode beans = response.putArray("beans");
        pBeans.forEach(b -> beans.add(out(b, null, 0)));
        response.put("size", pSize);
        response.put("lastUpdateDate", Store.format(System.currentTimeMillis()));
        return new Reply(200, "application/json;charset=UTF-8", store.mapper.writeValueAsBytes(response));
    }

    /** POST: stores the bean under a new server id (or the id of the bean of the same uuid). */
    private static Reply create(final Call pCall, final String pTable, final Consumer<ObjectNode> pHook) throws IOException {
        final ObjectNode bean = pCall.bean();
        final ObjectNode same = first(pTable, b -> b.hasNonNull("uuid") && b.get("uuid").equals(bean.get("uuid")));
        if (same != null) {
            return update(pCall, pTable, same.path("id").asText());
        }
        bean.put("id", store.newId());
        bean.put("dateC", Store.format(System.currentTimeMillis()));
        bean.put("userC", pCall.login());
        stamp(pCall, bean);
        if (pHook != null) {
            pHook.accept(bean);
        }
        store.table(pTable).add(bean);
        return listOf(List.of(bean), 1);
    }

    /** PUT: replaces the bean of that id. */
    private static Reply update(final Call pCall, final String pTable, final String pId) throws IOException {
        final List<ObjectNode> table = store.table(pTable);
        final ObjectNode old = store.find(pTable, pId);
        if (old == null) {
            return error(404, "Unknown " + pTable + " " + pId);
        }
        final ObjectNode bean = pCall.bean();
        bean.put("id", pId);
        for (final String kept : new String[]{"dateC", "userC", "password", "roleCode"}) {
            if (old.has(kept)) {
                bean.set(kept, old.get(kept));
            }
        }
        stamp(pCall, bean);
        table.set(table.indexOf(old), bean);
        return listOf(List.of(bean), 1);
    }

    private static Reply remove(final String pTable, final String pId) {
        final ObjectNode old = store.find(pTable, pId);
        if (old == null) {
            return error(404, "Unknown " + pTable + " " + pId);
        }
        store.table(pTable).remove(old);
        return new Reply(200, null, null);
    }

    /** Sets the modification stamp, and gives a server id to the nested beans that have none. */
    private static void stamp(final Call pCall, final ObjectNode pBean) {
        pBean.put("dateM", Store.format(System.currentTimeMillis()));
        pBean.put("userM", pCall.login());
        pBean.forEach(LabServer::giveIds);
    }

    private static void giveIds(final JsonNode pNode) {
        if (pNode.isObject()) {
            if (pNode.has("uuid") && !pNode.hasNonNull("id")) {
                ((ObjectNode) pNode).put("id", store.newId());
            }
            pNode.forEach(LabServer::giveIds);
        } else if (pNode.isArray()) {
            pNode.forEach(LabServer::giveIds);
        }
    }

    /** Copy of a bean as sent: passwords left out, {"id"} references expanded. */
    private static JsonNode out(final JsonNode pNode, final String pKey, final int pDepth) {
        if (pNode.isObject()) {
            JsonNode bean = pNode;
            if (pKey != null && REFS.containsKey(pKey) && pNode.size() == 1 && pNode.has("id") && pDepth < 4) {
                final ObjectNode full = store.find(REFS.get(pKey), pNode.get("id").asText());
                bean = full == null ? pNode : full;
            }
            final ObjectNode copy = store.mapper.createObjectNode();
            bean.fields().forEachRemaining(e -> {
                if (!"password".equals(e.getKey())) {
                    copy.set(e.getKey(), out(e.getValue(), e.getKey(), pDepth + 1));
                }
            });
            return copy;
        }
        if (pNode.isArray()) {
            final ArrayNode copy = store.mapper.createArrayNode();
            pNode.forEach(n -> copy.add(out(n, pKey, pDepth + 1)));
            return copy;
        }
        return pNode;
    }

    // ---------------------------------------------------------------- files

    /** Finds the enclosure of that id, on its own or inside any stored bean. */
    private static JsonNode enclosure(final String pId) {
        for (final List<ObjectNode> table : store.tables.values()) {
            for (final ObjectNode bean : table) {
                final JsonNode found = findEnclosure(bean, pId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static JsonNode findEnclosure(final JsonNode pNode, final String pId) {
        if (pNode.isObject() && pNode.path("id").asText().equals(pId)
                && (pNode.has("originalFileName") || pNode.has("currentFileName"))) {
            return pNode;
        }
        for (final JsonNode child : pNode) {
            final JsonNode found = findEnclosure(child, pId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static Reply file(final JsonNode pEnclosure) {
        if (pEnclosure == null || pEnclosure.isMissingNode()) {
            return error(404, "Unknown enclosure");
        }
        byte[] data = store.files.get(pEnclosure.path("currentFileName").asText());
        if (data == null) {
            data = store.files.get(pEnclosure.path("originalFileName").asText());
        }
        return data == null ? error(404, "File not received") : new Reply(200, "application/octet-stream", data);
    }

    /** Stores the "file" part of a multipart upload under its file name. */
    private static Reply upload(final Call pCall, final String pFolder) {
        final String type = pCall.exchange.getRequestHeaders().getFirst("Content-Type");
        final int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) {
            return error(400, "Multipart expected");
        }
        final byte[] delimiter = ("--" + type.substring(at + 9).split(";")[0].replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        final byte[] body = pCall.body;
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            final int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            final int next = indexOf(body, delimiter, start + delimiter.length);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            final String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            if (headers.contains("name=\"file\"")) {
                final int n = headers.indexOf("filename=\"");
                final String name = n < 0 ? store.newId() : headers.substring(n + 10, headers.indexOf('"', n + 10));
                store.files.put(pFolder + name, Arrays.copyOfRange(body, headersEnd + 4, next - 2));
                return new Reply(200, null, null);
            }
            start = next;
        }
        return error(400, "No file part");
    }

    /** A stored file, or an empty body when the If-None-Match MD5 says the client has it already. */
    private static Reply unlessMatch(final Call pCall, final String pName, final String pType) {
        final byte[] data = store.files.get(pName);
        if (data == null) {
            return error(404, "No file");
        }
        if (md5(data).equalsIgnoreCase(String.valueOf(pCall.exchange.getRequestHeaders().getFirst("If-None-Match")))) {
            return new Reply(200, pType, null);
        }
        return new Reply(200, pType, data);
    }

    private static String md5(final byte[] pData) {
        try {
            final StringBuilder hex = new StringBuilder();
            for (final byte b : MessageDigest.getInstance("MD5").digest(pData)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (final NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int indexOf(final byte[] pData, final byte[] pPart, final int pFrom) {
        outer:
        for (int i = pFrom; i <= pData.length - pPart.length; i++) {
            for (int j = 0; j < pPart.length; j++) {
                if (pData[i + j] != pPart[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- helpers

    private static JsonNode application() {
        final ObjectNode app = first("application", b -> true);
        return app == null ? store.mapper.createObjectNode() : app;
    }

    /** An update exists when the seeded application version differs and its apk is stored. */
    private static boolean update(final String pVersion) {
        final JsonNode app = application();
        return app.hasNonNull("version") && !app.get("version").asText().equals(pVersion)
                && store.files.containsKey(app.path("apk").asText());
    }

    /** The patients of a sampler: its patient links and the patients of its appointments. */
    private static Set<String> patientsOf(final String pSamplerId) {
        final Set<String> ids = new HashSet<>();
        for (final ObjectNode link : store.table("patientSampler")) {
            if (link.path("sampler").path("id").asText().equals(pSamplerId)) {
                ids.add(link.path("patient").path("id").asText());
            }
        }
        for (final ObjectNode appointment : store.table("appointment")) {
            if (appointment.path("samplerId").asText().equals(pSamplerId)) {
                ids.add(appointment.path("patient").path("id").asText());
            }
        }
        return ids;
    }

    /** True when another appointment (not pId, nor of the same uuid) holds one of the kit barcodes of pAppointment. */
    private static boolean barcodeUsed(final ObjectNode pAppointment, final String pId) {
        final Set<String> numbers = new HashSet<>();
        pAppointment.path("barcodeList").forEach(b -> numbers.add(b.path("number").asText()));
        for (final ObjectNode other : store.table("appointment")) {
            if (!other.path("id").asText().equals(pId)
                    && !(other.hasNonNull("uuid") && other.get("uuid").equals(pAppointment.get("uuid")))) {
                for (final JsonNode barcode : other.path("barcodeList")) {
                    if (numbers.contains(barcode.path("number").asText())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Ids of the beans nested under pField in the beans of pTable whose ids are listed. */
    private static Set<String> nestedIds(final String pTable, final String pIds, final String pField) {
        final Set<String> ids = new HashSet<>();
        for (final String id : pIds.split("#")) {
            final ObjectNode bean = store.find(pTable, id);
            if (bean != null) {
                bean.path(pField).forEach(n -> ids.add(n.path("id").asText()));
            }
        }
        return ids;
    }

    private static ObjectNode first(final String pTable, final Predicate<ObjectNode> pFilter) {
        return store.table(pTable).stream().filter(pFilter).findFirst().orElse(null);
    }

    private static Predicate<ObjectNode> eq(final String pField, final String pValue) {
        return b -> pValue == null || b.path(pField).asText().equals(pValue);
    }

    private static Predicate<ObjectNode> in(final String pField, final String pValues) {
        return in(pField, new HashSet<>(Arrays.asList(pValues.split("#"))));
    }

    private static Predicate<ObjectNode> in(final String pField, final Set<String> pValues) {
        return b -> pValues.contains(b.path(pField).asText());
    }

    private static String decode(final String pText) {
        return URLDecoder.decode(pText, StandardCharsets.UTF_8);
    }

    private static Reply error(final int pStatus, final String pMessage) {
        final ObjectNode body = store.mapper.createObjectNode().put("message", pMessage);
        return new Reply(pStatus, "application/json;charset=UTF-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void get(final String pPath, final Action pAction) {
        ROUTES.add(new Route("GET", pPath, pAction));
    }

    private static void post(final String pPath, final Action pAction) {
        ROUTES.add(new Route("POST", pPath, pAction));
    }

    private static void put(final String pPath, final Action pAction) {
        ROUTES.add(new Route("PUT", pPath, pAction));
    }

    private static void delete(final String pPath, final Action pAction) {
        ROUTES.add(new Route("DELETE", pPath, pAction));
    }

    private interface Action {
        Reply run(Call pCall) throws IOException;
    }

    private static final class Route {
        final String method;
        final String[] parts;
        final Action action;

        Route(final String pMethod, final String pPath, final Action pAction) {
            method = pMethod;
            parts = pPath.split("/");
            action = pAction;
        }

        /** The path variables when the request is this route's, else null. */
        Map<String, String> match(final String pMethod, final String[] pSegments) {
            if (!method.equals(pMethod) || parts.length != pSegments.length) {
                return null;
            }
            final Map<String, String> vars = new HashMap<>();
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].startsWith("{")) {
                    vars.put(parts[i].substring(1, parts[i].length() - 1), pSegments[i]);
                } else if (!parts[i].equals(pSegments[i])) {
                    return null;
                }
            }
            return vars;
        }
    }

    private static final class Call {
        final HttpExchange exchange;
        final Map<String, String> vars;
        final Map<String, String> query = new HashMap<>();
        final ObjectNode user;
        final byte[] body;

        Call(final HttpExchange pExchange, final Map<String, String> pVars) throws IOException {
            exchange = pExchange;
            vars = pVars;
            final String raw = pExchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (final String pair : raw.split("&")) {
                    final int eq = pair.indexOf('=');
                    if (eq > 0) {
                        query.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
                    }
                }
            }
            body = pExchange.getRequestBody().readAllBytes();
            user = authenticate(pExchange.getRequestHeaders().getFirst("Authorization"));
        }

        /** The seeded user of the Basic credentials (login = mnemonic, clear password), or null. */
        private static ObjectNode authenticate(final String pHeader) {
            if (pHeader == null || !pHeader.startsWith("Basic ")) {
                return null;
            }
            // the app's Base64.DEFAULT ends the value with a line feed
            final String[] credentials = new String(Base64.getMimeDecoder().decode(pHeader.substring(6).trim()),
                    StandardCharsets.UTF_8).split(":", 2);
            final ObjectNode user = first("user", b -> b.path("mnemonic").asText().equalsIgnoreCase(credentials[0]));
            return user != null && credentials.length == 2 && user.path("password").asText().equals(credentials[1]) ? user : null;
        }

        String var(final String pName) {
            return vars.get(pName);
        }

        String login() {
            return user.path("mnemonic").asText();
        }

        ObjectNode bean() throws IOException {
            return (ObjectNode) store.mapper.readTree(body);
        }

        long ifModifiedSince() {
            final String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
            return since == null ? Long.MIN_VALUE
                    : ZonedDateTime.parse(since.trim(), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
        }
    }

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(final int pStatus, final String pType, final byte[] pBody) {
            status = pStatus;
            type = pType;
            body = pBody;
        }
    }
}
