/*
 * Stand-in for the laboratory server's database: the in-memory store behind LabServer, one list
 * of JSON beans per resource, seeded at start from stubs/server/seed.json and stubs/server/files/.
 */
package fr.raldario.stub.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

final class Store {

    /** The pattern of the app's DateTimeSerializer/DateTimeDeserializer (UTC). */
    static final String DATE_TIME = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    /** A seed date "@N" or "@N HH:mm": N days from the server's start day, at that local time. */
    private static final Pattern RELATIVE_DATE = Pattern.compile("@([+-]?\\d+)(?: (\\d\\d):(\\d\\d))?");

    final ObjectMapper mapper = new ObjectMapper();
    /** When the seeded beans that carry no dateM changed: the whole second before the start. */
    final long seeded = System.currentTimeMillis() / 1000 * 1000 - 1000;
    final String laboratory;
    final Map<String, List<ObjectNode>> tables = new HashMap<>();
    /** Stored files by name: the seeded ones and the uploads. */
    final Map<String, byte[]> files = new HashMap<>();
    private long nextId = 100000;

    Store(final Path pSeed) throws IOException {
        final JsonNode root = mapper.readTree(pSeed.toFile());
        laboratory = root.path("laboratory").asText();
        final Iterator<Map.Entry<String, JsonNode>> it = root.path("tables").fields();
        while (it.hasNext()) {
            final Map.Entry<String, JsonNode> table = it.next();
            for (final JsonNode bean : table.getValue()) {
                table(table.getKey()).add((ObjectNode) resolveDates(bean));
            }
        }
        final Path dir = pSeed.resolveSibling("files");
        if (Files.isDirectory(dir)) {
            try (Stream<Path> list = Files.list(dir)) {
                for (final Path file : (Iterable<Path>) list::iterator) {
                    files.put(file.getFileName().toString(), Files.readAllBytes(file));
                }
            }
        }
    }

    List<ObjectNode> table(final String pName) {
        return tables.computeIfAbsent(pName, k -> new ArrayList<>());
    }

    ObjectNode find(final String pTable, final String pId) {
        for (final ObjectNode bean : table(pTable)) {
            if (bean.path("id").asText().equals(pId)) {
                return bean;
            }
        }
        return null;
    }

    String newId() {
        return Long.toString(nextId++);
    }

    /** Last change of a bean: its dateM, else the seeding. */
    long modified(final ObjectNode pBean) {
        final JsonNode dateM = pBean.get("dateM");
        if (dateM == null || dateM.isNull()) {
            return seeded;
        }
        return dateM.isNumber() ? dateM.asLong() : parse(dateM.asText());
    }

    static String format(final long pTime) {
        final SimpleDateFormat fmt = new SimpleDateFormat(DATE_TIME);
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        return fmt.format(pTime);
    }

    static long parse(final String pDate) {
        final SimpleDateFormat fmt = new SimpleDateFormat(DATE_TIME);
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return fmt.parse(pDate).getTime();
        } catch (final ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private JsonNode resolveDates(final JsonNode pNode) {
        if (pNode.isObject()) {
            final Iterator<Map.Entry<String, JsonNode>> it = pNode.fields();
            while (it.hasNext()) {
                final Map.Entry<String, JsonNode> field = it.next();
                field.setValue(resolveDates(field.getValue()));
            }
        } else if (pNode.isArray()) {
            for (int i = 0; i < pNode.size(); i++) {
                ((com.fasterxml.jackson.databind.node.ArrayNode) pNode).set(i, resolveDates(pNode.get(i)));
            }
        } else if (pNode.isTextual()) {
            final Matcher m = RELATIVE_DATE.matcher(pNode.asText());
            if (m.matches()) {
                final ZoneId zone = ZoneId.systemDefault();
                final LocalDate day = LocalDate.now(zone).plusDays(Long.parseLong(m.group(1)));
                final long time = (m.group(2) == null ? day.atStartOfDay(zone)
                        : day.atTime(Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))).atZone(zone)).toInstant().toEpochMilli();
                return mapper.getNodeFactory().textNode(format(time));
            }
        }
        return pNode;
    }
}
