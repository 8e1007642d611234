// Stand-in server (host): the vanilla sleep rules the server applies - daylight, the bed checks behind
// PlayerBedEnterEvent, the sleeping-player count of a world (playersSleepingPercentage) and the night skip.
package standin.server;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.minecraft.server.level.ServerPlayer;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.type.Bed;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.player.PlayerBedEnterEvent;
import org.bukkit.event.player.PlayerBedEnterEvent.BedEnterResult;
import org.bukkit.event.world.TimeSkipEvent;
import standin.server.world.StandInPlayer;
import standin.server.world.StandInWorld;

public final class Sleep {
    private final Map<UUID, int[]> counts = new HashMap<>(); // per world: active, sleeping

    /** Vanilla's daylight test: the sky darkening (time of day, rain, thunder) is below 4. */
    public static boolean isDay(World world) {
        double d = (world.getTime() / 24000.0 - 0.25) % 1.0;
        if (d < 0) d += 1;
        double angle = (d * 2 + (0.5 - Math.cos(d * Math.PI) / 2)) / 3;
        double rain = world.hasStorm() ? 1 : 0, thunder = world.hasStorm() && world.isThundering() ? 1 : 0;
        double light = 0.5 + 2 * Math.max(-0.25, Math.min(0.25, Math.cos(angle * Math.PI * 2)));
        int darken = (int) ((1 - light * (1 - rain * 5 / 16) * (1 - thunder * 5 / 16)) * 11);
        return world.getEnvironment() == World.Environment.NORMAL && darken < 4;
    }

    /**
     * Paper's bed entry: the server's result (OK, or why not), forced to OK when asked, then PlayerBedEnterEvent;
     * the player lies down when useBed is ALLOW, or DEFAULT with the result OK. Returns OK when it lies down, else
     * the refusal (OTHER_PROBLEM when a plugin denied it or the player cannot sleep at all).
     */
    public static BedEnterResult enterBed(StandInPlayer player, Block bed, boolean force) {
        if (!(bed.getBlockData() instanceof Bed data) || player.isSleeping() || player.isDead()) return BedEnterResult.OTHER_PROBLEM;
        World world = bed.getWorld();
        BedEnterResult result = BedEnterResult.OK;
        if (world.getEnvironment() != World.Environment.NORMAL) result = BedEnterResult.NOT_POSSIBLE_HERE;
        else if (!reachable(player, bed) && !reachable(player, bed.getRelative(data.getFacing().getOppositeFace())))
            result = BedEnterResult.TOO_FAR_AWAY;
        else if (isDay(world)) result = BedEnterResult.NOT_POSSIBLE_NOW;
        else if (player.getGameMode() != GameMode.CREATIVE && monstersNear(bed)) result = BedEnterResult.NOT_SAFE;
        if (force) result = BedEnterResult.OK;
        PlayerBedEnterEvent event = new PlayerBedEnterEvent(player, bed, result);
        Bukkit.getPluginManager().callEvent(event);
        if (event.useBed() == Event.Result.DENY) return BedEnterResult.OTHER_PROBLEM;
        if (event.useBed() == Event.Result.DEFAULT && result != BedEnterResult.OK) return result;
        player.lieDown(bed);
        if (percentage(world) > 100) player.sendActionBar(Component.text("No amount of rest can pass this night"));
        return BedEnterResult.OK;
    }

    /** What the client shows for a refused bed, or null. */
    static String message(BedEnterResult result) {
        return switch (result) {
            case NOT_POSSIBLE_NOW -> "You can sleep only at night or during thunderstorms";
            case TOO_FAR_AWAY -> "You may not rest now; the bed is too far away";
            case NOT_SAFE -> "You may not rest now; there are monsters nearby";
            default -> null;
        };
    }

    private static boolean reachable(Player player, Block block) {
        Location at = player.getLocation();
        return Math.abs(at.getX() - (block.getX() + 0.5)) <= 3 && Math.abs(at.getY() - block.getY()) <= 2
                && Math.abs(at.getZ() - (block.getZ() + 0.5)) <= 3;
    }

    private static boolean monstersNear(Block bed) {
        Location center = bed.getLocation().add(0.5, 0, 0.5);
        return !bed.getWorld().getNearbyEntities(center, 8, 5, 8,
                e -> e instanceof Monster && e instanceof LivingEntity living && !living.isDead()).isEmpty();
    }

    private static int percentage(World world) {
        Integer value = world.getGameRuleValue(GameRule.PLAYERS_SLEEPING_PERCENTAGE);
        return value == null ? 100 : value;
    }

    /**
     * The world's part of a server tick (before its clock moves): counts the sleepers as Paper does (spectators
     * aside; sleeping-ignored players count as sleeping while someone really sleeps), shows the count when it
     * changed, and when enough have slept 100 ticks fires TimeSkipEvent NIGHT_SKIP; unless cancelled the clock
     * goes to the next morning and every sleeper is woken. The rain stops either way.
     */
    void tick(StandInWorld world) {
        List<Player> players = world.getPlayers();
        int active = 0, sleeping = 0, deep = 0;
        boolean anyone = false;
        for (Player p : players) {
            if (p.getGameMode() == GameMode.SPECTATOR) continue;
            active++;
            if (p.isSleeping() || p.isSleepingIgnored()) sleeping++;
            anyone |= p.isSleeping();
        }
        if (!anyone) sleeping = 0;
        for (Player p : players) if (p.isSleepingIgnored() || p.isSleeping() && ((StandInPlayer) p).sleepTicks() >= 100) deep++;
        int percentage = percentage(world);
        int needed = Math.max(1, (int) Math.ceil(active * percentage / 100.0));
        int[] last = counts.getOrDefault(world.getUID(), new int[2]);
        counts.put(world.getUID(), new int[] {active, sleeping});
        if ((last[1] > 0 || sleeping > 0) && (last[0] != active || last[1] != sleeping) && percentage <= 100) {
            Component text = Component.text(sleeping >= needed ? "Sleeping through this night" : sleeping + "/" + needed + " players sleeping");
            for (Player p : players) p.sendActionBar(text);
        }
        if (sleeping < needed || deep < needed) return;
        boolean skipped = true;
        if (Boolean.TRUE.equals(world.getGameRuleValue(GameRule.DO_DAYLIGHT_CYCLE))) {
            long next = world.getFullTime() + 24000L;
            skipped = world.skipTime(TimeSkipEvent.SkipReason.NIGHT_SKIP, next - next % 24000L - world.getFullTime());
        }
        if (skipped) for (Player p : players) if (p.isSleeping()) ServerPlayer.stopSleepInBed((StandInPlayer) p);
        if (Boolean.TRUE.equals(world.getGameRuleValue(GameRule.DO_WEATHER_CYCLE)) && world.hasStorm()) {
            world.setStorm(false);
            world.setThundering(false);
        }
    }
}
