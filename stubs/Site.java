/*
 * Stand-in for the fan wiki site that the library reads; it is not part of the library. No machine
 * here reaches the internet, so this small HTTPS proxy on the loopback answers CONNECT for the
 * site's host only, speaks TLS itself with a self-signed certificate made by the JDK's keytool,
 * and serves the pages that the library's patterns read, computed on each request from a data
 * file (stubs/site.json by default), read again for each request. Any other host is refused.
 *
 * java -cp 'target/dependency/*' stubs/Site.java [port [data file]]
 * prints one line: the java options that point a JVM at it.
 */
package stubs;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public class Site {

    private static final String HOST = "www.wikifeet.com";
    private static final String PASSWORD = "stubsite";
    private static final String[] LABELS = {"beautiful", "nice", "ok", "bad", "ugly"};

    private final Path dataFile;
    private final SSLSocketFactory tls;
    private final Random random = new Random();
    private JSONObject data;

    private Site(Path dataFile, SSLSocketFactory tls) {
        this.dataFile = dataFile;
        this.tls = tls;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        String dataFile = args.length > 1 ? args[1] : "stubs/site.json";
        StringBuilder options = new StringBuilder();
        for (Map.Entry<String, String> option : start(port, dataFile).entrySet()) {
            options.append(options.length() == 0 ? "" : " ").append("-D").append(option.getKey()).append('=').append(option.getValue());
        }
        System.out.println(options);
        // The server runs on a daemon thread; this one only keeps the JVM alive.
        Thread.currentThread().join();
    }

    /**
     * Listens on the loopback (port 0: any free port) and returns the four system properties that
     * point a JVM at this proxy and make it trust the certificate.
     */
    public static Map<String, String> start(int port, String dataFile) throws Exception {
        Path folder = Files.createTempDirectory("site");
        File keystore = folder.resolve("site.p12").toFile();
        folder.toFile().deleteOnExit();
        keystore.deleteOnExit();
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keystore", keystore.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD,
                "-alias", "site", "-keyalg", "EC", "-validity", "365", "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST)
                .redirectErrorStream(true).start();
        String said = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool failed: " + said);
        }

        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(keystore, PASSWORD.toCharArray()), PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);

        Site site = new Site(Path.of(dataFile), context.getSocketFactory());
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> site.serve(socket)).start();
                } catch (Exception ex) {
                    return;
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();

        Map<String, String> options = new LinkedHashMap<>();
        options.put("https.proxyHost", "127.0.0.1");
        options.put("https.proxyPort", String.valueOf(server.getLocalPort()));
        options.put("javax.net.ssl.trustStore", keystore.getPath());
        options.put("javax.net.ssl.trustStorePassword", PASSWORD);
        return options;
    }

    private void serve(Socket socket) {
        try (socket) {
            String[] connect = head(socket.getInputStream()).split(" ");
            if (connect.length < 2 || !connect[0].equals("CONNECT") || !connect[1].equals(HOST + ":443")) {
                socket.getOutputStream().write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));

            try (SSLSocket secure = (SSLSocket) tls.createSocket(socket, HOST, 443, true)) {
                secure.setUseClientMode(false);
                String[] request = head(secure.getInputStream()).split(" ");
                String page = request.length < 2 ? null : page(request[1]);
                byte[] body = (page == null ? "Not found" : page).getBytes(StandardCharsets.UTF_8);
                OutputStream out = secure.getOutputStream();
                out.write(String.format("HTTP/1.1 %s\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: %d\r\nConnection: close\r\n\r\n",
                        page == null ? "404 Not Found" : "200 OK", body.length).getBytes(StandardCharsets.US_ASCII));
                out.write(body);
                out.flush();
            }
        } catch (Exception ex) {
            // The client sees a closed connection.
        }
    }

    /**
     * Reads a request head up to its blank line, one byte at a time so that nothing after it is
     * taken, and returns its first line.
     */
    private static String head(InputStream in) throws Exception {
        String head = "";
        int b;
        while (!head.endsWith("\r\n\r\n") && (b = in.read()) != -1) {
            head += (char) b;
        }
        return head.split("\r\n")[0];
    }

    /**
     * The page for a request path, or null for a page the site does not have.
     */
    private synchronized String page(String path) throws Exception {
        data = new JSONObject(Files.readString(dataFile));
        if (path.startsWith("/perl/ajax.fpl?")) {
            for (String parameter : path.substring(path.indexOf('?') + 1).split("&")) {
                if (parameter.startsWith("value=")) {
                    return suggest(URLDecoder.decode(parameter.substring(6), StandardCharsets.UTF_8));
                }
            }
            return "";
        }
        if (path.equals("/")) {
            return home();
        }
        if (path.equals("/feetoftheyear")) {
            return feetOfTheYear();
        }
        if (path.matches("/polls/[1-9][0-9]*")) {
            int poll = Integer.parseInt(path.substring(7));
            return poll <= data.getJSONArray("polls").length() ? poll(data.getJSONArray("polls").getJSONObject(poll - 1)) : null;
        }
        JSONObject model = model(path.substring(1));
        return model == null ? null : profile(model);
    }

    private JSONObject model(String path) {
        JSONArray models = data.getJSONArray("models");
        for (int i = 0; i < models.length(); i++) {
            if (models.getJSONObject(i).getString("path").equals(path)) {
                return models.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * One suggestion a line, escaped as in a JavaScript string.
     */
    private String suggest(String value) {
        StringBuilder page = new StringBuilder();
        JSONArray models = data.getJSONArray("models");
        for (int i = 0; i < models.length(); i++) {
            JSONObject model = models.getJSONObject(i);
            String name = model.getString("name");
            if (name.toLowerCase(Locale.ROOT).contains(value.toLowerCase(Locale.ROOT))) {
                String suggestion = String.format("<div class=suggestion onclick=\"document.getElementById('search').value='%1$s';parent.location='/' + encodeURI('%2$s')\">%1$s</div>",
                        name, model.getString("path"));
                page.append(suggestion.replaceAll("([\\\\'\"/])", "\\\\$1")).append('\n');
            }
        }
        return page.toString();
    }

    private String link(String heading, JSONObject model) {
        return String.format("<h2>%s</h2>\n<a href='/%s'><div>%s</div></a>\n", heading, model.getString("path"), model.getString("name"));
    }

    private String home() {
        JSONArray models = data.getJSONArray("models");
        return "<html><body>\n"
                + link("Feet of the day", model(data.getString("day")))
                + link("Feet of the week", model(data.getString("week")))
                + link("Random wikiFeet gallery", models.getJSONObject(random.nextInt(models.length())))
                + "</body></html>\n";
    }

    private String feetOfTheYear() {
        List<JSONObject> years = new ArrayList<>();
        data.getJSONArray("years").forEach(year -> years.add((JSONObject) year));
        years.sort(Comparator.comparingInt((JSONObject year) -> year.getInt("year")).reversed());

        StringBuilder page = new StringBuilder("<html><body>\n");
        for (JSONObject year : years) {
            JSONObject votes = year.getJSONObject("votes");
            List<String> ranking = new ArrayList<>(votes.keySet());
            ranking.sort(Comparator.comparingInt((String path) -> votes.getInt(path)).reversed().thenComparing(path -> path));
            page.append(String.format("<h1>Feet of the year %d</h1>\n", year.getInt("year")));
            for (int rank = 1; rank <= ranking.size(); rank++) {
                String path = ranking.get(rank - 1);
                page.append(String.format("<h2>#%d: %s</h2><div class='round8 celebbox'>\n<div class=boxcont><a href=\"/%s\">%d votes</a></div></div>\n",
                        rank, model(path).getString("name"), path, votes.getInt(path)));
            }
        }
        return page.append("</body></html>\n").toString();
    }

    private String profile(JSONObject model) {
        JSONObject votes = model.getJSONObject("votes");
        int total = 0;
        int score = 0;
        for (int i = 0; i < LABELS.length; i++) {
            total += votes.getInt(LABELS[i]);
            score += (LABELS.length - i) * votes.getInt(LABELS[i]);
        }
        double average = (double) score / total;
        String rating = String.format(Locale.ROOT, "%.2f", average);

        StringBuilder page = new StringBuilder("<html><body>\n");
        if (model.optBoolean("adult")) {
            page.append("<div class=adult>WARNING: CONTAINS ADULT CONTENT<br>This page is for adults only. <a href='/x'>Switch to wikiFeet X</a></div>\n");
        }
        page.append(String.format("<h1>%s</h1>\n", model.getString("name")));
        if (average >= 4.5) {
            page.append(String.format("<div class=gorgeous>Rating: <b>gorgeous</b>&nbsp;(%s feet)</div>\n", rating));
        } else {
            page.append(String.format("<div style='white-space:nowrap' >&nbsp;(%s feet)</div>\n", rating));
        }
        for (String label : LABELS) {
            page.append(String.format("<div style='height:40px;width:100%%'>%d<br><span style='color:#abc'>%s</span></div>\n", votes.getInt(label), label));
        }
        page.append(String.format("<div>Feet rating stats (%d total votes)<br></div>\n", total));
        page.append(String.format("<div>Shoe Size: <span id=ssize_label>%s<a href='#edit'>edit</a></span></div>\n", model.getString("shoeSize")));
        page.append(String.format("<div>Birthplace: <span id=nation_label>%s<a href='#edit'>edit</a></span></div>\n", model.getString("birthPlace")));
        page.append(String.format("<div>Birth Date: <span id=bdate_label>%s<a href='#edit'>edit</a></span></div>\n", model.getString("birthDate")));
        if (model.has("imdb")) {
            page.append(String.format("<a href='https://www.imdb.com/%s' target=_blank>Go to IMDb page</a>\n", model.getString("imdb")));
        }
        JSONArray pictures = new JSONArray();
        model.getJSONArray("pictures").forEach(id -> pictures.put(new JSONObject().put("pid", id)));
        page.append(String.format("<script>\nmessanger['gdata'] = %s;\n</script>\n", pictures));
        return page.append("</body></html>\n").toString();
    }

    private String poll(JSONObject poll) {
        JSONArray answers = poll.getJSONArray("answers");
        JSONArray countries = poll.getJSONArray("countries");
        int counts = poll.getInt("counts");
        int[] sums = new int[answers.length()];
        int total = 0;
        for (int i = 0; i < countries.length(); i++) {
            JSONArray votes = countries.getJSONObject(i).getJSONArray("votes");
            for (int answer = 0; answer < sums.length; answer++) {
                sums[answer] += votes.getInt(answer);
                total += votes.getInt(answer);
            }
        }

        StringBuilder page = new StringBuilder("<html><body>\n<table>\n");
        for (int answer = 0; answer < sums.length; answer++) {
            long share = Math.round(100.0 * sums[answer] / total);
            page.append(String.format("<tr><td>%s</td><td><div style='background:#9ab; width:%d%%'>%d%%</div></td></tr>\n", answers.getString(answer), share, share));
        }
        page.append("</table>\n<script>\nvar data = google.visualization.arrayToDataTable([\n");
        page.append(String.format("  [\"Country\", \"%s\"],\n", poll.getString("column")));
        for (int i = 0; i < countries.length(); i++) {
            JSONArray votes = countries.getJSONObject(i).getJSONArray("votes");
            int sum = 0;
            for (int answer = 0; answer < votes.length(); answer++) {
                sum += votes.getInt(answer);
            }
            // A country without votes has no share: its cell is null.
            long percent = Math.round(100.0 * votes.getInt(counts) / sum);
            String cell = sum == 0 ? "null" : String.format("{\"v\": %s, \"f\": \"%d%%\"}", percent / 100.0, percent);
            page.append(String.format("  [\"%s\", %s]%s\n", countries.getJSONObject(i).getString("name"),
                    cell, i < countries.length() - 1 ? "," : ""));
        }
        return page.append("  ]);\n</script>\n</body></html>\n").toString();
    }
}
