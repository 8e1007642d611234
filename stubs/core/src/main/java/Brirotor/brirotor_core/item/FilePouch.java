// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core.item;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * A reward pouch kept in one JSON file, rewritten atomically after every change. A claim first
 * records the bundle as "delivering", then fills the inventory, then clears the record; a record
 * left by a crash blocks visits and claims until the player reconnects and it is resolved.
 */
final class FilePouch implements RewardPouch {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final Path file;
    private final Logger log;
    private final Data data;
    private final Set<UUID> busy = new HashSet<>();
    /** Whether a visit holds the player's inventory (a delivery there would be lost on exit). */
    private final Predicate<UUID> held;

    FilePouch(Path file, Logger log, Predicate<UUID> held) throws IOException {
        this.file = file;
        this.log = log;
        this.held = held;
        Files.createDirectories(file.getParent());
        Data loaded = null;
        if (Files.exists(file)) {
            try {
                loaded = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), Data.class);
            } catch (JsonParseException broken) {
                throw new IOException("Unreadable reward pouch " + file + ": " + broken.getMessage(), broken);
            }
        }
        data = loaded == null ? new Data() : loaded;
    }

    @Override
    public synchronized boolean readyForVisit(UUID player) {
        Entry entry = data.players.get(player.toString());
        return entry == null || entry.delivering == null;
    }

    @Override
    public synchronized int pending(UUID player) {
        Entry entry = data.players.get(player.toString());
        return entry == null ? 0 : entry.pending.size();
    }

    @Override
    public synchronized ClaimResult claim(Player player) {
        UUID id = player.getUniqueId();
        Entry entry = data.players.get(id.toString());
        if (entry != null && entry.delivering != null) return ClaimResult.RECOVERY_REQUIRED;
        if (busy.contains(id) || held.test(id) || player.isDead() || !player.isOnline()) return ClaimResult.BUSY;
        if (entry == null || entry.pending.isEmpty()) return ClaimResult.EMPTY;
        Bundle bundle = entry.pending.getFirst();
        List<ItemStack> items = decode(bundle);
        if (!fits(player.getInventory().getStorageContents(), items)) return ClaimResult.FULL;
        busy.add(id);
        try {
            entry.pending.removeFirst();
            entry.delivering = bundle;
            try {
                save();
            } catch (UncheckedIOException failure) {
                entry.delivering = null;
                entry.pending.addFirst(bundle);
                throw failure;
            }
            Map<Integer, ItemStack> left = player.getInventory().addItem(items.toArray(ItemStack[]::new));
            for (ItemStack rest : left.values()) player.getWorld().dropItemNaturally(player.getLocation(), rest);
            entry.delivering = null;
            try {
                save();
            } catch (UncheckedIOException failure) {
                // Delivered; the next successful save records it.
                log.warning("Reward pouch " + file + " not saved after a delivery: " + failure.getMessage());
            }
            return ClaimResult.DELIVERED;
        } finally {
            busy.remove(id);
        }
    }

    @Override
    public synchronized void credit(UUID player, String claimId, ItemStack... items) {
        Entry entry = data.players.computeIfAbsent(player.toString(), ignored -> new Entry());
        if (!entry.credited.add(claimId)) return;
        Bundle bundle = new Bundle();
        bundle.claimId = claimId;
        bundle.createdAt = System.currentTimeMillis();
        for (ItemStack item : items)
            if (item != null && !item.getType().isAir() && item.getAmount() > 0)
                bundle.items.add(Base64.getEncoder().encodeToString(item.serializeAsBytes()));
        if (!bundle.items.isEmpty()) entry.pending.add(bundle);
        try {
            save();
        } catch (UncheckedIOException failure) {
            entry.credited.remove(claimId);
            entry.pending.remove(bundle);
            throw failure;
        }
    }

    @Override
    public synchronized void reconnected(Player player) {
        Entry entry = data.players.get(player.getUniqueId().toString());
        if (entry == null || entry.delivering == null) return;
        Bundle bundle = entry.delivering;
        boolean delivered = holds(player.getInventory().getContents(), decode(bundle));
        if (!delivered) entry.pending.addFirst(bundle);
        entry.delivering = null;
        save();
        log.info("Reward pouch recovery for " + player.getName() + ": bundle " + bundle.claimId
                + (delivered ? " was delivered before the interruption" : " is pending again"));
    }

    private static List<ItemStack> decode(Bundle bundle) {
        List<ItemStack> items = new ArrayList<>();
        for (String encoded : bundle.items) items.add(ItemStack.deserializeBytes(Base64.getDecoder().decode(encoded)));
        return items;
    }

    /** Whether addItem would place every item into these storage slots. */
    private static boolean fits(ItemStack[] storage, List<ItemStack> items) {
        ItemStack[] slots = new ItemStack[storage.length];
        for (int i = 0; i < storage.length; i++)
            slots[i] = storage[i] == null || storage[i].getType().isAir() ? null : storage[i].clone();
        for (ItemStack item : items) {
            int left = item.getAmount(), max = Math.max(1, item.getMaxStackSize());
            for (int i = 0; i < slots.length && left > 0; i++) {
                if (slots[i] == null || !slots[i].isSimilar(item)) continue;
                int moved = Math.min(left, Math.max(0, max - slots[i].getAmount()));
                slots[i].setAmount(slots[i].getAmount() + moved);
                left -= moved;
            }
            for (int i = 0; i < slots.length && left > 0; i++) {
                if (slots[i] != null) continue;
                slots[i] = item.clone();
                slots[i].setAmount(Math.min(left, max));
                left -= slots[i].getAmount();
            }
            if (left > 0) return false;
        }
        return true;
    }

    /** Whether the inventory holds at least every item of the bundle. */
    private static boolean holds(ItemStack[] contents, List<ItemStack> items) {
        for (ItemStack item : items) {
            int needed = items.stream().filter(item::isSimilar).mapToInt(ItemStack::getAmount).sum(), have = 0;
            for (ItemStack slot : contents) if (slot != null && slot.isSimilar(item)) have += slot.getAmount();
            if (have < needed) return false;
        }
        return true;
    }

    private void save() {
        try {
            Path temp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(temp, GSON.toJson(data), StandardCharsets.UTF_8);
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException failure) {
            throw new UncheckedIOException("Reward pouch " + file + " not saved", failure);
        }
    }

    private static final class Data {
        Map<String, Entry> players = new LinkedHashMap<>();
    }

    private static final class Entry {
        List<Bundle> pending = new ArrayList<>();
        Set<String> credited = new LinkedHashSet<>();
        Bundle delivering;
    }

    private static final class Bundle {
        String claimId;
        long createdAt;
        List<String> items = new ArrayList<>();
    }
}
