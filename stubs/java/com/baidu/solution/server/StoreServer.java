/*
 * Stands in for the structured data service that PcsSd calls: an HTTP server on this machine's
 * loopback answering <base>data?method=insert|select|delete, with the arguments as JSON in the
 * form field "param", for the account whose access_token the sign-in agent stand-in issued
 * (TokenRegistry). Failures answer a non-200 status and {"error_code": n, "error_msg": "..."}.
 * Store keeps the records.
 * Run on its own: java com.baidu.solution.server.StoreServer [port], default 8790.
 */
package com.baidu.solution.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melrolia.cloudagent.TokenRegistry;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

/**
 * Listens on the loopback address only and answers just the data insert, select and delete
 * operations. The table, update and restore requests that the SDK classes name get 400 with
 * INVALID_PARAMETER. Any runtime error in parsing or handling, such as a missing "param" field, is
 * sent back as that same 400 answer.
 */
public class StoreServer implements HttpHandler {
    public static final int DEFAULT_PORT = 8790;
    private static final long UNKNOWN_ERROR = 1;
    private static final long ACCESS_TOKEN_INVALID = 110;
    private static final long ACCESS_TOKEN_EXPIRED = 111;

    private final Store store = new Store(new File(TokenRegistry.dir(), "store"));

    /**
     * Starts a server on the loopback port (0: any free port).
     */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new StoreServer());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("http://127.0.0.1:" + server.getAddress().getPort()
                + "/rest/2.0/structure/ storing in " + TokenRegistry.dir());
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonObject answer;
        try {
            answer = answer(exchange);
        } catch (Store.Failure e) {
            status = e.status;
            answer = error(e.code, e.getMessage());
        } catch (RuntimeException e) {
            status = 400;
            answer = error(Store.INVALID_PARAMETER, e.toString());
        } catch (IOException e) {
            status = 500;
            answer = error(UNKNOWN_ERROR, e.toString());
        }
        byte[] body = answer.toString().getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private JsonObject answer(HttpExchange exchange) throws IOException, Store.Failure {
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        String token = query.get("access_token");
        String account = TokenRegistry.account(token);
        if (account == null) {
            throw new Store.Failure(401, ACCESS_TOKEN_INVALID, "invalid access token");
        }
        if (TokenRegistry.expired(token)) {
            throw new Store.Failure(401, ACCESS_TOKEN_EXPIRED, "access token expired");
        }
        InputStream in = exchange.getRequestBody();
        Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
        String param = form(scanner.hasNext() ? scanner.next() : null).get("param");
        JsonObject arguments = JsonParser.parseString(param).getAsJsonObject();

        String path = exchange.getRequestURI().getPath();
        String operation = path.substring(path.lastIndexOf('/') + 1) + " " + query.get("method");
        if (operation.equals("data insert")) {
            return store.insert(account, arguments);
        } else if (operation.equals("data select")) {
            return store.select(account, arguments);
        } else if (operation.equals("data delete")) {
            return store.delete(account, arguments);
        }
        throw new Store.Failure(400, Store.INVALID_PARAMETER, "unsupported: " + operation);
    }

    private static Map<String, String> form(String text) throws IOException {
        Map<String, String> fields = new HashMap<String, String>();
        if (text != null && !text.isEmpty()) {
            for (String field : text.split("&")) {
                int eq = field.indexOf('=');
                fields.put(URLDecoder.decode(eq < 0 ? field : field.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(field.substring(eq + 1), "UTF-8"));
            }
        }
        return fields;
    }

    private static JsonObject error(long code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error_code", code);
        error.addProperty("error_msg", message);
        return error;
    }
}
