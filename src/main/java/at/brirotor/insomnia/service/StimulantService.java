/*
 * Reads stimulant definitions from the config's stimulants section in reload, keeping valid
 * entries and collecting warnings for skipped ones; match returns the first definition whose
 * material and optional NBT tag fit an item. consume applies a dose to the player's fatigue state,
 * with effectiveness falling by toleranceStep per earlier use, and tick ends expired effects by
 * clearing suppression and adding the pending crash fatigue. resetAfterDeepSleep clears stimulant
 * state after a completed bed night. updateCoffeeRecipe reads the loaded definitions, so it
 * reflects the last reload.
 */
package at.brirotor.insomnia.service;

import at.brirotor.insomnia.config.InsomniaConfig;
import at.brirotor.insomnia.core.CoreBridge;
import at.brirotor.insomnia.model.PlayerFatigueState;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;

/** Loads stimulant definitions and applies their effects. */
public final class StimulantService {
    /**
     * durationMillis is already in milliseconds, and nbtKey and nbtValue are null when the config
     * value is blank.
     */
    public record Definition(
            String id, Material material, String nbtKey, String nbtValue,
            double fatigueReduction, long durationMillis, double toleranceStep,
            double crashFatigue, int maxUses) { }

    private final InsomniaConfig config;
    private final CoreBridge core;
    private final FatigueService fatigue;
    /**
     * Replaced wholesale by reload with an immutable copy, so readers never see a half-built list.
     */
    private List<Definition> definitions = List.of();
    private List<String> warnings = List.of();

    public StimulantService(InsomniaConfig config, CoreBridge core, FatigueService fatigue) {
        // The constructor calls reload, so definitions are usable at once.
        this.config = config; this.core = core; this.fatigue = fatigue; reload();
    }

    public void reload() {
        ConfigurationSection root = config.stimulants();
        List<Definition> loaded = new ArrayList<>();
        List<String> problems = new ArrayList<>();
        // A missing root section yields empty lists; entries are read in key order, which is also
        // the order match tries them.
        if (root != null) for (String id : root.getKeys(false)) {
            ConfigurationSection section = root.getConfigurationSection(id);
            if (section == null) { problems.add("stimulants.yml: '" + id + "' is not a section and was skipped"); continue; }
            // Disabled entries are skipped without a warning.
            if (!section.getBoolean("enabled", true)) continue;
            Material material = Material.matchMaterial(section.getString("material", ""));
            if (material == null) {
                problems.add("stimulants.yml: '" + id + "' has unknown material '" + section.getString("material", "") + "' and was skipped");
                continue;
            }
            // Clamped values: duration_seconds of 0 becomes 1 s (1000 ms) and 90 becomes 90000 ms,
            // max uses is at least 1, and the other numbers are at least 0.
            loaded.add(new Definition(id, material, blankToNull(section.getString("nbt_key")), blankToNull(section.getString("nbt_value")),
                    Math.max(0.0d, section.getDouble("fatigue_reduction", 0.0d)),
                    Math.max(1L, section.getLong("duration_seconds", 60L)) * 1000L,
                    Math.max(0.0d, section.getDouble("tolerance_step", 0.25d)),
                    Math.max(0.0d, section.getDouble("crash_fatigue", 0.0d)),
                    Math.max(1, section.getInt("max_effective_uses_before_sleep", 4))));
        }
        definitions = List.copyOf(loaded);
        warnings = List.copyOf(problems);
    }

    /** Registers the coffee recipe when the coffee stimulant is the marked honey bottle. */
    public void updateCoffeeRecipe(Plugin plugin) {
        NamespacedKey key = new NamespacedKey(plugin, "coffee");
        // Removing first means a repeated call does not register a duplicate, and a changed or
        // disabled coffee entry leaves no recipe behind.
        Bukkit.removeRecipe(key);
        for (Definition dose : definitions) if (dose.id().equals("coffee") && config.stimulantsEnabled()
                && dose.material() == Material.HONEY_BOTTLE && "insomnia_stimulant".equals(dose.nbtKey()) && "coffee".equals(dose.nbtValue())) {
            ItemStack coffee = core.api().nbt().setNBT(new ItemStack(dose.material()), dose.nbtKey(), dose.nbtValue());
            ItemMeta meta = coffee.getItemMeta();
            meta.setDisplayName(config.messages().text(Bukkit.getConsoleSender(), "coffee_name"));
            coffee.setItemMeta(meta);
            ShapelessRecipe recipe = new ShapelessRecipe(key, coffee);
            recipe.addIngredient(Material.HONEY_BOTTLE);
            recipe.addIngredient(Material.COCOA_BEANS);
            Bukkit.addRecipe(recipe);
        }
    }

    public List<String> warnings() { return warnings; }

    /** Pre-consumption tolerance preview that does not mutate persisted state. */
    public boolean exhausted(Player player, ItemStack item) {
        if (!config.stimulantsEnabled() || item == null || !fatigue.ready(player.getUniqueId())) return false;
        Definition dose = match(item); if (dose == null) return false;
        int uses = fatigue.require(player.getUniqueId()).stimulantUses();
        // Uses the same limits as consume: with a step of 0.25, four uses reach 1.0 and count as
        // exhausted even if maxUses is higher.
        return uses >= dose.maxUses() || uses * dose.toleranceStep() >= 1.0d;
    }

    /** Returns true only when a defined stimulant was actually consumed. */
    public boolean consume(Player player, ItemStack item, long now) {
        if (!config.stimulantsEnabled() || item == null) return false;
        Definition definition = match(item);
        if (definition == null) return false;
        if (!fatigue.ready(player.getUniqueId())) return false;
        PlayerFatigueState state = fatigue.require(player.getUniqueId());
        int uses = state.stimulantUses();
        // With a step of 0.25 and two earlier uses, effectiveness is 0.5, so a fatigue_reduction
        // of 20 adds 10 suppression.
        double effectiveness = Math.max(0.0d, 1.0d - uses * definition.toleranceStep());
        if (uses >= definition.maxUses() || effectiveness == 0.0d) return false;
        double suppression = definition.fatigueReduction() * effectiveness;
        state.stimulantUses(uses + 1);
        // Total suppression is capped at 100 however many doses stack.
        state.stimulantSuppression(Math.min(100.0d, state.stimulantSuppression() + suppression));
        // The crash scales with effectiveness but never below a quarter: crash_fatigue 8 adds 4 at
        // 0.5 effectiveness and 2 at 0.1.
        state.stimulantCrashPending(state.stimulantCrashPending() + definition.crashFatigue() * Math.max(0.25d, effectiveness));
        // Keeps the later expiry, so a new dose never shortens an active effect.
        state.stimulantUntilEpochMillis(Math.max(state.stimulantUntilEpochMillis(), now + definition.durationMillis()));
        fatigue.refreshStage(player.getUniqueId());
        fatigue.markHistory(player.getUniqueId(), now, "stimulant:" + definition.id());
        // Effectiveness below 0.75 selects the weak message.
        player.sendMessage(config.message(player, effectiveness >= 0.75d ? "stimulant" : "stimulant_weak"));
        return true;
    }

    public void tick(long now) {
        for (PlayerFatigueState state : fatigue.states()) {
            // An expiry of 0 means no active effect; only effects whose expiry has passed are
            // processed.
            if (state.stimulantUntilEpochMillis() <= 0L || now < state.stimulantUntilEpochMillis()) continue;
            boolean hadEffect = state.stimulantSuppression() > 0.0d || state.stimulantCrashPending() > 0.0d;
            double crash = state.stimulantCrashPending();
            state.stimulantSuppression(0.0d); state.stimulantUntilEpochMillis(0L); state.stimulantCrashPending(0.0d);
            // Crash fatigue is added only after the effect is cleared, then the stage is
            // refreshed; the crash message needs an online player and a suppression or crash that
            // was above 0.
            if (crash > 0.0d) state.addFatigue(crash);
            fatigue.refreshStage(state.playerUuid());
            Player player = Bukkit.getPlayer(state.playerUuid());
            if (hadEffect && player != null) player.sendMessage(config.message(player, "stimulant_crash"));
        }
    }

    /** Clears stimulant state after a completed sleep. */
    public void resetAfterDeepSleep(PlayerFatigueState state) { state.resetStimulants(); }

    private Definition match(ItemStack item) {
        for (Definition definition : definitions) {
            if (item.getType() != definition.material()) continue;
            if (definition.nbtKey() == null) return definition;
            String actual = core.getNbt(item, definition.nbtKey());
            // With a key but no configured value any present tag matches; otherwise the value must
            // match ignoring case, and a mismatch moves on to the next definition.
            if (definition.nbtValue() == null ? actual != null : definition.nbtValue().equalsIgnoreCase(actual)) return definition;
        }
        return null;
    }

    private static String blankToNull(String value) { return value == null || value.isBlank() ? null : value; }
}
