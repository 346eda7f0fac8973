/*
 * A small working replacement for the backup web service (the maker's server, which can't be reached
 * here). It takes the posted JSON array of policy records, keeps them per SA_AgencyCode in DIR (one file
 * per agency code, AGENCYCODE.json, replaced by each backup) and answers a JSON array of strings: each
 * agency code of the post followed by the number of policies it now keeps for it. A body that is not a
 * JSON array of flat records gets status 400.
 *
 * Run: java stubs/BackupServer.java PORT DIR   (port 0 takes a free one; the port is printed)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackupServer {
    static final Pattern RECORD = Pattern.compile("\\{[^{}]*\\}");
    static final Pattern AGENCY_CODE = Pattern.compile("\"SA_AgencyCode\"\\s*:\\s*\"([^\"]*)\"");

    public static void main(String[] args) throws IOException {
        Path dir = Files.createDirectories(Paths.get(args[1]));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", x -> backup(x, dir));
        server.start();
        System.out.println("Listening on port " + server.getAddress().getPort());
    }

    static synchronized void backup(HttpExchange x, Path dir) throws IOException {
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        String shape = RECORD.matcher(body).replaceAll("{}").replaceAll("\\s", "");
        if (!shape.matches("\\[(\\{\\}(,\\{\\})*)?\\]")) {
            reply(x, 400, "[\"not a JSON array of records\"]");
            return;
        }
        Map<String, List<String>> byAgency = new LinkedHashMap<>();
        for (Matcher record = RECORD.matcher(body); record.find(); ) {
            Matcher code = AGENCY_CODE.matcher(record.group());
            byAgency.computeIfAbsent(code.find() ? code.group(1) : "", k -> new ArrayList<>()).add(record.group());
        }
        StringBuilder answer = new StringBuilder("[");
        for (Map.Entry<String, List<String>> agency : byAgency.entrySet()) {
            String file = agency.getKey().replaceAll("[^A-Za-z0-9_-]", "_") + ".json";
            Files.writeString(dir.resolve(file), "[" + String.join(",", agency.getValue()) + "]");
            answer.append(answer.length() > 1 ? "," : "").append('"').append(agency.getKey().replace("\"", ""))
                    .append("\",\"").append(agency.getValue().size()).append('"');
            System.out.println("Kept " + agency.getValue().size() + " policies for " + agency.getKey());
        }
        reply(x, 200, answer.append(']').toString());
    }

    static void reply(HttpExchange x, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(status, body.length);
        x.getResponseBody().write(body);
        x.close();
    }
}
