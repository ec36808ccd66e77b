// Stand-in for the online music catalogue's search API (/search, /lookup, artwork), served from a local file.
package catalogue;

import com.sun.net.httpserver.*;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

public class CatalogueServer {
    // Rows of the file, split on tabs:
    // A, collectionId, artistId, artist, album, genre, releaseDate, collectionPrice, colour
    // T, trackId, collectionId, disc, number, track, trackTimeMillis, trackPrice
    private final List<String[]> albums = new ArrayList<>();
    private final List<String[]> tracks = new ArrayList<>();
    private final int requestsPerMinute;
    private final ArrayDeque<Long> requests = new ArrayDeque<>();
    private HttpServer server;
    private ExecutorService executor;

    public CatalogueServer(Path catalogueFile, int requestsPerMinute) throws IOException {
        for (String line : Files.readAllLines(catalogueFile, UTF_8)) {
            if (line.isBlank() || line.startsWith("#"))
                continue;
            String[] f = line.split("\t");
            (f[0].equals("A") ? albums : tracks).add(f);
        }
        this.requestsPerMinute = requestsPerMinute;
    }

    // Binds 127.0.0.1 (port 0 = any free one) and returns the bound port.
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        executor = Executors.newFixedThreadPool(8);
        server.setExecutor(executor);
        server.start();
        return server.getAddress().getPort();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            if (path.matches("/image/\\d+/(\\d+)x\\1bb\\.jpg")) {
                String[] p = path.split("[/x]");
                image(ex, p[2], Integer.parseInt(p[3]));
                return;
            }
            // Only the search, lookup and artwork image paths are served here. The artist, album
            // view and preview URLs that json builds lead to paths that get 404, while the real
            // catalogue serves pages and audio previews there.
            int refused = !path.equals("/search") && !path.equals("/lookup") ? 404 : allow() ? 0 : 403;
            if (refused != 0) {
                ex.sendResponseHeaders(refused, -1);
                return;
            }
            Map<String, String> q = new HashMap<>();
            String raw = ex.getRequestURI().getRawQuery();
            for (String p : (raw == null ? "" : raw).split("&")) {
                String[] kv = p.split("=", 2);
                if (kv.length == 2)
                    q.put(kv[0], URLDecoder.decode(kv[1], UTF_8));
            }
            // Any entity value other than album is answered with songs. Parameters other than
            // term, id, entity and limit, such as country or attribute, are ignored, whereas the
            // real catalogue applies them.
            boolean songs = !"album".equals(q.get("entity"));
            // The limit is used as given, with no upper bound, while the real catalogue caps it at
            // 200.
            int limit = q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : 50;
            List<String> results = path.equals("/search")
                    ? search(q.getOrDefault("term", ""), songs, limit)
                    : lookup(q.getOrDefault("id", ""), songs, limit);
            byte[] body = ("{\"resultCount\":" + results.size() + ",\"results\":["
                    + String.join(",", results) + "]}").getBytes(UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/javascript; charset=utf-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
        }
    }

    // Sliding window over the last 60 seconds; refused requests are not counted.
    private synchronized boolean allow() {
        long now = System.nanoTime();
        while (!requests.isEmpty() && now - requests.peekFirst() >= 60_000_000_000L)
            requests.pollFirst();
        if (requests.size() >= requestsPerMinute)
            return false;
        requests.addLast(now);
        return true;
    }

    // Every word of the term must occur (any case) in album + artist (+ track name for songs).
    private List<String> search(String term, boolean songs, int limit) {
        String[] words = term.toLowerCase(Locale.ROOT).trim().split("\\s+");
        List<String> out = new ArrayList<>();
        for (String[] r : songs ? tracks : albums) {
            String[] a = songs ? album(r[2]) : r;
            String text = (a[4] + " " + a[3] + (songs ? " " + r[5] : "")).toLowerCase(Locale.ROOT);
            boolean hit = !words[0].isEmpty();
            for (String w : words)
                hit &= text.contains(w);
            if (hit && out.size() < limit)
                out.add(json(r));
        }
        return out;
    }

    // An album id gives the album, then for songs up to limit of its tracks; a track id the track.
    private List<String> lookup(String id, boolean songs, int limit) {
        List<String> out = new ArrayList<>();
        String[] a = album(id);
        if (a != null)
            out.add(json(a));
        for (String[] t : tracks)
            if (t[1].equals(id) || songs && t[2].equals(id) && out.size() <= limit)
                out.add(json(t));
        return out;
    }

    private String[] album(String id) {
        for (String[] a : albums)
            if (a[1].equals(id))
                return a;
        return null;
    }

    // An album row gives a collection, a track row a song that also holds its album's fields.
    // trackCount and discCount come from the album's track rows.
    private String json(String[] r) {
        boolean song = r[0].equals("T");
        String[] a = song ? album(r[2]) : r;
        StringBuilder sb = new StringBuilder("{");
        put(sb, "wrapperType", song ? "track" : "collection");
        put(sb, song ? "kind" : "collectionType", song ? "song" : "Album");
        int count = 0, discs = 0;
        for (String[] t : tracks) {
            if (t[2].equals(a[1])) {
                count++;
                discs = Math.max(discs, Integer.parseInt(t[3]));
            }
        }
        String base = getUrl();
        put(sb, "artistId", Long.parseLong(a[2]));
        put(sb, "collectionId", Long.parseLong(a[1]));
        put(sb, "artistName", a[3]);
        put(sb, "collectionName", a[4]);
        put(sb, "collectionCensoredName", a[4]);
        put(sb, "artistViewUrl", base + "/artist/" + a[2]);
        put(sb, "collectionViewUrl", base + "/album/" + a[1]);
        for (int size : new int[] {30, 60, 100})
            put(sb, "artworkUrl" + size, base + "/image/" + a[1] + "/" + size + "x" + size + "bb.jpg");
        put(sb, "collectionPrice", Double.parseDouble(a[7]));
        put(sb, "collectionExplicitness", "notExplicit");
        put(sb, "trackCount", count);
        put(sb, "discCount", discs);
        put(sb, "releaseDate", a[6]);
        put(sb, "primaryGenreName", a[5]);
        // Country and currency are fixed here whatever the request asks, and both explicitness
        // fields are always notExplicit. In the real catalogue these follow the request's country
        // and the item itself.
        put(sb, "country", "USA");
        put(sb, "currency", "USD");
        if (song) {
            put(sb, "trackId", Long.parseLong(r[1]));
            put(sb, "trackName", r[5]);
            put(sb, "trackCensoredName", r[5]);
            put(sb, "trackViewUrl", base + "/album/" + r[2] + "?i=" + r[1]);
            put(sb, "previewUrl", base + "/preview/" + r[1] + ".m4a");
            put(sb, "trackPrice", Double.parseDouble(r[7]));
            put(sb, "trackExplicitness", "notExplicit");
            put(sb, "discNumber", Integer.parseInt(r[3]));
            put(sb, "trackNumber", Integer.parseInt(r[4]));
            put(sb, "trackTimeMillis", Long.parseLong(r[6]));
        }
        return sb.append('}').toString();
    }

    // Appends "key":value; strings are quoted and escaped, numbers written as they are.
    private static void put(StringBuilder sb, String key, Object value) {
        if (sb.length() > 1)
            sb.append(',');
        sb.append('"').append(key).append("\":");
        if (!(value instanceof String)) {
            sb.append(value);
            return;
        }
        sb.append('"');
        for (char c : ((String) value).toCharArray()) {
            if (c == '"' || c == '\\')
                sb.append('\\').append(c);
            else if (c < 0x20)
                sb.append(String.format("\\u%04x", (int) c));
            else
                sb.append(c);
        }
        sb.append('"');
    }

    // A size x size JPEG in the album's colour (grey for an unknown album).
    private void image(HttpExchange ex, String collectionId, int size) throws IOException {
        String[] a = album(collectionId);
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics g = img.getGraphics();
        // The artwork is a plain square in the album's colour from column 8 rather than a cover
        // picture, so tests can tell albums apart only by that colour.
        g.setColor(new Color(a == null ? 0x808080 : Integer.parseInt(a[8], 16)));
        g.fillRect(0, 0, size, size);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", os);
        ex.getResponseHeaders().set("Content-Type", "image/jpeg");
        ex.sendResponseHeaders(200, os.size());
        os.writeTo(ex.getResponseBody());
    }

    // Arguments: [port] [catalogue file] [requests per minute]
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        Path file = Paths.get(args.length > 1 ? args[1] : "stubs/server/catalogue/catalogue.tsv");
        int perMinute = args.length > 2 ? Integer.parseInt(args[2]) : 20;
        CatalogueServer s = new CatalogueServer(file, perMinute);
        s.start(port);
        System.out.println(s.getUrl());
    }
}
