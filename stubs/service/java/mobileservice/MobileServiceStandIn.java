/*
 * Runs a local HTTPS service whose handler serves one request at a time, because it is
 * synchronized. Each request first has its Basic credentials checked: a failed check answers 401
 * whatever the path, and any other path or method answers 404. Any exception becomes a 500 whose
 * body is the exception's text. A report keeps an Id it sends if that report's directory already
 * exists; otherwise it gets the lowest free number counting from 1. A file upload needs a json
 * part with the Id of a stored report and a file part, and it is saved under that report's files
 * directory using only the base name of the sent file name. Responses are labelled JSON when the
 * body begins with "{" and plain text otherwise.
 */
package mobileservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.UploadContext;
import org.json.JSONObject;

/**
 * Stand-in for the mobile web service that the app's MobbaService talks to, which can't be had
 * here. A small HTTPS server on localhost with the four calls of /service/v1/MobileService.svc/json/:
 * it checks Basic credentials against accounts.txt, serves the newest forms_*.xml of forms/,
 * stores each report's JSON under an id it assigns, and stores files for the reports it holds.
 *
 * Usage: MobileServiceStandIn PORT KEYSTORE.p12 DATA_DIR HOME_DIR (HOME_DIR holds accounts.txt
 * and forms/; the key store's password is "changeit").
 */
public class MobileServiceStandIn {

    private static final String BASE = "/service/v1/MobileService.svc/json/";

    private final Map<String, String[]> accounts = new HashMap<String, String[]>();
    private final File forms;
    private final File reports;

    MobileServiceStandIn(File home, File data) throws IOException {
        for (String line : Files.readAllLines(new File(home, "accounts.txt").toPath(), StandardCharsets.UTF_8)) {
            String[] a = line.trim().split("\\s+");
            if (a.length == 3 && !a[0].startsWith("#")) {
                accounts.put(a[0], a);
            }
        }
        forms = new File(home, "forms");
        reports = new File(data, "reports");
        reports.mkdirs();
    }

    public static void main(String[] args) throws Exception {
        MobileServiceStandIn service = new MobileServiceStandIn(new File(args[3]), new File(args[2]));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[1])) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext(BASE, service::handle);
        server.start();
        System.out.println("MobileServiceStandIn listening on https://localhost:" + args[0] + BASE);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String[] account = authenticate(ex.getRequestHeaders().getFirst("Authorization"));
            String call = ex.getRequestURI().getPath().substring(BASE.length());
            if (account == null) {
                send(ex, 401, "Zugangsdaten abgelehnt.");
            } else if (call.equals("authenticate") && ex.getRequestMethod().equals("GET")) {
                send(ex, 200, new JSONObject().put("Authenticated", true)
                        .put("LatestFormDefinitionsVersion", newestFormsVersion())
                        .put("Success", "OK").put("Message", "Angemeldet als " + account[0])
                        .put("ValidTill", account[2]).toString());
            } else if (call.equals("updateformdefinitions") && ex.getRequestMethod().equals("GET")) {
                int version = newestFormsVersion();
                String xml = new String(Files.readAllBytes(new File(forms, "forms_" + version + ".xml").toPath()),
                        StandardCharsets.UTF_8);
                send(ex, 200, new JSONObject().put("Success", "OK").put("Message", "")
                        .put("Version", version).put("FormDefinitions", xml).toString());
            } else if (call.equals("uploadInspectionReport") && ex.getRequestMethod().equals("POST")) {
                uploadReport(ex);
            } else if (call.equals("uploadMultimediaContent") && ex.getRequestMethod().equals("POST")) {
                uploadFile(ex);
            } else {
                send(ex, 404, "Unbekannter Aufruf.");
            }
        } catch (Exception e) {
            send(ex, 500, String.valueOf(e));
        }
    }

    /** The account of valid Basic credentials, or null. */
    private String[] authenticate(String header) {
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String[] up = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8)
                .split(":", 2);
        String[] account = accounts.get(up[0]);
        return account != null && up.length == 2 && account[1].equals(up[1]) ? account : null;
    }

    private int newestFormsVersion() {
        int newest = 0;
        for (String name : forms.list()) {
            if (name.matches("forms_[0-9]{8}\\.xml")) {
                newest = Math.max(newest, Integer.parseInt(name.substring(6, 14)));
            }
        }
        return newest;
    }

    /** A report sent again with an id this service holds keeps it; any other gets the next id. */
    private void uploadReport(HttpExchange ex) throws Exception {
        JSONObject report;
        try {
            report = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(ex, 400, "Ungültiger Befund: " + e.getMessage());
            return;
        }
        int id = report.optInt("Id", 0);
        if (id <= 0 || !reportDir(id).isDirectory()) {
            id = 1;
            while (reportDir(id).exists()) {
                id++;
            }
        }
        reportDir(id).mkdirs();
        Files.write(new File(reportDir(id), "report.json").toPath(), report.toString(2).getBytes(StandardCharsets.UTF_8));
        send(ex, 200, new JSONObject().put("Id", id).put("Success", "OK").put("Message", "Befund " + id + " gespeichert").toString());
    }

    private void uploadFile(HttpExchange ex) throws Exception {
        Integer id = null;
        String fileName = null;
        byte[] file = null;
        FileItemIterator parts = parseMultipart(ex);
        while (parts.hasNext()) {
            FileItemStream part = parts.next();
            byte[] content = part.openStream().readAllBytes();
            if (part.getFieldName().equals("json")) {
                id = new JSONObject(new String(content, StandardCharsets.UTF_8)).getInt("Id");
            } else if (part.getFieldName().equals("file")) {
                fileName = part.getName();
                file = content;
            }
        }
        if (id == null || file == null) {
            send(ex, 400, new JSONObject().put("Success", "ERROR").put("Message", "json und file erwartet").toString());
        } else if (!reportDir(id).isDirectory()) {
            send(ex, 404, new JSONObject().put("Success", "ERROR").put("Message", "Befund " + id + " unbekannt").toString());
        } else {
            File dir = new File(reportDir(id), "files");
            dir.mkdirs();
            Path target = new File(dir, new File(fileName).getName()).toPath();
            Files.write(target, file);
            send(ex, 200, new JSONObject().put("Success", "OK").put("Message", target.getFileName() + " gespeichert").toString());
        }
    }

    private FileItemIterator parseMultipart(final HttpExchange ex) throws Exception {
        final String type = ex.getRequestHeaders().getFirst("Content-Type");
        final String length = ex.getRequestHeaders().getFirst("Content-Length");
        return new FileUpload().getItemIterator(new UploadContext() {
            public String getCharacterEncoding() { return "UTF-8"; }
            public String getContentType() { return type; }
            public int getContentLength() { return (int) contentLength(); }
            public long contentLength() { return length == null ? -1 : Long.parseLong(length); }
            public InputStream getInputStream() { return ex.getRequestBody(); }
        });
    }

    private File reportDir(int id) {
        return new File(reports, Integer.toString(id));
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", body.startsWith("{") ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
