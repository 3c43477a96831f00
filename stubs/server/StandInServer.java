/*
 * Stand-in for the app's two servers, which can't be had here: the sign-in backend
 * (https://backend.example/app/phpfiles/..., on 443) and the books server
 * (http://books.example/library/..., on 80). It runs on the JDK alone and keeps its users in memory;
 * the "mail" with a password-reset code is a line on its own output. Point the two host names at
 * this machine with -Djdk.net.hosts.file=stubs/hosts in the app's JVM.
 *
 * Usage: java stubs/server/StandInServer.java <books folder> <keystore.p12>
 * The books folder holds <bookname>.pdf and <bookname>.jpg (its icon), and keywords.txt with one
 * "bookname<TAB>keyword" line a book. The keystore (password "standin") holds the certificate for
 * backend.example that the build makes in target/standin.p12.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves two HTTP listeners from one process. The backend handler parses each URL-encoded form
 * body, looks up the user by its email field, and answers with a one-object JSON array built by
 * answer and quote. The library handler lists the PDFs in the books folder, sorted by name with
 * their keywords, and returns a file's bytes by its base name. A password reset needs
 * checkuser.php, then otpmatch.php with that code, then updatepassword.php, because each step uses
 * up the state the previous one left in codes and verified. backend is synchronized since those
 * maps are shared plain collections, and send turns a null body into a 404 with no body.
 */
public class StandInServer {

    /** email -> {name, email, mno, password} */
    private static final Map<String, String[]> users = new HashMap<>();
    /** email -> the latest code mailed to it */
    private static final Map<String, String> codes = new HashMap<>();
    /** emails whose code matched and that may set a new password */
    private static final Set<String> verified = new HashSet<>();
    private static final SecureRandom random = new SecureRandom();
    private static File books;

    public static void main(String[] args) throws Exception {
        books = new File(args[0]);
        char[] password = "standin".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[1])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer backend = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        backend.setHttpsConfigurator(new HttpsConfigurator(ssl));
        backend.createContext("/app/phpfiles/", StandInServer::backend);
        backend.start();
        HttpServer library = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        library.createContext("/library/", StandInServer::library);
        library.start();
        System.out.println("Stand-in server ready: backend on 443, books from " + books + " on 80");
    }

    private static synchronized void backend(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2) {
                form.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
            }
        }
        String email = form.getOrDefault("email", "");
        String[] user = users.get(email);
        String path = exchange.getRequestURI().getPath();
        String answer;
        if (path.endsWith("/register.php")) {
            if (user != null) {
                answer = answer("failed", "Email already registered");
            } else {
                users.put(email, new String[]{form.get("name"), email, form.get("mno"), form.get("password")});
                answer = answer("success", "Registered Successfully");
            }
        } else if (path.endsWith("/login.php")) {
            if (user != null && user[3].equals(form.get("password"))) {
                answer = answer("success", "Login Successfully", "name", user[0], "email", user[1], "mno", user[2]);
            } else {
                answer = answer("failed", "Invalid email or password", "name", "", "email", "", "mno", "");
            }
        } else if (path.endsWith("/checkuser.php")) {
            if (user != null) {
                String code = String.format("%06d", random.nextInt(1000000));
                codes.put(email, code);
                verified.remove(email);
                System.out.println("Mail to " + email + ": your code is " + code);
                answer = answer("success", "Code sent");
            } else {
                answer = answer("failed", "Email is not registered");
            }
        } else if (path.endsWith("/otpmatch.php")) {
            if (codes.containsKey(email) && codes.get(email).equals(form.get("temp_otp"))) {
                codes.remove(email);
                verified.add(email);
                answer = answer("success", "Code matched");
            } else {
                answer = answer("failed", "Wrong code");
            }
        } else if (path.endsWith("/updatepassword.php")) {
            if (verified.remove(email)) {
                user[3] = form.get("password");
                answer = answer("success", "Password updated");
            } else {
                answer = answer("failed", "Verify your code first");
            }
        } else {
            send(exchange, null);
            return;
        }
        send(exchange, answer.getBytes(StandardCharsets.UTF_8));
    }

    /** A JSON array with one object: code, message and the given pairs. */
    private static String answer(String code, String message, String... pairs) {
        StringBuilder json = new StringBuilder("[{\"code\":" + quote(code) + ",\"message\":" + quote(message));
        for (int i = 0; i < pairs.length; i += 2) {
            json.append(',').append(quote(pairs[i])).append(':').append(quote(pairs[i + 1]));
        }
        return json.append("}]").toString();
    }

    private static String quote(String text) {
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                quoted.append('\\').append(c);
            } else if (c < ' ') {
                quoted.append(String.format("\\u%04x", (int) c));
            } else {
                quoted.append(c);
            }
        }
        return quoted.append('"').toString();
    }

    private static void library(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/library/phpfiles/books.php")) {
            Map<String, String> keywords = new HashMap<>();
            File keywordFile = new File(books, "keywords.txt");
            if (keywordFile.exists()) {
                for (String line : Files.readAllLines(keywordFile.toPath())) {
                    String[] nameKeyword = line.split("\t", 2);
                    if (nameKeyword.length == 2) {
                        keywords.put(nameKeyword[0], nameKeyword[1]);
                    }
                }
            }
            Map<String, String> catalogue = new TreeMap<>();
            for (String file : books.list()) {
                if (file.endsWith(".pdf")) {
                    String name = file.substring(0, file.length() - 4);
                    catalogue.put(name, keywords.getOrDefault(name, ""));
                }
            }
            StringBuilder json = new StringBuilder("[");
            for (Map.Entry<String, String> book : catalogue.entrySet()) {
                json.append(json.length() > 1 ? "," : "").append("{\"keyword\":").append(quote(book.getValue()))
                        .append(",\"bookname\":").append(quote(book.getKey())).append('}');
            }
            send(exchange, json.append(']').toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/library/encrypt_dat/") || path.startsWith("/library/encrypt_ico/")) {
            File file = new File(books, new File(path).getName());
            send(exchange, file.isFile() ? Files.readAllBytes(file.toPath()) : null);
        } else {
            send(exchange, null);
        }
    }

    /** Answers with the body and its length, or 404 for none. */
    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
