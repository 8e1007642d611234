// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core.web;

import Brirotor.brirotor_core.BrirotorCore;
import Brirotor.brirotor_core.lang.Lang;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * A local HTTP server (127.0.0.1, config web.port; 0 = any free port). Per module:
 * /m/{module}/ is a small page that shows the snapshot and polls for pushes,
 * /m/{module}/snapshot and /m/{module}/poll?since=N answer JSON, /m/{module}{route} runs a route.
 * Every request carries ?token=... from the link sent by openOrLink and acts as that player.
 */
public final class WebService implements WebInterface {
    private static final Gson GSON = new Gson();
    private static final long TOKEN_TTL = 3_600_000L, PAGE_TTL = 10_000L;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final BrirotorCore core;
    private final ClientUiInterface clientUi;
    private final ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
        Thread thread = new Thread(r, "brirotor-web");
        thread.setDaemon(true);
        return thread;
    });
    private final HttpServer http;
    private final Map<String, Registered> modules = new ConcurrentHashMap<>();
    private final Map<String, Session> tokens = new ConcurrentHashMap<>();
    private final Map<UUID, Session> sessions = new ConcurrentHashMap<>();
    private final AtomicLong seq = new AtomicLong();

    private record Registered(Plugin plugin, WebModule module) { }

    private record Update(long seq, JsonElement payload) { }

    private static final class Session {
        final UUID player;
        final String token;
        volatile long lastUse = System.currentTimeMillis();
        volatile String language = "en";
        final Map<String, Boolean> allowed = new ConcurrentHashMap<>();
        final Map<String, Long> lastPoll = new ConcurrentHashMap<>();
        final Map<String, Map<String, Update>> pushed = new ConcurrentHashMap<>();
        final Map<String, Deque<Long>> hits = new ConcurrentHashMap<>();

        Session(UUID player) {
            this.player = player;
            byte[] bytes = new byte[16];
            RANDOM.nextBytes(bytes);
            token = HexFormat.of().formatHex(bytes);
        }
    }

    public WebService(BrirotorCore core) {
        this.core = core;
        this.clientUi = new ClientUiInterface(core);
        int port = core.getConfig().getInt("web.port", 8765);
        HttpServer server = null;
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            server.createContext("/", this::handle);
            server.setExecutor(pool);
            server.start();
            core.getLogger().info("Web server listening on " + base(server));
        } catch (IOException | RuntimeException failure) {
            core.getLogger().warning("Web server could not start on port " + port + ": " + failure);
            server = null;
        }
        http = server;
    }

    @Override public ClientUiInterface clientUi() { return clientUi; }

    @Override
    public void register(Plugin plugin, WebModule module) {
        modules.put(module.id, new Registered(plugin, module));
    }

    @Override
    public WebOpenResult openOrLink(Player player, String module, String path, Runnable fallback) {
        Registered reg = modules.get(module);
        if (http == null || reg == null || reg.module.permission != null && !player.hasPermission(reg.module.permission)) {
            if (fallback == null) return WebOpenResult.FAILED;
            fallback.run();
            return WebOpenResult.FALLBACK;
        }
        Session session = sessions.get(player.getUniqueId());
        if (session == null || expired(session)) {
            tokens.values().removeIf(this::expired);
            session = new Session(player.getUniqueId());
            sessions.put(session.player, session);
            tokens.put(session.token, session);
        }
        session.lastUse = System.currentTimeMillis();
        refresh(session, reg, player);
        String url = base(http) + "/m/" + module + "/" + (path == null ? "" : path.replaceFirst("^/+", ""))
                + "?token=" + session.token;
        player.sendMessage(Component.text("[web] " + plain(reg.module.titleRef, player) + ": ")
                .append(Component.text(url).clickEvent(ClickEvent.openUrl(url))));
        return WebOpenResult.LINKED;
    }

    @Override public boolean available() { return http != null; }

    @Override public boolean registered(String module) { return modules.containsKey(module); }

    @Override
    public boolean push(UUID player, String module, String key, JsonElement payload) {
        Session session = sessions.get(player);
        Long polled = session == null ? null : session.lastPoll.get(module);
        if (polled == null || System.currentTimeMillis() - polled > PAGE_TTL || !modules.containsKey(module)) return false;
        session.pushed.computeIfAbsent(module, m -> new ConcurrentHashMap<>())
                .put(key, new Update(seq.incrementAndGet(), payload == null ? JsonNull.INSTANCE : payload.deepCopy()));
        return true;
    }

    /** Called by the core on disable. */
    public void shutdown() {
        if (http != null) http.stop(0);
        pool.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String[] parts = exchange.getRequestURI().getPath().split("/", 4);
            Registered reg = parts.length >= 3 && parts[1].equals("m") ? modules.get(parts[2]) : null;
            if (!"GET".equals(exchange.getRequestMethod())) { error(exchange, 405, "method"); return; }
            if (reg == null) { error(exchange, 404, "not_found"); return; }
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            Session session = tokens.get(query.getOrDefault("token", ""));
            if (session == null || expired(session)) { error(exchange, 401, "token"); return; }
            session.lastUse = System.currentTimeMillis();
            String title = new WebRequest(core, session.player, session.language).sync(() -> {
                Player player = Bukkit.getPlayer(session.player);
                if (player != null) refresh(session, reg, player);
                return plain(reg.module.titleRef, player);
            });
            if (!session.allowed.getOrDefault(reg.module.id, false)) { error(exchange, 403, "permission"); return; }
            WebRequest request = new WebRequest(core, session.player, session.language);
            String rest = parts.length > 3 ? parts[3] : "";
            switch (rest) {
                case "" -> send(exchange, 200, "text/html", page(title, plain(reg.module.descriptionRef, null)));
                case "snapshot" -> {
                    session.lastPoll.put(reg.module.id, System.currentTimeMillis());
                    JsonObject out = new JsonObject();
                    out.addProperty("seq", seq.get());
                    out.add("data", GSON.toJsonTree(reg.module.snapshot.apply(request)));
                    json(exchange, 200, out);
                }
                case "poll" -> {
                    session.lastPoll.put(reg.module.id, System.currentTimeMillis());
                    long since = Long.parseLong(query.getOrDefault("since", "0"));
                    JsonObject out = new JsonObject(), updates = new JsonObject();
                    out.addProperty("seq", seq.get());
                    session.pushed.getOrDefault(reg.module.id, Map.of()).forEach((key, update) -> {
                        if (update.seq() > since) updates.add(key, update.payload());
                    });
                    out.add("updates", updates);
                    json(exchange, 200, out);
                }
                default -> {
                    WebRoute route = reg.module.routes.get("/" + rest);
                    if (route == null) error(exchange, 404, "not_found");
                    else if (limited(session, reg.module.id + "/" + rest, route.rateLimit)) error(exchange, 429, "rate_limited");
                    else json(exchange, 200, route.handler.apply(request).body);
                }
            }
        } catch (RuntimeException failure) {
            core.getLogger().log(Level.WARNING, "Web request " + exchange.getRequestURI().getPath() + " failed", failure);
            error(exchange, failure instanceof NumberFormatException ? 400 : 500, "failed");
        } finally {
            exchange.close();
        }
    }

    /** Rechecks the module permission and the player's language (server thread). */
    private void refresh(Session session, Registered reg, Player player) {
        session.allowed.put(reg.module.id, reg.module.permission == null || player.hasPermission(reg.module.permission));
        Lang lang = core.api().lang().of(reg.plugin);
        if (lang != null) session.language = lang.language(player);
    }

    private boolean expired(Session session) {
        return System.currentTimeMillis() - session.lastUse > TOKEN_TTL;
    }

    private static boolean limited(Session session, String route, int perMinute) {
        if (perMinute <= 0) return false;
        Deque<Long> hits = session.hits.computeIfAbsent(route, r -> new ArrayDeque<>());
        long now = System.currentTimeMillis();
        synchronized (hits) {
            while (!hits.isEmpty() && now - hits.peekFirst() >= 60_000L) hits.removeFirst();
            if (hits.size() >= perMinute) return true;
            hits.addLast(now);
            return false;
        }
    }

    private String plain(String ref, Player viewer) {
        return ref == null ? "" : core.api().lang().resolve(ref, viewer).replaceAll("§.", "");
    }

    private static String base(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    /** The module page: shows each snapshot key and polls every two seconds for pushed keys. */
    private static String page(String title, String description) {
        return "<!doctype html><meta charset=utf-8><title>" + escape(title) + "</title><h1>" + escape(title)
                + "</h1><p>" + escape(description) + "</p><div id=o></div><script>\n"
                + "const q=location.search,b=location.pathname.replace(/[^/]*$/,'');let seq=0,data={};\n"
                + "function show(){o.innerHTML='';for(const k in data){const h=document.createElement('h3'),"
                + "p=document.createElement('pre');h.textContent=k;p.textContent=JSON.stringify(data[k],null,2);o.append(h,p);}}\n"
                + "function poll(){fetch(b+'poll'+q+'&since='+seq).then(r=>r.json()).then(j=>{seq=j.seq;"
                + "Object.assign(data,j.updates);show();});}\n"
                + "fetch(b+'snapshot'+q).then(r=>r.json()).then(j=>{seq=j.seq;data=j.data;show();setInterval(poll,2000);});\n"
                + "</script>\n";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void error(HttpExchange exchange, int status, String code) throws IOException {
        JsonObject out = new JsonObject();
        out.addProperty("error", code);
        json(exchange, status, out);
    }

    private static void json(HttpExchange exchange, int status, JsonElement body) throws IOException {
        send(exchange, status, "application/json", GSON.toJson(body));
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
