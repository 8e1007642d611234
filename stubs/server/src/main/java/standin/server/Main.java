// Stand-in server (host): `Main <runFolder>` boots the server, loads <run>/plugins/*.jar, runs 20 ticks a second on
// the main thread and runs console lines from standard input between ticks. After each tick (and each line) it
// prints what the console and each player were sent, as "[console] <line>" and "[<player>] <line>". Lines whose
// first word is a verb below drive the host (Actions); any other line runs as a console command.
package standin.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.player.PlayerBedEnterEvent.BedEnterResult;

public final class Main {
    /** A console verb: the words after the verb, and the raw text after it (trailing spaces kept). */
    @FunctionalInterface
    public interface Verb {
        void run(Actions actions, String[] args, String rest) throws Exception;
    }

    private record Entry(String syntax, int minArgs, Verb verb) {}

    private static final Map<String, Entry> VERBS = new LinkedHashMap<>();
    private static final String EOF = "\u0000eof";
    private static volatile boolean running = true;

    static {
        verb("stop", 0, (a, w, r) -> running = false);
        verb("join <name>", 1, (a, w, r) -> a.join(w[0]));
        verb("quit <player>", 1, (a, w, r) -> a.quit(w[0]));
        verb("op <player>", 1, (a, w, r) -> a.op(w[0], true));
        verb("deop <player>", 1, (a, w, r) -> a.op(w[0], false));
        verb("cmd <player> <command line>", 2, (a, w, r) -> a.cmd(w[0], after(r, 1).strip()));
        verb("tab <player|console> <partial line>", 1, (a, w, r) -> say(w[0] + " tab: " + String.join(", ", a.tab(w[0], after(r, 1)))));
        verb("chat <player> <message>", 2, (a, w, r) -> check("chat", a.chat(w[0], after(r, 1).strip())));
        verb("move <player> <x> <y> <z>", 4, (a, w, r) -> check("move", a.move(w[0], a.at(w[0], w[1], w[2], w[3]))));
        verb("look <player> <yaw> <pitch>", 3, (a, w, r) -> check("look", a.look(w[0], Float.parseFloat(w[1]), Float.parseFloat(w[2]))));
        verb("teleport <player> <x> <y> <z> [world]", 4, (a, w, r) -> {
            Location to = a.at(w[0], w[1], w[2], w[3]);
            if (w.length > 4) to.setWorld(a.world(w[4]));
            check("teleport", a.teleport(w[0], to));
        });
        verb("time set|add <ticks|day|noon|night|midnight> [world] | time query [world]", 1, (a, w, r) -> {
            boolean query = w[0].equalsIgnoreCase("query");
            if (!query && w.length < 2) throw new IllegalArgumentException("a value is missing");
            check("time", a.time(w[0], query ? "0" : w[1], w.length > (query ? 1 : 2) ? w[query ? 1 : 2] : null));
        });
        verb("weather clear|storm|thunder [world]", 1, (a, w, r) -> a.weather(w[0], w.length > 1 ? w[1] : null));
        verb("wait <seconds>", 1, (a, w, r) -> a.waitSeconds(Double.parseDouble(w[0])));
        verb("place <player> <material> [x y z]", 2, (a, w, r) -> check("place", a.place(w[0], material(w[1]), w.length > 4 ? a.at(w[0], w[2], w[3], w[4]) : null)));
        verb("break <player> <x> <y> <z>", 4, (a, w, r) -> check("break", a.breakBlock(w[0], a.at(w[0], w[1], w[2], w[3]))));
        verb("bed <player> [x y z]", 1, (a, w, r) -> {
            BedEnterResult result = a.bed(w[0], w.length > 3 ? a.at(w[0], w[1], w[2], w[3]) : null);
            if (result != BedEnterResult.OK) say("bed: " + result);
        });
        verb("leavebed <player>", 1, (a, w, r) -> check("leavebed", a.leaveBed(w[0])));
        verb("hold <player> <material> [amount]", 2, (a, w, r) -> a.hold(w[0], material(w[1]), w.length > 2 ? Integer.parseInt(w[2]) : 1));
        verb("craft <player> <material>...", 2, (a, w, r) -> {
            Material[] grid = Arrays.stream(w, 1, w.length).map(Main::material).toArray(Material[]::new);
            say(w[0] + " holds " + a.craft(w[0], grid).getType());
        });
        Verb eat = (a, w, r) -> {
            if (w.length > 1) a.hold(w[0], material(w[1]), 1);
            check("eat", a.consume(w[0]));
        };
        verb("eat <player> [material]", 1, eat);
        verb("drink <player> [material]", 1, eat);
        verb("xp <player> <amount>", 2, (a, w, r) -> {
            int gained = a.xp(w[0], Integer.parseInt(w[1]));
            say(w[0] + " gains " + gained + " XP (total " + a.player(w[0]).getTotalExperience() + ")");
        });
        verb("hunger <player> <amount>", 2, (a, w, r) -> say(w[0] + " has food level " + a.hunger(w[0], Integer.parseInt(w[1]))));
        verb("rightclick <player> [x y z]", 1, (a, w, r) -> {
            if (w.length < 4 && a.player(w[0]).getInventory().getItemInMainHand().isEmpty()) say("rightclick: empty hand, the client sends nothing");
            BedEnterResult result = a.rightClick(w[0], w.length > 3 ? a.at(w[0], w[1], w[2], w[3]) : null);
            if (result != null && result != BedEnterResult.OK) say("bed: " + result);
        });
        verb("damage <player|uuid> <amount> [cause]", 2, (a, w, r) -> check("damage",
                a.damage(w[0], Double.parseDouble(w[1]), w.length > 2 ? DamageCause.valueOf(w[2].toUpperCase(Locale.ROOT)) : null)));
        verb("attack <attacker> <target> [amount]", 2, (a, w, r) -> check("attack", a.attack(w[0], w[1], w.length > 2 ? Double.valueOf(w[2]) : null)));
        verb("kill <player|uuid>", 1, (a, w, r) -> check("kill", a.kill(w[0])));
        verb("respawn <player>", 1, (a, w, r) -> a.respawn(w[0]));
        verb("entities <player> [radius]", 1, (a, w, r) -> a.entities(w[0], w.length > 1 ? Double.parseDouble(w[1]) : 32).forEach(Main::say));
        verb("pickup <player>", 1, (a, w, r) -> say(w[0] + " picked up " + a.pickup(w[0]) + " stack(s)"));
        verb("gamemode <player> <survival|creative|adventure|spectator>", 2, (a, w, r) -> a.gameMode(w[0], GameMode.valueOf(w[1].toUpperCase(Locale.ROOT))));
        verb("sneak <player> [on|off]", 1, (a, w, r) -> check("sneak", a.sneak(w[0], onOff(w))));
        verb("sprint <player> [on|off]", 1, (a, w, r) -> check("sprint", a.sprint(w[0], onOff(w))));
        verb("swim <player> [on|off]", 1, (a, w, r) -> say(w[0] + (a.swim(w[0], onOff(w)) ? " swims" : " does not swim")));
        verb("open <player>", 1, (a, w, r) -> check("open", a.open(w[0])));
        verb("close <player>", 1, (a, w, r) -> a.close(w[0]));
        verb("client <player> [hide|show]", 1, (a, w, r) -> a.client(w[0], w.length > 1 ? w[1] : null));
        verb("click <player> <n> [inputs...]", 2, (a, w, r) -> a.click(w[0], Integer.parseInt(w[1]), Arrays.copyOfRange(w, 2, w.length)));
    }

    private Main() {
    }

    /** Adds a console verb; the syntax's first word is its name. */
    public static void verb(String syntax, int minArgs, Verb verb) {
        VERBS.put(syntax.split(" ")[0].toLowerCase(Locale.ROOT), new Entry(syntax, minArgs, verb));
    }

    public static void main(String[] argv) throws InterruptedException {
        StandInServer server = StandInServer.start(new File(argv.length > 0 ? argv[0] : "."));
        Actions actions = new Actions(server);
        actions.afterTick(() -> print(actions));
        server.loadPlugins();
        server.getLogger().info("Done: " + server.getPluginManager().getPlugins().length + " plugin(s); type stop to stop");
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null;) lines.add(line);
            } catch (IOException ignored) {
                // treated as end of input
            }
            lines.add(EOF);
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        long next = System.nanoTime();
        while (running) {
            for (String line; running && (line = lines.poll()) != null;) {
                if (line.equals(EOF)) {
                    server.getLogger().info("Console input closed; stopping");
                    running = false;
                } else {
                    runLine(actions, line);
                }
                print(actions);
            }
            if (!running) break;
            try {
                actions.tick(1);
            } catch (RuntimeException e) {
                server.getLogger().log(Level.SEVERE, "Exception while ticking", e);
            }
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            else if (wait < -1_000_000_000L) next = System.nanoTime(); // far behind (or after a wait verb): skip the missed ticks
        }
        server.getLogger().info("Stopping the server");
        server.shutdown();
        print(actions);
        System.exit(0);
    }

    private static void runLine(Actions actions, String line) {
        String trimmed = line.strip();
        if (trimmed.isEmpty()) return;
        String[] words = trimmed.split("\\s+");
        Entry entry = VERBS.get(words[0].toLowerCase(Locale.ROOT));
        try {
            if (entry == null) {
                actions.console(trimmed);
            } else if (words.length - 1 < entry.minArgs()) {
                say("usage: " + entry.syntax());
            } else {
                entry.verb().run(actions, Arrays.copyOfRange(words, 1, words.length), line.stripLeading().substring(words[0].length()).stripLeading());
            }
        } catch (IllegalArgumentException e) {
            say(words[0] + ": " + e.getMessage() + (entry == null ? "" : " (usage: " + entry.syntax() + ")"));
        } catch (IllegalStateException e) {
            say(words[0] + ": " + e.getMessage());
        } catch (Exception e) {
            actions.server().getLogger().log(Level.SEVERE, "Console line failed: " + trimmed, e);
        }
    }

    /** The raw text after the first n words. */
    private static String after(String rest, int n) {
        String s = rest;
        for (int i = 0; i < n; i++) s = s.stripLeading().replaceFirst("^\\S+", "");
        return s.startsWith(" ") ? s.substring(1) : s;
    }

    private static Material material(String name) {
        Material material = Material.matchMaterial(name);
        if (material == null) throw new IllegalArgumentException("Unknown material " + name);
        return material;
    }

    private static Boolean onOff(String[] w) { return w.length > 1 ? w[1].equalsIgnoreCase("on") : null; }

    private static void check(String verb, boolean done) { if (!done) say(verb + ": nothing happened (cancelled or refused)"); }

    private static void say(String text) { System.out.println("[host] " + text); }

    /** Prints and forgets what the console and each player were sent. */
    static void print(Actions actions) {
        for (String line : actions.takePrintable()) System.out.println(line);
    }
}
