/*
 * Stand-in for the agent portal, a sign-in and data service that can't be had here. It answers the four
 * paths that MainActivity calls over plain HTTP, from a CSV of agents and their policies, with bodies in
 * the portal's encoding (base64 without padding, reversed, base64 again). The password comes
 * RSA-encrypted with a key whose private half nobody has, so it is not checked.
 *
 * Run: java stubs/PortalServer.java PORT DATAFILE   (port 0 takes a free one; the port is printed)
 * DATAFILE: header line, then userId,dob,policyNumber,fullName,doc,sumAssured,policyTerm,paymentMode,
 * premiumAmount,planNumber,policyStatus,firstUnpaid per line.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PortalServer {
    static final String[] POLICY_FIELDS = {"policyNumber", "fullName", "doc", "sumAssured", "policyTerm",
            "paymentMode", "premiumAmount", "planNumber", "policyStatus", "firstUnpaid"};
    static final Map<String, String> dobs = new HashMap<>();
    static final Map<String, List<String[]>> policies = new HashMap<>();
    /** idamId to {userId, otpReference, otp} of a sign-in that waits for its OTP. */
    static final Map<String, String[]> pending = new ConcurrentHashMap<>();
    /** Issued access token to userId. */
    static final Map<String, String> tokens = new ConcurrentHashMap<>();
    static final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws IOException {
        List<String> lines = Files.readAllLines(Paths.get(args[1]), StandardCharsets.UTF_8);
        for (String line : lines.subList(1, lines.size())) {
            if (line.isBlank()) {
                continue;
            }
            String[] f = line.split(",", -1);
            dobs.put(f[0], f[1]);
            policies.computeIfAbsent(f[0], k -> new ArrayList<>()).add(java.util.Arrays.copyOfRange(f, 2, 12));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/BFFService/v1.0/login/authenticate", x -> reply(x, authenticate(request(x))));
        server.createContext("/BFFService/login/validateotp", x -> reply(x, validateOtp(request(x))));
        server.createContext("/BFFService/login/validate/secure", x -> reply(x, tokens.containsKey(token(x))
                ? "{\"status\":\"200\",\"message\":\"Authentication Suceess\"}" : unauthorized()));
        server.createContext("/AgentBFFService/agents/policysearch", x -> reply(x, policySearch(tokens.get(token(x)))));
        server.start();
        System.out.println("Listening on port " + server.getAddress().getPort());
    }

    static String authenticate(String body) {
        String userId = field(body, "userId");
        String dob = field(body, "dob");
        if (!dobs.containsKey(userId)) {
            return "{\"status\":\"401\",\"message\":\"Invalid UserID/Password\"}";
        }
        if (!(dobs.get(userId) + "T00:00:00").equals(dob)) {
            return "{\"status\":\"401\",\"message\":\"Invalid Date Of Birth\"}";
        }
        String idamId = randomText(16);
        String otpReference = randomText(16);
        String otp = String.format("%06d", random.nextInt(1000000));
        pending.put(idamId, new String[]{userId, otpReference, otp});
        System.out.println("OTP " + otp + " for " + userId);
        return "{\"status\":\"200\",\"message\":\"OTP sent\",\"idamId\":\"" + idamId
                + "\",\"otpReference\":\"" + otpReference + "\"}";
    }

    static String validateOtp(String body) {
        String[] waiting = pending.get(field(body, "idamId"));
        if (waiting == null || !waiting[1].equals(field(body, "otpReference")) || !waiting[2].equals(field(body, "otp"))) {
            return "{\"status\":\"400\",\"message\":\"Invalid OTP\"}";
        }
        pending.remove(field(body, "idamId"));
        String token = randomText(32);
        tokens.put(token, waiting[0]);
        return "{\"status\":\"200\",\"message\":\"OTP Validated\",\"accesstoken\":\"" + token + "\"}";
    }

    static String policySearch(String userId) {
        if (userId == null) {
            return unauthorized();
        }
        List<String[]> list = policies.get(userId);
        StringBuilder json = new StringBuilder("{\"status\":\"200\",\"message\":\"Policies Found with Given Criteria\",\"count\":"
                + list.size() + ",\"policySearch\":[");
        for (int i = 0; i < list.size(); i++) {
            json.append(i == 0 ? "{" : ",{");
            for (int j = 0; j < POLICY_FIELDS.length; j++) {
                json.append(j == 0 ? "" : ",").append('"').append(POLICY_FIELDS[j]).append("\":\"")
                        .append(list.get(i)[j].replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
            }
            json.append('}');
        }
        return json.append("]}").toString();
    }

    static String unauthorized() {
        return "{\"status\":\"401\",\"message\":\"Invalid Authorization Token\"}";
    }

    static String token(HttpExchange x) {
        return String.valueOf(x.getRequestHeaders().getFirst("Authorization"));
    }

    /** A string value of a flat JSON object, or "" when the key is missing. */
    static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : "";
    }

    static String randomText(int length) {
        String symbols = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) {
            text.append(symbols.charAt(random.nextInt(symbols.length())));
        }
        return text.toString();
    }

    static String request(HttpExchange x) throws IOException {
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII).trim();
        byte[] inner = Base64.getDecoder().decode(body);
        String reversed = new StringBuilder(new String(inner, StandardCharsets.US_ASCII)).reverse().toString();
        return new String(Base64.getDecoder().decode(reversed), StandardCharsets.UTF_8);
    }

    static void reply(HttpExchange x, String json) throws IOException {
        Base64.Encoder encoder = Base64.getEncoder().withoutPadding();
        String inner = new StringBuilder(encoder.encodeToString(json.getBytes(StandardCharsets.UTF_8))).reverse().toString();
        byte[] body = encoder.encodeToString(inner.getBytes(StandardCharsets.US_ASCII)).getBytes(StandardCharsets.US_ASCII);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(200, body.length);
        x.getResponseBody().write(body);
        x.close();
    }
}
