/*
 * Stand-in for the bank's API server, which can't be had here: a small working replacement, on this
 * machine only, of the calls the app makes. Form-encoded POSTs to /sama/api with a "request-for"
 * pair; JSON replies with "status" ("ok", else "error" with "message"). It checks users against the
 * seed file, issues a token on login and checks it on every other call, filters and pages tickets,
 * serves each ticket's image as a PNG, and changes a ticket's status on resolve or return.
 *
 * Start: java stubs/SamaServer.java [port, 8089 by default] [seed file, stubs/seed.txt by default]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import javax.imageio.ImageIO;

public class SamaServer {

    static final String[] TICKET_FIELDS = {"ticket_id", "region", "db", "creation_date", "terminal_id", "status_id",
            "status", "title", "metric_name", "survey_type", "merchant_name", "answer", "client", "latitude", "longitude"};
    static final int PAGE_SIZE = 10;

    private final List<String[]> users = new ArrayList<>();
    private final List<String> regions = new ArrayList<>(), databases = new ArrayList<>();
    private final List<Map<String, String>> tickets = new ArrayList<>();
    private final Set<String> tokens = new HashSet<>();
    private HttpServer server;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        new SamaServer(args.length > 1 ? args[1] : "stubs/seed.txt").start(port);
        System.out.println("Stub API listening on http://localhost:" + port + "/sama/api");
    }

    /** Reads the seed file: lines of "user|...", "region|name", "db|name" and "ticket|..." fields. */
    public SamaServer(String seedFile) throws IOException {
        for (String line : Files.readAllLines(Paths.get(seedFile), StandardCharsets.UTF_8)) {
            String[] f = line.split("\\|", -1);
            if (f[0].equals("user")) users.add(f);
            else if (f[0].equals("region")) regions.add(f[1]);
            else if (f[0].equals("db")) databases.add(f[1]);
            else if (f[0].equals("ticket")) {
                Map<String, String> ticket = new LinkedHashMap<>();
                for (int i = 0; i < TICKET_FIELDS.length; i++) ticket.put(TICKET_FIELDS[i], f[i + 1]);
                tickets.add(ticket);
            }
        }
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/sama/api", this::api);
        server.createContext("/images/", this::image);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The ticket with that id, or null. */
    public synchronized Map<String, String> ticket(String id) {
        for (Map<String, String> ticket : tickets) if (ticket.get("ticket_id").equals(id)) return ticket;
        return null;
    }

    private synchronized void api(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String call = form.getOrDefault("request-for", "");
        String reply;
        if (call.equals("sama-login")) reply = login(form);
        else if (!tokens.contains(form.get("token"))) reply = error("Invalid token. Please login again.");
        else if (call.equals("sama-logout")) {
            tokens.remove(form.get("token"));
            reply = "{\"status\":\"ok\",\"message\":\"Logged out successfully.\"}";
        } else if (call.equals("sama-regions")) reply = "{\"status\":\"ok\",\"regions\":" + array(regions) + "}";
        else if (call.equals("sama-db")) reply = "{\"status\":\"ok\",\"db_name\":" + array(databases) + "}";
        else if (call.equals("sama-tickets")) reply = tickets(form, "http://" + exchange.getRequestHeaders().getFirst("Host"));
        else if (call.equals("sama-resolve")) reply = update(form, "2", "Resolved");
        else if (call.equals("sama-return")) reply = update(form, "3", "Returned");
        else reply = error("Unknown request.");
        send(exchange, 200, "application/json", reply.getBytes(StandardCharsets.UTF_8));
    }

    private String login(Map<String, String> form) {
        for (String[] user : users) {
            if (user[1].equals(form.get("user_name")) && user[2].equals(form.get("password"))) {
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                return "{\"status\":\"ok\",\"data\":{\"token\":" + quote(token) + ",\"admin_name\":" + quote(user[3])
                        + ",\"user_bank_name\":" + quote(user[4]) + "}}";
            }
        }
        return error("Invalid user name or password.");
    }

    /** Tickets of the region and database, on the date (year-month-day) and terminal id when given, ten a page. */
    private String tickets(Map<String, String> form, String base) {
        String date = form.getOrDefault("date", ""), terminal = form.getOrDefault("terminal_id", "");
        if (!date.isEmpty()) {
            String[] ymd = date.split("-");
            date = String.format("%04d-%02d-%02d", Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]), Integer.parseInt(ymd[2]));
        }
        List<String> found = new ArrayList<>();
        for (Map<String, String> ticket : tickets) {
            if (ticket.get("region").equals(form.get("bank")) && ticket.get("db").equals(form.get("db"))
                    && ticket.get("creation_date").startsWith(date) && (terminal.isEmpty() || ticket.get("terminal_id").equals(terminal))) {
                StringBuilder json = new StringBuilder("{");
                for (Map.Entry<String, String> field : ticket.entrySet())
                    json.append(quote(field.getKey())).append(':').append(quote(field.getValue())).append(',');
                found.add(json.append("\"image_url\":").append(quote(base + "/images/" + ticket.get("ticket_id") + ".png")).append('}').toString());
            }
        }
        if (found.isEmpty()) return error("No ticket found.");
        int from = Math.min((Integer.parseInt(form.getOrDefault("page", "1")) - 1) * PAGE_SIZE, found.size());
        return "{\"status\":\"ok\",\"tickets\":[" + String.join(",", found.subList(from, Math.min(from + PAGE_SIZE, found.size()))) + "]}";
    }

    private String update(Map<String, String> form, String statusId, String status) {
        Map<String, String> ticket = ticket(form.get("ticket_id"));
        if (ticket == null) return error("No such ticket.");
        if (!ticket.get("status_id").equals(form.get("status_id"))) return error("The ticket has changed. Please search again.");
        ticket.put("status_id", statusId);
        ticket.put("status", status);
        ticket.put("remark", form.getOrDefault("remark", ""));
        return "{\"status\":\"ok\",\"message\":" + quote("Ticket " + status.toLowerCase() + ".") + "}";
    }

    /** A PNG in a colour of the ticket's own, for /images/ID.png. */
    private void image(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/images/".length());
        if (!name.endsWith(".png") || ticket(name.substring(0, name.length() - 4)) == null) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        BufferedImage picture = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Graphics graphics = picture.getGraphics();
        graphics.setColor(new Color(name.hashCode() & 0xFFFFFF));
        graphics.fillRect(0, 0, 64, 48);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", png);
        send(exchange, 200, "image/png", png.toByteArray());
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static String error(String message) {
        return "{\"status\":\"error\",\"message\":" + quote(message) + "}";
    }

    private static String array(List<String> values) {
        List<String> quoted = new ArrayList<>();
        for (String value : values) quoted.add(quote(value));
        return "[" + String.join(",", quoted) + "]";
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
