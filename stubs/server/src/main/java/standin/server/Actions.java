// Stand-in server (host): what players and the operator do, one public method per console verb; Main's verb table and
// in-process tests both use it. Each action fires the events Paper fires for it, in Paper's order.
package standin.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.minecraft.server.level.ServerPlayer;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.type.Bed;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerBedEnterEvent.BedEnterResult;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerExpChangeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerRegisterChannelEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.event.player.PlayerToggleSprintEvent;
import org.bukkit.event.world.TimeSkipEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import standin.server.world.StandInInventory;
import standin.server.world.StandInLivingEntity;
import standin.server.world.StandInPlayer;
import standin.server.world.StandInWorld;

/**
 * Output: what the console and each player were sent is collected (after every tick, and before reading) and kept
 * until read. The clickable parts "[text](/command)" of the player's last chat line with any are kept in order; a
 * line whose first one is a screen button "[n] " with n above 1 continues the screen before it, and a screen title
 * line ("━━ ") clears them. click n runs the button labelled "[n] ", else the n-th clickable part.
 */
public final class Actions {
    private static final Map<Material, float[]> FOOD = Map.of(Material.HONEY_BOTTLE, new float[] {6, 0.1f},
            Material.BREAD, new float[] {5, 0.6f}, Material.GOLDEN_APPLE, new float[] {4, 1.2f},
            Material.ROTTEN_FLESH, new float[] {4, 0.1f}, Material.SPIDER_EYE, new float[] {2, 0.8f});
    private static final Pattern CONTINUED = Pattern.compile("\\[([2-9]|\\d\\d+)\\] ");
    private final StandInServer server;
    private final List<String> console = new ArrayList<>();
    private final Map<String, List<String>> output = new LinkedHashMap<>();
    private final Map<String, List<String[]>> clickables = new HashMap<>();
    private Runnable afterTick = this::collect;

    public Actions(StandInServer server) { this.server = server; }

    public StandInServer server() { return server; }

    /** Runs after every tick of tick()/waitSeconds() (the console prints there); by default output is collected. */
    public void afterTick(Runnable hook) { afterTick = hook; }

    // ---- players

    /** The online player of that name. */
    public StandInPlayer player(String name) {
        if (server.getPlayerExact(name) instanceof StandInPlayer player) return player;
        throw new IllegalArgumentException(name + " is not online");
    }

    public StandInPlayer join(String name) { return server.join(name); }

    public void quit(String name) {
        StandInPlayer player = player(name);
        collect();
        server.quit(player);
        collect(player);
    }

    public void op(String name, boolean op) {
        player(name).setOp(op);
        server.getConsoleSender().sendMessage(op ? "Made " + name + " a server operator" : "Made " + name + " no longer a server operator");
    }

    // ---- commands and chat

    /** A command typed (or clicked) by a player: PlayerCommandPreprocessEvent, then the command unless cancelled. */
    public boolean cmd(String name, String line) {
        StandInPlayer player = player(name);
        PlayerCommandPreprocessEvent event = fire(new PlayerCommandPreprocessEvent(player, line.startsWith("/") ? line : "/" + line));
        if (event.isCancelled()) return false;
        server.getLogger().info(name + " issued server command: " + event.getMessage());
        return server.dispatchCommand(player, event.getMessage().substring(1));
    }

    public boolean console(String line) { return server.dispatchCommand(server.getConsoleSender(), line); }

    /** The completions a player (or "console") would be offered for the partial line. */
    public List<String> tab(String sender, String partial) {
        CommandSender who = sender.equalsIgnoreCase("console") ? server.getConsoleSender() : player(sender);
        List<String> found = server.tabComplete(who, partial);
        return found == null ? List.of() : found;
    }

    /** AsyncPlayerChatEvent on a chat thread, as Paper; unless cancelled the recipients get "<name> message". */
    public boolean chat(String name, String message) throws InterruptedException {
        StandInPlayer player = player(name);
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(true, player, message, new HashSet<>(server.getOnlinePlayers()));
        Thread thread = new Thread(() -> server.getPluginManager().callEvent(event), "Async Chat Thread - " + name);
        thread.start();
        thread.join();
        if (event.isCancelled()) return false;
        String line = "<" + name + "> " + event.getMessage();
        for (Player recipient : event.getRecipients()) recipient.sendMessage(line);
        server.getLogger().info(line);
        return true;
    }

    // ---- movement

    /** A location from x y z words; "~" and "~n" are relative to the player. */
    public Location at(String name, String x, String y, String z) {
        Location here = player(name).getLocation();
        return new Location(here.getWorld(), coord(x, here.getX()), coord(y, here.getY()), coord(z, here.getZ()), here.getYaw(), here.getPitch());
    }

    private static double coord(String word, double base) {
        if (!word.startsWith("~")) return Double.parseDouble(word);
        return base + (word.length() == 1 ? 0 : Double.parseDouble(word.substring(1)));
    }

    /** A step to x y z in the same world; see step(). */
    public boolean move(String name, Location to) {
        StandInPlayer player = player(name);
        Location target = player.getLocation();
        target.setX(to.getX());
        target.setY(to.getY());
        target.setZ(to.getZ());
        return step(player, target);
    }

    public boolean look(String name, float yaw, float pitch) {
        StandInPlayer player = player(name);
        Location target = player.getLocation();
        target.setYaw(yaw);
        target.setPitch(pitch);
        return step(player, target);
    }

    /** As Paper: PlayerMoveEvent when the player moved over 1/16 block or turned over 10 degrees; it happens unless cancelled. */
    private boolean step(StandInPlayer player, Location to) {
        if (player.isDead() || player.isSleeping()) throw new IllegalStateException(player.getName() + " cannot move now");
        Location from = player.getLocation();
        float turn = Math.abs(from.getYaw() - to.getYaw()) + Math.abs(from.getPitch() - to.getPitch());
        if (from.distanceSquared(to) > 1 / 256.0 || turn > 10) {
            PlayerMoveEvent event = fire(new PlayerMoveEvent(player, from, to.clone()));
            if (event.isCancelled() || event.getTo() == null) return false;
            to = event.getTo();
        }
        player.step(to);
        return true;
    }

    public boolean teleport(String name, Location to) { return player(name).teleport(to, PlayerTeleportEvent.TeleportCause.COMMAND); }

    // ---- world clock and weather

    public World world(String name) {
        World world = server.getWorld(name == null ? StandInServer.MAIN_WORLD : name);
        if (world == null) throw new IllegalArgumentException("No world " + name);
        return world;
    }

    /**
     * /time set|add: TimeSkipEvent COMMAND; "set" puts the world's day time to the value (day, noon, night, midnight
     * or ticks). /time query tells the console the time of day (the value is ignored).
     */
    public boolean time(String mode, String value, String worldName) {
        StandInWorld world = (StandInWorld) world(worldName);
        if (mode.equalsIgnoreCase("query")) {
            server.getConsoleSender().sendMessage("The time is " + world.getTime() + " (day " + world.getFullTime() / 24000 + ")");
            return true;
        }
        long ticks = switch (value.toLowerCase(Locale.ROOT)) {
            case "day" -> 1000;
            case "noon" -> 6000;
            case "night" -> 13000;
            case "midnight" -> 18000;
            default -> Long.parseLong(value);
        };
        boolean set = mode.equalsIgnoreCase("set");
        if (!set && !mode.equalsIgnoreCase("add")) throw new IllegalArgumentException("time set|add <value>");
        boolean done = world.skipTime(TimeSkipEvent.SkipReason.COMMAND, set ? ticks - world.getFullTime() : ticks);
        if (done) server.getConsoleSender().sendMessage("Set the time to " + world.getTime());
        return done;
    }

    /** clear, storm (rain) or thunder (rain and thunder). */
    public void weather(String kind, String worldName) {
        World world = world(worldName);
        switch (kind.toLowerCase(Locale.ROOT)) {
            case "clear" -> { world.setStorm(false); world.setThundering(false); }
            case "storm" -> { world.setStorm(true); world.setThundering(false); }
            case "thunder" -> { world.setStorm(true); world.setThundering(true); }
            default -> throw new IllegalArgumentException("weather clear|storm|thunder");
        }
    }

    /** Runs ticks back to back (afterTick after each). */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tick();
            afterTick.run();
        }
    }

    /** Lets the seconds pass in real time at 20 ticks a second: the plugin times much with the wall clock. */
    public void waitSeconds(double seconds) {
        long start = System.nanoTime();
        for (int i = 0, ticks = (int) Math.round(seconds * 20); i < ticks; i++) {
            tick(1);
            long left = start + (i + 1) * 50_000_000L - System.nanoTime();
            if (left > 0) java.util.concurrent.locks.LockSupport.parkNanos(left);
        }
    }

    // ---- blocks

    /** The horizontal direction the player faces. */
    private static BlockFace facing(Player player) {
        return switch (Math.floorMod(Math.round(player.getLocation().getYaw() / 90f), 4)) {
            case 0 -> BlockFace.SOUTH;
            case 1 -> BlockFace.WEST;
            case 2 -> BlockFace.NORTH;
            default -> BlockFace.EAST;
        };
    }

    /**
     * Places a block as the player (at the block in front of its feet when at is null): the block is set, then
     * BlockPlaceEvent fires; cancelled, the old block comes back. A bed takes two blocks: its foot here and its head
     * beyond it, facing the way the player looks.
     */
    public boolean place(String name, Material material, Location at) {
        StandInPlayer player = player(name);
        if (!material.isBlock() || !material.isItem()) throw new IllegalArgumentException(material + " cannot be placed");
        BlockFace face = facing(player);
        Block block = at != null ? at.getBlock() : player.getLocation().getBlock().getRelative(face);
        boolean bed = material.name().endsWith("_BED");
        Block head = bed ? block.getRelative(face) : block;
        for (Block b : List.of(block, head))
            if (!b.isEmpty() && !b.isLiquid()) throw new IllegalArgumentException("Not free: " + b.getX() + " " + b.getY() + " " + b.getZ() + " (" + b.getType() + ")");
        var before = List.of(block.getBlockData(), head.getBlockData());
        String facing = face.name().toLowerCase(Locale.ROOT);
        if (bed) {
            block.setBlockData(server.createBlockData(material.getKey() + "[facing=" + facing + ",part=foot]"));
            head.setBlockData(server.createBlockData(material.getKey() + "[facing=" + facing + ",part=head]"));
        } else {
            block.setType(material);
        }
        BlockPlaceEvent event = fire(new BlockPlaceEvent(block, block.getRelative(BlockFace.DOWN), new ItemStack(material), player, true, EquipmentSlot.HAND));
        if (!event.isCancelled()) return true;
        block.setBlockData(before.get(0));
        head.setBlockData(before.get(1));
        return false;
    }

    /** BlockBreakEvent; unless cancelled the block (both halves of a bed) becomes air. */
    public boolean breakBlock(String name, Location at) {
        StandInPlayer player = player(name);
        Block block = at.getBlock();
        if (block.isEmpty()) throw new IllegalArgumentException("Nothing to break at " + block.getX() + " " + block.getY() + " " + block.getZ());
        if (fire(new BlockBreakEvent(block, player)).isCancelled()) return false;
        if (block.getBlockData() instanceof Bed bed) {
            Block other = block.getRelative(bed.getPart() == Bed.Part.FOOT ? bed.getFacing() : bed.getFacing().getOppositeFace());
            if (other.getBlockData() instanceof Bed) other.setType(Material.AIR);
        }
        block.setType(Material.AIR);
        return true;
    }

    // ---- beds

    /** Right-clicks a bed: the one at at, or the nearest within 5 blocks. Returns OK when the player lies down. */
    public BedEnterResult bed(String name, Location at) {
        StandInPlayer player = player(name);
        Block bed = at != null ? at.getBlock() : nearestBed(player);
        if (bed == null || !(bed.getBlockData() instanceof Bed)) throw new IllegalArgumentException("No bed near " + name);
        BedEnterResult result = rightClick(player, bed);
        return result == null ? BedEnterResult.OTHER_PROBLEM : result;
    }

    private static Block nearestBed(Player player) {
        Block here = player.getLocation().getBlock(), best = null;
        double distance = Double.MAX_VALUE;
        for (int x = -5; x <= 5; x++) for (int y = -2; y <= 2; y++) for (int z = -5; z <= 5; z++) {
            Block b = here.getRelative(x, y, z);
            double d = x * x + y * y + z * z;
            if (d < distance && b.getBlockData() instanceof Bed) { best = b; distance = d; }
        }
        return best;
    }

    /** The player's "Leave Bed": PlayerBedLeaveEvent; cancelled, it stays in bed. */
    public boolean leaveBed(String name) {
        StandInPlayer player = player(name);
        if (!player.isSleeping()) throw new IllegalStateException(name + " is not in bed");
        return ServerPlayer.stopSleepInBed(player);
    }

    /** Vanilla's bed use: the head half counts; an occupied bed or a refusal is shown in the action bar. */
    private static BedEnterResult useBed(StandInPlayer player, Block block) {
        Bed data = (Bed) block.getBlockData();
        Block head = data.getPart() == Bed.Part.HEAD ? block : block.getRelative(data.getFacing());
        if (!(head.getBlockData() instanceof Bed headData)) return BedEnterResult.OTHER_PROBLEM;
        if (headData.isOccupied()) {
            player.sendActionBar(Component.text("This bed is occupied"));
            return BedEnterResult.OTHER_PROBLEM;
        }
        BedEnterResult result = Sleep.enterBed(player, head, false);
        String message = Sleep.message(result);
        if (message != null) player.sendActionBar(Component.text(message));
        return result;
    }

    // ---- using things

    /**
     * A right click on the block at at, or into the air (null): PlayerInteractEvent (into the air only with an item in
     * hand, as the client sends nothing otherwise). Unless the block use is denied (or the player sneaks with an item),
     * a bed is used and a chest or barrel opens. Returns the bed result when a bed was used.
     */
    public BedEnterResult rightClick(String name, Location at) { return rightClick(player(name), at == null ? null : at.getBlock()); }

    private BedEnterResult rightClick(StandInPlayer player, Block block) {
        ItemStack hand = player.getInventory().getItemInMainHand();
        ItemStack item = hand.isEmpty() ? null : hand;
        if (block == null) {
            if (item != null) fire(new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR, item, null, null, EquipmentSlot.HAND));
            return null;
        }
        PlayerInteractEvent event = fire(new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, item, block, BlockFace.UP, EquipmentSlot.HAND));
        if (event.useInteractedBlock() == Event.Result.DENY || player.isSneaking() && item != null) return null;
        if (block.getBlockData() instanceof Bed) return useBed(player, block);
        if (block.getType() == Material.CHEST || block.getType() == Material.TRAPPED_CHEST || block.getType() == Material.BARREL)
            openContainer(player, new StandInInventory(InventoryType.CHEST, 27, 27));
        return null;
    }

    /** Puts a new stack of the material in the player's main hand (replacing what was there). */
    public ItemStack hold(String name, Material material, int amount) {
        ItemStack item = new ItemStack(material, amount);
        player(name).getInventory().setItem(EquipmentSlot.HAND, item);
        return item;
    }

    /** The shapeless recipe matching a grid of these materials; its result (with its meta) goes into the main hand. */
    public ItemStack craft(String name, Material... grid) {
        StandInPlayer player = player(name);
        ItemStack[] matrix = new ItemStack[grid.length];
        for (int i = 0; i < grid.length; i++) matrix[i] = new ItemStack(grid[i]);
        Recipe recipe = server.getCraftingRecipe(matrix, player.getWorld());
        if (recipe == null) throw new IllegalArgumentException("No recipe for " + List.of(grid));
        ItemStack result = recipe.getResult(), old = player.getInventory().getItemInMainHand();
        player.getInventory().setItem(EquipmentSlot.HAND, result);
        if (!old.isEmpty()) player.getInventory().addItem(old);
        return result;
    }

    /**
     * Eats or drinks the item in the main hand: PlayerItemConsumeEvent; unless cancelled one is used up (not in
     * creative) and food restores hunger through FoodLevelChangeEvent.
     */
    public boolean consume(String name) {
        StandInPlayer player = player(name);
        ItemStack hand = player.getInventory().getItemInMainHand();
        if (!FOOD.containsKey(hand.getType())) throw new IllegalArgumentException(name + " cannot eat or drink " + hand.getType());
        PlayerItemConsumeEvent event = fire(new PlayerItemConsumeEvent(player, hand.clone(), EquipmentSlot.HAND));
        if (event.isCancelled()) return false;
        float[] food = FOOD.get(event.getItem().getType());
        if (food != null) {
            FoodLevelChangeEvent change = fire(new FoodLevelChangeEvent(player, player.getFoodLevel() + (int) food[0]));
            if (!change.isCancelled()) {
                int gain = change.getFoodLevel() - player.getFoodLevel();
                player.setFoodLevel(Math.min(20, player.getFoodLevel() + gain));
                player.setSaturation(Math.min(player.getSaturation() + gain * food[1] * 2, player.getFoodLevel()));
            }
        }
        if (player.getGameMode() != GameMode.CREATIVE) {
            hand.setAmount(hand.getAmount() - 1);
            player.getInventory().setItem(EquipmentSlot.HAND, hand.getAmount() > 0 ? hand : null);
        }
        return true;
    }

    /** Gains XP: PlayerExpChangeEvent, then the amount it carries is added to the total; returns that amount. */
    public int xp(String name, int amount) {
        StandInPlayer player = player(name);
        int gained = fire(new PlayerExpChangeEvent(player, amount)).getAmount();
        player.setTotalExperience(player.getTotalExperience() + gained);
        return gained;
    }

    /** Loses food: FoodLevelChangeEvent; unless cancelled the level it carries is set. Returns the food level. */
    public int hunger(String name, int amount) {
        StandInPlayer player = player(name);
        FoodLevelChangeEvent change = fire(new FoodLevelChangeEvent(player, Math.max(0, player.getFoodLevel() - amount)));
        if (!change.isCancelled()) player.setFoodLevel(change.getFoodLevel());
        return player.getFoodLevel();
    }

    // ---- damage

    /** A player by name or any entity by UUID. */
    public Entity entity(String nameOrUuid) {
        UUID id;
        try {
            id = UUID.fromString(nameOrUuid);
        } catch (IllegalArgumentException notUuid) {
            return player(nameOrUuid);
        }
        Entity entity = server.getEntity(id);
        if (entity == null) throw new IllegalArgumentException("No entity " + nameOrUuid);
        return entity;
    }

    private StandInLivingEntity living(String nameOrUuid) {
        if (entity(nameOrUuid) instanceof StandInLivingEntity living) return living;
        throw new IllegalArgumentException(nameOrUuid + " cannot be hurt");
    }

    /** EntityDamageEvent with the cause (CUSTOM when null); lethal damage kills. */
    public boolean damage(String target, double amount, DamageCause cause) {
        return living(target).hurt(cause == null ? DamageCause.CUSTOM : cause, amount, null);
    }

    /** The attacker hits the target: EntityDamageByEntityEvent ENTITY_ATTACK, by default with its attack damage. */
    public boolean attack(String attacker, String target, Double amount) {
        Entity by = entity(attacker);
        if (by instanceof LivingEntity living && living.isDead()) throw new IllegalStateException(attacker + " is dead");
        AttributeInstance strength = by instanceof LivingEntity living ? living.getAttribute(Attribute.ATTACK_DAMAGE) : null;
        double damage = amount != null ? amount : strength != null ? strength.getValue() : 1;
        return living(target).hurt(DamageCause.ENTITY_ATTACK, damage, by);
    }

    /** /kill: damage with cause KILL that gets through invulnerability and creative mode. */
    public boolean kill(String target) {
        StandInLivingEntity living = living(target);
        boolean hurt = living.hurt(DamageCause.KILL, Float.MAX_VALUE, null);
        if (hurt) server.getConsoleSender().sendMessage("Killed " + living.getName());
        return hurt;
    }

    public void respawn(String name) { player(name).respawn(); }

    /** The entities within the radius of the player, nearest first, as "TYPE uuid x y z" (the F3 screen of an op). */
    public List<String> entities(String name, double radius) {
        Player player = player(name);
        Location at = player.getLocation();
        return player.getWorld().getNearbyEntities(at, radius, radius, radius, e -> e != player).stream()
                .sorted(java.util.Comparator.comparingDouble(e -> e.getLocation().distanceSquared(at)))
                .map(e -> String.format(Locale.ROOT, "%s %s %.1f %.1f %.1f%s", e.getType(), e.getUniqueId(), e.getLocation().getX(),
                        e.getLocation().getY(), e.getLocation().getZ(), player.canSee(e) ? "" : " (hidden from " + name + ")"))
                .toList();
    }

    /** Picks up the dropped items within 1.5 blocks (EntityPickupItemEvent each); returns how many stacks. */
    public int pickup(String name) {
        Player player = player(name);
        int taken = 0;
        for (Entity entity : player.getWorld().getNearbyEntities(player.getLocation(), 1.5, 1.5, 1.5, e -> e instanceof Item)) {
            Item item = (Item) entity;
            if (fire(new EntityPickupItemEvent(player, item, 0)).isCancelled()) continue;
            player.getInventory().addItem(item.getItemStack());
            item.remove();
            taken++;
        }
        return taken;
    }

    /** /gamemode. */
    public void gameMode(String name, GameMode mode) { player(name).setGameMode(mode); }

    // ---- toggles

    /** Sneak on, off or (null) the other way: PlayerToggleSneakEvent; it changes unless cancelled. */
    public boolean sneak(String name, Boolean on) {
        StandInPlayer player = player(name);
        boolean to = on != null ? on : !player.isSneaking();
        if (to == player.isSneaking() || fire(new PlayerToggleSneakEvent(player, to)).isCancelled()) return false;
        player.setSneaking(to);
        return true;
    }

    public boolean sprint(String name, Boolean on) {
        StandInPlayer player = player(name);
        boolean to = on != null ? on : !player.isSprinting();
        if (to == player.isSprinting() || fire(new PlayerToggleSprintEvent(player, to)).isCancelled()) return false;
        player.setSprinting(to);
        return true;
    }

    /** Swimming is a flag only (read on the next move). */
    public boolean swim(String name, Boolean on) {
        StandInPlayer player = player(name);
        player.setSwimming(on != null ? on : !player.isSwimming());
        return player.isSwimming();
    }

    // ---- containers

    /** Opens a chest view: InventoryOpenEvent (an open container is closed first); it opens unless cancelled. */
    public boolean open(String name) { return openContainer(player(name), new StandInInventory(InventoryType.CHEST, 27, 27)); }

    private boolean openContainer(StandInPlayer player, Inventory top) {
        if (player.getOpenInventory().getType() != InventoryType.CRAFTING) close(player.getName());
        InventoryView view = new InventoryView() {
            @Override public Inventory getTopInventory() { return top; }
            @Override public HumanEntity getPlayer() { return player; }
            @Override public InventoryType getType() { return top.getType(); }
        };
        if (fire(new InventoryOpenEvent(view)).isCancelled()) return false;
        player.setOpenContainer(top);
        return true;
    }

    /** InventoryCloseEvent for the open view (the player's own inventory when no container is open). */
    public void close(String name) {
        StandInPlayer player = player(name);
        fire(new InventoryCloseEvent(player.getOpenInventory()));
        player.setOpenContainer(null);
    }

    // ---- client mod

    /** The client mod registers its channel (state null), or reports the UI hidden or shown. */
    public void client(String name, String state) {
        String channel = state == null ? "brirotor:client" : switch (state.toLowerCase(Locale.ROOT)) {
            case "hide" -> "brirotor:client-hidden";
            case "show" -> "brirotor:client-shown";
            default -> throw new IllegalArgumentException("client <player> [hide|show]");
        };
        fire(new PlayerRegisterChannelEvent(player(name), channel));
    }

    // ---- clicks and output

    /** Clicks button n of what the player last received, typed inputs appended; runs as a command of the player. */
    public boolean click(String name, int n, String... inputs) {
        collect();
        List<String[]> parts;
        synchronized (this) {
            parts = new ArrayList<>(clickables.getOrDefault(name, List.of()));
        }
        String command = null;
        for (int i = parts.size() - 1; i >= 0 && command == null; i--) if (parts.get(i)[0].startsWith("[" + n + "] ")) command = parts.get(i)[1];
        if (command == null && n >= 1 && n <= parts.size()) command = parts.get(n - 1)[1];
        if (command == null) throw new IllegalArgumentException(name + " has no button " + n);
        return cmd(name, inputs.length == 0 ? command : command + " " + String.join(" ", inputs));
    }

    /** Takes what the console and the online players were sent into the kept output. */
    public synchronized void collect() {
        console.addAll(server.getConsoleSender().takeOutput());
        for (StandInPlayer player : server.getOnlinePlayers()) collect(player);
    }

    private synchronized void collect(StandInPlayer player) {
        List<String> lines = player.takeOutput();
        if (lines.isEmpty()) return;
        output.computeIfAbsent(player.getName(), k -> new ArrayList<>()).addAll(lines);
        List<String[]> parts = clickables.computeIfAbsent(player.getName(), k -> new ArrayList<>());
        for (String line : lines) {
            if (!line.startsWith("chat: ")) continue;
            String text = line.substring(6);
            if (text.startsWith("\u2501\u2501 ")) parts.clear();
            boolean first = true;
            for (int end = text.indexOf("](/"); end >= 0; end = text.indexOf("](/", end + 1)) {
                int start = end - 1, depth = 0, close = text.indexOf(')', end);
                for (; start >= 0; start--) {
                    char c = text.charAt(start);
                    if (c == ']') depth++;
                    else if (c == '[' && depth-- == 0) break;
                }
                if (start < 0 || close < 0) continue;
                String label = text.substring(start + 1, end);
                if (first && !CONTINUED.matcher(label).lookingAt()) parts.clear();
                first = false;
                parts.add(new String[] {label, text.substring(end + 2, close)});
            }
        }
    }

    /** The player's lines since the last read. */
    public synchronized List<String> output(String name) {
        collect();
        List<String> lines = output.remove(name);
        return lines == null ? List.of() : lines;
    }

    /** The console's lines since the last read. */
    public synchronized List<String> consoleOutput() {
        collect();
        List<String> lines = List.copyOf(console);
        console.clear();
        return lines;
    }

    /** Everything kept so far as "[console] line" and "[<player>] line", then forgotten. */
    public synchronized List<String> takePrintable() {
        collect();
        List<String> lines = new ArrayList<>();
        for (String line : console) lines.add("[console] " + line);
        console.clear();
        output.forEach((name, list) -> list.forEach(line -> lines.add("[" + name + "] " + line)));
        output.clear();
        return lines;
    }

    private <E extends Event> E fire(E event) {
        server.getPluginManager().callEvent(event);
        return event;
    }
}
