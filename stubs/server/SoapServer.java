// Stand-in for the app's SOAP web service and its web host, which can't be had here. It answers the
// app's methods (SOAP 1.1 and 1.2) over HTTPS on 127.0.0.1:443 from data.tsv, serves GET / and the
// photos /img/photo/<file> over HTTP on 127.0.0.1:80, and writes each message that sendEmail
// accepts to the outbox folder. The app reaches it through stubs/hosts and stubs/server.p12.
// Run: java stubs/server/SoapServer.java <stubs folder> <outbox folder>

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SoapServer {
    // the key and IV of the app's aMCrypt
    static final String KEY = "c4Nw8tHq2Jz6Lm0X", IV = "7f3a9c1e5b2d8046";
    static final String SOAP12 = "http://www.w3.org/2003/05/soap-envelope";
    static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    // one row of the lists: a disease or other information, a family association or centre, a person
    static class Entry {
        int type, centre;
        String id, country, lang, title, result, desc, email, pageDesc, pageText;
    }

    static final List<String[]> records = new ArrayList<>();
    static final List<Entry> entries = new ArrayList<>();
    static final AtomicInteger sent = new AtomicInteger();
    static Path photos, outbox;

    public static void main(String[] args) throws Exception {
        Path stubs = Path.of(args[0]);
        outbox = Path.of(args[1]);
        photos = stubs.resolve("server/photo");
        for (String line : Files.readAllLines(stubs.resolve("server/data.tsv"))) {
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] r = line.split("\t", -1);
            records.add(r);
            Entry e = new Entry();
            e.id = r[1];
            if (r[0].equals("info")) {
                e.type = Integer.parseInt(r[2]);
                e.lang = r[3];
                e.country = r[3].split("_")[0];
                e.desc = r[4];
                e.title = r[5];
                e.result = r[6];
                e.pageDesc = r[7];
                e.pageText = r[8];
            } else if (r[0].equals("org")) {
                e.type = Integer.parseInt(r[2]);
                e.country = r[3];
                e.title = r[5];
                e.result = r[6];
                e.email = r[10];
                e.desc = r[7] + "%%%" + r[8] + "%%%" + r[9] + (e.type == 3 ? "%%%1%%%" + r[10] + "%%%" + r[11] : "%%%0") + "%%%" + r[4];
            } else if (r[0].equals("person")) {
                e.type = 2;
                e.centre = Integer.parseInt(r[2]);
                e.country = r[3];
                e.title = r[4];
                e.result = r[5];
                e.email = r[8];
                e.desc = String.join("%%%", r[6], r[7], r[3], r[8], r[9], r[10], r[2]);
            } else continue;
            entries.add(e);
        }
        char[] password = "prdsearch".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(stubs.resolve("server.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer server : List.of(HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0), https)) {
            server.createContext("/", SoapServer::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        System.out.println("stand-in web service on 127.0.0.1:80 and 127.0.0.1:443");
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host") + path);
            if (ex.getRequestMethod().equals("POST")) {
                soap(ex);
            } else if (path.equals("/")) {
                send(ex, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/img/photo/") && Files.isRegularFile(photos.resolve(Path.of(path).getFileName()))) {
                send(ex, 200, "image/png", Files.readAllBytes(photos.resolve(Path.of(path).getFileName())));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }

    static void soap(HttpExchange ex) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element root = factory.newDocumentBuilder().parse(ex.getRequestBody()).getDocumentElement();
        String env = root.getNamespaceURI();
        Element call = child(child(root, "Body"), null);
        Map<String, String> p = new HashMap<>();
        for (Element param = child(call, null); param != null; param = next(param)) p.put(param.getLocalName(), param.getTextContent());
        String method = call.getLocalName();
        String answer;
        int code = 200;
        try {
            answer = switch (method) {
                case "getPRDcountries" -> rows(countries(Integer.parseInt(p.get("type"))));
                case "getVariables" -> rows(variables(p.get("lang")));
                case "getIntro" -> rows(intro(p.get("lang")));
                case "getPRDsearch" -> rows(search(p.get("search"), p.get("lang"), p.get("country"), Integer.parseInt(p.get("type"))));
                case "getDisease" -> rows(disease(p.get("lang"), p.get("disease")));
                case "getPhysicians" -> rows(physicians(p.get("center")));
                case "sendEmail" -> "<return xsi:type=\"xsd:boolean\">" + sendEmail(p) + "</return>";
                default -> throw new IllegalArgumentException("unknown method " + method);
            };
            answer = "<m:" + method + "Response xmlns:m=\"" + call.getNamespaceURI() + "\">" + answer + "</m:" + method + "Response>";
        } catch (RuntimeException e) {
            code = 500;
            String reason = escape(String.valueOf(e));
            answer = env.equals(SOAP12)
                    ? "<e:Fault><e:Code><e:Value>e:Sender</e:Value></e:Code><e:Reason><e:Text xml:lang=\"en\">" + reason + "</e:Text></e:Reason></e:Fault>"
                    : "<e:Fault><faultcode>e:Client</faultcode><faultstring>" + reason + "</faultstring></e:Fault>";
        }
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><e:Envelope xmlns:e=\"" + env + "\" xmlns:xsi=\"" + XSI
                + "\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:enc=\"http://schemas.xmlsoap.org/soap/encoding/\"><e:Body>"
                + answer + "</e:Body></e:Envelope>";
        send(ex, code, (env.equals(SOAP12) ? "application/soap+xml" : "text/xml") + "; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
    }

    static Element child(Element parent, String name) {
        Node node = parent.getFirstChild();
        while (node != null && !(node instanceof Element && (name == null || name.equals(node.getLocalName())))) node = node.getNextSibling();
        return (Element) node;
    }

    static Element next(Element element) {
        Node node = element.getNextSibling();
        while (node != null && !(node instanceof Element)) node = node.getNextSibling();
        return (Element) node;
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // a list of rows, each with its fields as child elements
    static String rows(List<Map<String, String>> rows) {
        StringBuilder xml = new StringBuilder("<return xsi:type=\"enc:Array\">");
        for (Map<String, String> row : rows) {
            xml.append("<item>");
            row.forEach((name, value) -> xml.append('<').append(name).append('>').append(escape(value)).append("</").append(name).append('>'));
            xml.append("</item>");
        }
        return xml.append("</return>").toString();
    }

    static Map<String, String> row(String... fields) {
        Map<String, String> row = new LinkedHashMap<>();
        for (int i = 0; i < fields.length; i += 2) row.put(fields[i], fields[i + 1]);
        return row;
    }

    // type 1: the languages; other types: the countries that have entries of that type
    static List<Map<String, String>> countries(int type) {
        List<Map<String, String>> rows = new ArrayList<>();
        for (String[] r : records) {
            if (type == 1 ? r[0].equals("lang") : r[0].equals("country") && entries.stream().anyMatch(e -> e.type == type && e.country.equals(r[1]))) {
                rows.add(row("lang", r[1], "country", r[2]));
            }
        }
        return rows;
    }

    // one row with each text of that language, none for a language without texts
    static List<Map<String, String>> variables(String lang) {
        List<Map<String, String>> rows = new ArrayList<>();
        int column = -1;
        Map<String, String> texts = new LinkedHashMap<>();
        for (String[] r : records) {
            if (!r[0].equals("text")) continue;
            if (r[1].equals("key")) column = List.of(r).indexOf(lang);
            else if (column > 1) texts.put(r[1], r[column]);
        }
        if (column > 1) rows.add(texts);
        return rows;
    }

    static List<Map<String, String>> intro(String lang) {
        List<Map<String, String>> rows = new ArrayList<>();
        for (String[] r : records) {
            if (r[0].equals("intro") && r[1].equals(lang)) rows.add(row("intro", r[2]));
        }
        return rows;
    }

    // the rows of a type (0: every type, each desc then ending with its type) whose title or result
    // holds the text; information in the language, the others in the country (ALL: every country)
    static List<Map<String, String>> search(String text, String lang, String country, int type) {
        List<Map<String, String>> rows = new ArrayList<>();
        String needle = text.toLowerCase();
        for (Entry e : entries) {
            boolean ofType = type == 0 || e.type == type && (type != 2 || e.centre == 0);
            boolean inPlace = e.lang != null ? e.lang.equals(lang) : country.equals("ALL") || e.country.equals(country);
            boolean holds = e.title.toLowerCase().contains(needle) || e.result.toLowerCase().contains(needle);
            if (!ofType || !inPlace || !holds) continue;
            String desc = e.desc;
            if (type == 0) desc += e.type == 2 ? "%%%" + (e.centre == 0 ? "0" : "1") + "%%%2" : "%%%" + e.type;
            Map<String, String> row = row("id", e.id, "title", e.title);
            if (!e.result.isEmpty()) row.put("result", e.result);
            row.put("desc", desc);
            rows.add(row);
        }
        return rows;
    }

    static List<Map<String, String>> disease(String lang, String id) {
        List<Map<String, String>> rows = new ArrayList<>();
        for (Entry e : entries) {
            if (e.lang != null && e.lang.equals(lang) && e.id.equals(id)) {
                rows.add(row("id", e.id, "title", e.title, "desc", e.pageDesc, "result", e.pageText));
            }
        }
        return rows;
    }

    // the physicians of a centre, result the centre's name
    static List<Map<String, String>> physicians(String center) {
        List<Map<String, String>> rows = new ArrayList<>();
        String name = entries.stream().filter(e -> e.type == 4 && e.id.equals(center)).map(e -> e.title).findFirst().orElse("");
        for (Entry e : entries) {
            if (e.type == 2 && String.valueOf(e.centre).equals(center)) rows.add(row("id", e.id, "title", e.title, "result", name, "desc", e.desc));
        }
        return rows;
    }

    // center 0: the id is a family association's or centre's, 1: a person's
    static boolean sendEmail(Map<String, String> p) {
        String id = decrypt(p.get("mail"));
        boolean person = p.get("center").trim().equals("1");
        Entry to = entries.stream()
                .filter(e -> e.id.equals(id) && e.email != null && !e.email.isEmpty() && (person ? e.type == 2 : e.type == 3 || e.type == 4))
                .findFirst().orElse(null);
        if (to == null) return false;
        String mail = "To: " + to.email + "\nFrom: " + p.get("from") + "\nSubject: " + fromUTF8Chars(p.get("subject")) + "\n\n" + fromUTF8Chars(p.get("text")) + "\n";
        try {
            Files.createDirectories(outbox);
            Files.writeString(outbox.resolve("mail-" + System.currentTimeMillis() + "-" + sent.incrementAndGet() + ".txt"), mail);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return true;
    }

    // the app sends subject and text as their UTF-8 bytes, one char each
    static String fromUTF8Chars(String text) {
        return new String(text.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }

    static String decrypt(String hex) {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.US_ASCII), "AES"),
                    new IvParameterSpec(IV.getBytes(StandardCharsets.US_ASCII)));
            byte[] plain = cipher.doFinal(data);
            int length = plain.length;
            while (length > 0 && plain[length - 1] == 0) length--;
            return new String(plain, 0, length, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalArgumentException("mail is not an encrypted id", e);
        }
    }
}
