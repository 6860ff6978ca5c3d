package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the owner's web portal, which can't be had here: a login form with a fresh
 * verification token per session, a signed-in cookie for an account of the accounts file, and the
 * pages the app shows (profile with that account's data, clients, communication ways) to a
 * signed-in session only; others are sent to the login page.
 * Accounts file: one line each, user|password|first name|second name|first last name|
 * second last name|id|province|municipality|address.
 */
public final class PortalServer implements HttpHandler {

    static final String LOGIN = "/Account/Login";
    static final String[] PROFILE_FIELDS = {"PrimerNombre", "SegundoNombre", "PrimerApellido",
            "SegundoApellido", "Identificacion", "Provincia", "Municipio", "Direccion"};
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Map<String, String[]> accounts = new HashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, String> signedIn = new ConcurrentHashMap<>();

    private PortalServer(Path accountsFile) throws IOException {
        for (String line : Files.readAllLines(accountsFile, StandardCharsets.UTF_8)) {
            String[] account = line.split("\\|");
            if (account.length == 2 + PROFILE_FIELDS.length) accounts.put(account[0], account);
        }
    }

    /** Serves the portal on this machine; a portal already on that port is left as it is. */
    public static void start(int port, Path accountsFile) throws IOException {
        serve(port, new PortalServer(accountsFile));
    }

    /** Serves every path with the handler; a server already on that port is left as it is. */
    static void serve(int port, HttpHandler handler) throws IOException {
        HttpServer server;
        try {
            server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        } catch (BindException alreadyServing) {
            return;
        }
        server.createContext("/", handler);
        server.start();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String session = cookie(exchange, "ASP.NET_SessionId");
        if (session == null) {
            session = newSecret();
            exchange.getResponseHeaders().add("Set-Cookie", "ASP.NET_SessionId=" + session + "; Path=/");
        }
        String user = signedIn.get(String.valueOf(cookie(exchange, ".ASPXAUTH")));
        if (path.equals(LOGIN) && exchange.getRequestMethod().equals("POST")) {
            Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String[] account = accounts.get(form.get("UserName"));
            boolean tokenOk = form.get("__RequestVerificationToken") != null
                    && form.get("__RequestVerificationToken").equals(tokens.remove(session));
            if (tokenOk && account != null && account[1].equals(form.get("Password"))) {
                String auth = newSecret();
                signedIn.put(auth, account[0]);
                exchange.getResponseHeaders().add("Set-Cookie", ".ASPXAUTH=" + auth + "; Path=/");
                redirect(exchange, "/");
                return;
            }
            user = null;
        }
        if (path.equals(LOGIN)) {
            String token = newSecret();
            tokens.put(session, token);
            page(exchange, "Iniciar sesión", "<form method=\"post\" action=\"" + LOGIN + "\">"
                    + "<input type=\"hidden\" name=\"__RequestVerificationToken\" value=\"" + token + "\">"
                    + "<input name=\"UserName\"><input name=\"Password\" type=\"password\">"
                    + "<button type=\"submit\">Entrar</button></form>");
        } else if (user == null) {
            redirect(exchange, LOGIN);
        } else if (path.equals("/Perfil")) {
            StringBuilder body = new StringBuilder("<p>Usuario: " + escape(user) + "</p>");
            String[] account = accounts.get(user);
            for (int i = 0; i < PROFILE_FIELDS.length; i++) {
                body.append("<label>").append(PROFILE_FIELDS[i]).append("</label><input id=\"")
                        .append(PROFILE_FIELDS[i]).append("\" value=\"").append(escape(account[i + 2])).append("\">");
            }
            page(exchange, "Perfil", body.toString());
        } else if (path.equals("/") || path.equals("/Clientes/Activos") || path.equals("/Clientes/Registrados")
                || path.equals("/Perfil/Comunicacion")) {
            page(exchange, path, "<p>Usuario: " + escape(user) + "</p>");
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        }
    }

    private static String newSecret() {
        return Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong());
    }

    private static String cookie(HttpExchange exchange, String name) {
        List<String> headers = exchange.getRequestHeaders().get("Cookie");
        if (headers == null) return null;
        for (String header : headers) {
            for (String pair : header.split(";")) {
                String[] nameValue = pair.trim().split("=", 2);
                if (nameValue.length == 2 && nameValue[0].equals(name)) return nameValue[1];
            }
        }
        return null;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2) {
                form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                        URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void redirect(HttpExchange exchange, String path) throws IOException {
        exchange.getResponseHeaders().add("Location", path);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private static void page(HttpExchange exchange, String title, String body) throws IOException {
        byte[] html = ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(title)
                + "</title></head><body><div class=\"navbar navbar-fixed-top navbar-inverse\">Portal</div>"
                + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, html.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(html);
        }
    }
}
