/*
 * Stands in for the lyric site that Lrc123LyricSearcher calls: an HTTP server on this machine's
 * loopback over a folder of .lrc files. It answers
 * GET /?field=all&keyword=w1+w2 with a page of every lyric whose title and artist (its [ti:] and
 * [ar:] tags, read as UTF-8, else its file name) hold all the words, each as the song, singer and
 * lyric links the searcher reads; and GET /download/lrc/<id>.aspx with the file <id>.lrc.
 * Run on its own: java com.melrolia.lyricsite.LyricSiteServer [port] [folder], by default 8791
 * and the catalogue's lyrics, stubs/catalogue/lrc.
 */
package com.melrolia.lyricsite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LyricSiteServer implements HttpHandler {
    public static final int DEFAULT_PORT = 8791;
    private static final String DOWNLOAD = "/download/lrc/";
    private static final Pattern TAG = Pattern.compile("\\[(ti|ar):([^\\]]*)\\]");

    private final File mDir;

    public LyricSiteServer(File dir) {
        mDir = dir;
    }

    /** Starts a server over dir on the loopback port (0: any free port). */
    public static HttpServer start(int port, File dir) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new LyricSiteServer(dir));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        File dir = new File(args.length > 1 ? args[1] : "stubs/catalogue/lrc");
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT, dir);
        System.out.println("http://127.0.0.1:" + server.getAddress().getPort() + " serving " + dir);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        if ("/".equals(path)) {
            String page = page(keyword(exchange.getRequestURI().getRawQuery()));
            body = page.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        } else if (path.startsWith(DOWNLOAD) && path.endsWith(".aspx")) {
            File f = lyric(path.substring(DOWNLOAD.length(), path.length() - ".aspx".length()));
            if (f != null) {
                body = Files.readAllBytes(f.toPath());
            }
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
        exchange.close();
    }

    private static String keyword(String query) throws IOException {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith("keyword=")) {
                    return URLDecoder.decode(pair.substring("keyword=".length()), "UTF-8");
                }
            }
        }
        return "";
    }

    /** The results page: one line of links per matching lyric, in file name order. */
    private String page(String keyword) throws IOException {
        String[] words = keyword.trim().toLowerCase(Locale.ROOT).split("\\s+");
        StringBuilder page = new StringBuilder("<html><body><ul>\n");
        File[] files = mDir.listFiles();
        if (files == null || words[0].isEmpty()) {
            files = new File[0];
        }
        Arrays.sort(files);
        for (File f : files) {
            String name = f.getName();
            if (!f.isFile() || !name.endsWith(".lrc")) {
                continue;
            }
            String id = name.substring(0, name.length() - ".lrc".length());
            String title = id;
            String artist = "";
            Matcher m = TAG.matcher(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            while (m.find()) {
                if (m.group(1).equals("ti")) {
                    title = m.group(2).trim();
                } else {
                    artist = m.group(2).trim();
                }
            }
            String all = (title + " " + artist).toLowerCase(Locale.ROOT);
            boolean match = true;
            for (String w : words) {
                match &= all.contains(w);
            }
            if (match) {
                // The searcher decodes the id once and puts it into the download address as it
                // is, so it goes out encoded twice.
                page.append("<li><a class=\"mr\" href=\"/?field=song&keyword=")
                        .append(encode(title)).append("\">").append(html(title)).append("</a> ")
                        .append("<a class=\"mr\" href=\"/?field=singer&keyword=")
                        .append(encode(artist)).append("\">").append(html(artist)).append("</a> ")
                        .append("<a class=\"mr\"href=\"/lrc/").append(encode(encode(id)))
                        .append(".html\" target=\"_blank\">LRC</a></li>\n");
            }
        }
        return page.append("</ul></body></html>\n").toString();
    }

    /** The file named by the id in this folder, or null. */
    private File lyric(String id) throws IOException {
        File f = new File(mDir, id + ".lrc").getCanonicalFile();
        boolean inside = f.getPath().startsWith(mDir.getCanonicalPath() + File.separator);
        return inside && f.isFile() ? f : null;
    }

    private static String encode(String s) throws IOException {
        return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
