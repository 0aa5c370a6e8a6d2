/*
 * Stand-in for SAP's OData service, not SAP: answers the recurring order calls that
 * RecurringOrderServiceImpl and CookieService make, keeping its data in memory while it runs.
 * Start: java stubs/SapStub.java [port]   (default 8089)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class SapStub {
    private static final String BASE = "/sap/odata/";
    private static final Pattern FILTER = Pattern.compile("\\$filter=BuyerID eq '(.*)'");
    private static final Pattern ORDER_PATH = Pattern.compile(BASE + "RecurringOrderServiceCollection\\('(.*)'\\)/RecurringSalesOrder");

    private static final Set<String> tokens = ConcurrentHashMap.newKeySet();
    /** ObjectID of each recurring order service to its BuyerID. */
    private static final Map<String, String> services = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext(BASE, SapStub::handle);
        server.start();
        System.out.println("SAP stand-in listening on http://localhost:" + port + BASE);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String token = exchange.getRequestHeaders().getFirst("x-csrf-token");
        if (exchange.getRequestMethod().equals("GET")) {
            if ("Fetch".equalsIgnoreCase(token)) {
                String issued = UUID.randomUUID().toString();
                tokens.add(issued);
                exchange.getResponseHeaders().add("x-csrf-token", issued);
            }
            // Always answers with an empty list, whatever was posted, unlike SAP, which lists its
            // sales orders.
            if (path.equals(BASE + "SalesOrderCollection")) {
                send(exchange, 200, "application/json", "{\"d\":{\"results\":[]}}");
            } else if (path.equals(BASE + "RecurringOrderServiceCollection")) {
                String query = exchange.getRequestURI().getQuery();
                Matcher filter = FILTER.matcher(query == null ? "" : query);
                // Only a query that is exactly this BuyerID filter narrows the list; any other
                // query, one adding $format for example, lists every service, whereas OData
                // applies the filter.
                String buyer = filter.matches() ? filter.group(1).replace("''", "'") : null;
                String results = services.entrySet().stream()
                        .filter(service -> buyer == null || service.getValue().equals(buyer))
                        .map(service -> "{\"ObjectID\":\"" + service.getKey() + "\",\"BuyerID\":" + json(service.getValue()) + "}")
                        .collect(Collectors.joining(","));
                send(exchange, 200, "application/json", "{\"d\":{\"results\":[" + results + "]}}");
            } else {
                send(exchange, 404, "text/plain", "Not found");
            }
            return;
        }
        // Any issued token passes from any client and never expires, whereas SAP Gateway ties a
        // CSRF token to the session that fetched it.
        if (token == null || !tokens.contains(token)) {
            exchange.getResponseHeaders().add("x-csrf-token", "Required");
            send(exchange, 403, "text/plain", "CSRF token validation failed");
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        // Only a JSON object carries fields: the literal null, for one, carries none.
        body = body.startsWith("{") ? body : "";
        Matcher orderPath = ORDER_PATH.matcher(path);
        if (path.equals(BASE + "RecurringOrderServiceCollection")) {
            String buyer = field(body, "BuyerID");
            if (buyer == null) {
                send(exchange, 400, "text/plain", "BuyerID is required");
                return;
            }
            String objectId = newObjectId();
            services.put(objectId, buyer);
            send(exchange, 201, "application/atom+xml;type=entry", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                    + "<entry xmlns=\"http://www.w3.org/2005/Atom\""
                    + " xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\""
                    + " xmlns:d=\"http://schemas.microsoft.com/ado/2007/08/dataservices\">"
                    + "<id>" + BASE + "RecurringOrderServiceCollection('" + objectId + "')</id>"
                    + "<content type=\"application/xml\"><m:properties><d:ObjectID>" + objectId + "</d:ObjectID>"
                    + "<d:BuyerID>" + xml(buyer) + "</d:BuyerID></m:properties></content></entry>");
        } else if (orderPath.matches()) {
            String parent = orderPath.group(1);
            if (!services.containsKey(parent)) {
                send(exchange, 404, "text/plain", "No recurring order service " + parent);
                return;
            }
            String salesOrder = field(body, "SalesOrderID");
            String creationDate = field(body, "CreationDate");
            String rate = field(body, "ReCreationRate");
            if (salesOrder == null || creationDate == null || rate == null) {
                send(exchange, 400, "text/plain", "SalesOrderID, CreationDate and ReCreationRate are required");
                return;
            }
            send(exchange, 201, "application/json", "{\"d\":{\"results\":{\"ObjectID\":\"" + newObjectId()
                    + "\",\"ParentObjectID\":\"" + parent + "\",\"SalesOrderID\":" + json(salesOrder)
                    + ",\"CreationDate\":" + json(creationDate) + ",\"ReCreationRate\":" + json(rate) + "}}}");
        } else {
            send(exchange, 404, "text/plain", "Not found");
        }
    }

    /** The string value of a top-level JSON field, unescaped; null when absent or not a string. */
    private static String field(String body, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(body);
        return matcher.find() ? matcher.group(1).replaceAll("\\\\(.)", "$1") : null;
    }

    private static String json(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String xml(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String newObjectId() {
        return UUID.randomUUID().toString().replace("-", "").toUpperCase();
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
