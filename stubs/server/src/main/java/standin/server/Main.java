// Stand-in server (host): `Main <runFolder>` boots the server, loads <run>/plugins/*.jar, runs 20 ticks a second on
// the main thread and runs console lines from standard input between ticks. After each tick (and each line) it
// prints what the console and each player were sent, as "[console] <line>" and "[<player>] <line>".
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

import standin.server.world.StandInPlayer;

public final class Main {
    /** A console verb: the words after the verb, and the raw text after it. */
    @FunctionalInterface
    public interface Verb {
        void run(StandInServer server, String[] args, String rest) throws Exception;
    }

    private static final Map<String, Verb> VERBS = new LinkedHashMap<>();
    private static final String EOF = "\u0000eof";
    private static volatile boolean running = true;

    static {
        verb("stop", (server, args, rest) -> running = false);
    }

    private Main() {
    }

    /** Adds a console verb; a line whose first word is no verb is run as a console command. */
    public static void verb(String name, Verb verb) { VERBS.put(name.toLowerCase(Locale.ROOT), verb); }

    public static void main(String[] argv) throws InterruptedException {
        StandInServer server = StandInServer.start(new File(argv.length > 0 ? argv[0] : "."));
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
                    runLine(server, line);
                }
                printOutput(server);
            }
            if (!running) break;
            try {
                server.tick();
            } catch (RuntimeException e) {
                server.getLogger().log(Level.SEVERE, "Exception while ticking", e);
            }
            printOutput(server);
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            else if (wait < -1_000_000_000L) next = System.nanoTime(); // far behind: skip the missed ticks
        }
        server.getLogger().info("Stopping the server");
        server.shutdown();
        printOutput(server);
        System.exit(0);
    }

    private static void runLine(StandInServer server, String line) {
        String trimmed = line.strip();
        if (trimmed.isEmpty()) return;
        String[] words = trimmed.split("\\s+");
        Verb verb = VERBS.get(words[0].toLowerCase(Locale.ROOT));
        try {
            if (verb == null) server.dispatchCommand(server.getConsoleSender(), trimmed);
            else verb.run(server, Arrays.copyOfRange(words, 1, words.length), trimmed.substring(words[0].length()).strip());
        } catch (Exception e) {
            server.getLogger().log(Level.SEVERE, "Console line failed: " + trimmed, e);
        }
    }

    /** Prints and clears what the console and each online player were sent. */
    static void printOutput(StandInServer server) {
        for (String line : server.getConsoleSender().takeOutput()) System.out.println("[console] " + line);
        for (StandInPlayer player : server.getOnlinePlayers()) {
            for (String line : player.takeOutput()) System.out.println("[" + player.getName() + "] " + line);
        }
    }
}
