/*
 * Spawns hostile mobs for players whose fatigue is high, shows each mob only to the player it
 * belongs to, and gives its drops only to that player. reload turns the tier config into a list
 * sorted by fatigue threshold. tick, driven by the caller's clock, expires or retargets tracked
 * mobs and then rolls new spawns for each player. The event handlers read the shared mobs map
 * (entity id to owner, tier and expiry) and its reverse index byOwner to cancel damage, targeting,
 * pickups and block damage that cross owners. unregister, clearOwner and shutdown keep the two
 * maps in step. Drops come from core loot tables when the tier has one, otherwise from the tier's
 * own drop list, and in both cases echo shards are capped per owner.
 */
package at.brirotor.insomnia.service;

import Brirotor.brirotor_core.loot.LootResult;
import Brirotor.brirotor_core.loot.MobLoot;
import Brirotor.brirotor_core.loot.RollContext;

import at.brirotor.insomnia.InsomniaFlags;
import at.brirotor.insomnia.config.InsomniaConfig;
import at.brirotor.insomnia.core.CoreBridge;
import at.brirotor.insomnia.integration.BloodMoonIntegration;
import at.brirotor.insomnia.integration.CityClaimIntegration;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.event.inventory.InventoryPickupItemEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public final class InsomniaMobService {
    /**
     * Keys written on spawned mobs and their dropped items; cleanupOrphans and isOrphan find mobs
     * by TAG_MOB alone, because the maps below live only in memory.
     */
    private static final String TAG_MOB = "insomnia_mob", TAG_OWNER = "insomnia_owner", TAG_TIER = "insomnia_tier", TAG_DROP_OWNER = "insomnia_drop_owner";
    /**
     * Number of random ring positions tried per spawn before giving up.
     */
    private static final int SPAWN_ATTEMPTS = 8;
    /**
     * Largest number of blocks above or below the player's Y that standableNear scans.
     */
    private static final int VERTICAL_SEARCH = 6;
    /**
     * reload clamps chance to 0..1, makes min at least 1 and max at least min.
     */
    public record DropDefinition(Material material, double chance, int min, int max) {}
    /**
     * minFatigue is the threshold used by tierFor; reload floors both multipliers at 0.1.
     */
    public record Tier(int id, double minFatigue, List<EntityType> types, double healthMultiplier, double damageMultiplier, List<DropDefinition> drops) {}
    /**
     * expiresAt is an absolute time on the same clock that tick receives.
     */
    private record MobMeta(UUID owner, int tier, long expiresAt) {}
    private final JavaPlugin plugin; private final InsomniaConfig config; private final CoreBridge core; private final FatigueService fatigue; private final BloodMoonIntegration bloodMoon;
    /**
     * mobs is keyed by entity UUID and byOwner maps an owner to those keys. nextCheck holds each
     * player's earliest next spawn roll. reload replaces tiers, warnings and the loot maps as
     * whole immutable copies. nextLootWarningAt limits the loot warning to once per 60 seconds.
     */
    private final Random random = new Random(); private final Map<UUID,MobMeta> mobs = new HashMap<>(); private final Map<UUID,Set<UUID>> byOwner = new HashMap<>(); private final Map<UUID,Long> nextCheck = new HashMap<>(); private final ShardRewardLimiter shardRewards = new ShardRewardLimiter(); private List<Tier> tiers = List.of(); private List<String> warnings = List.of(); private Map<Integer,String> lootOverrides = Map.of(); private Map<Integer,Integer> lootLevels = Map.of(); private long nextLootWarningAt;
    private final CityClaimIntegration regions;
    /**
     * Calls reload so tiers are ready before the first tick; spawnLocation allows regions to be
     * null.
     */
    public InsomniaMobService(JavaPlugin plugin, InsomniaConfig config, CoreBridge core, FatigueService fatigue, BloodMoonIntegration bloodMoon, CityClaimIntegration regions) { this.regions=regions; this.plugin=plugin; this.config=config; this.core=core; this.fatigue=fatigue; this.bloodMoon=bloodMoon; reload(); }
    /**
     * Sections that are not sections, are disabled or have non-numeric keys are skipped with a
     * message. Entity names are uppercased and non-living types are rejected. Drops with an
     * unknown material are dropped. loot_table and loot_level (clamped to 0..1000, default
     * tier*15) are stored before the entity check, so they remain even for a tier that is then
     * skipped. Core tables are replaced only when the plugin is enabled; a failure becomes a
     * warning. warnings is replaced, not appended to.
     */
    public void reload() { ConfigurationSection root=config.mobTiers(); List<Tier> loaded=new ArrayList<>(); List<String> problems=new ArrayList<>(); var loadedOverrides=new HashMap<Integer,String>(); var loadedLevels=new HashMap<Integer,Integer>(); if(root!=null) for(String key:root.getKeys(false)){ConfigurationSection s=root.getConfigurationSection(key); if(s==null){problems.add("mobs.yml: tier '"+key+"' is not a section and was skipped");continue;} if(!s.getBoolean("enabled",true))continue; int id;try{id=Integer.parseInt(key);}catch(NumberFormatException ignored){problems.add("mobs.yml: tier key '"+key+"' is not a number and was skipped");continue;} List<EntityType> types=new ArrayList<>(); for(String value:s.getStringList("entities")) try{var type=EntityType.valueOf(value.toUpperCase());if(type.isAlive())types.add(type);else problems.add("mobs.yml: tier "+key+" entity '"+value+"' is not a living entity");}catch(IllegalArgumentException ignored){problems.add("mobs.yml: tier "+key+" has unknown entity '"+value+"'");} List<DropDefinition> drops=new ArrayList<>(); ConfigurationSection dropSection=s.getConfigurationSection("drops"); if(dropSection!=null)for(String dropKey:dropSection.getKeys(false)){ConfigurationSection drop=dropSection.getConfigurationSection(dropKey);if(drop==null){problems.add("mobs.yml: tier "+key+" drop '"+dropKey+"' is not a section and was skipped");continue;}var material=Material.matchMaterial(drop.getString("material",""));if(material==null){problems.add("mobs.yml: tier "+key+" drop '"+dropKey+"' has unknown material '"+drop.getString("material","")+"'");continue;}int min=Math.max(1,drop.getInt("min",1));drops.add(new DropDefinition(material,Math.max(0,Math.min(1,drop.getDouble("chance",0))),min,Math.max(min,drop.getInt("max",min))));} String table=s.getString("loot_table",""); if(table!=null&&!table.isBlank()) loadedOverrides.put(id,table.trim()); loadedLevels.put(id,Math.max(0,Math.min(1000,s.getInt("loot_level",defaultLootLevel(id))))); if(types.isEmpty()){problems.add("mobs.yml: tier "+key+" has no valid entities and was skipped");continue;} loaded.add(new Tier(id,s.getDouble("min_fatigue",70),List.copyOf(types),Math.max(.1,s.getDouble("health_multiplier",1)),Math.max(.1,s.getDouble("damage_multiplier",1)),List.copyOf(drops)));} loaded.sort(Comparator.comparingDouble(Tier::minFatigue)); tiers=List.copyOf(loaded); lootOverrides=Map.copyOf(loadedOverrides); lootLevels=Map.copyOf(loadedLevels); if(plugin!=null&&plugin.isEnabled()){try{core.api().loot().replace(plugin,InsomniaMobLoot.tables(tiers));}catch(RuntimeException failure){problems.add("Core loot tables not registered, mob drops use the built-in roll: "+failure.getMessage());}} this.warnings=List.copyOf(problems); }
    public List<String> warnings(){return warnings;}
    /**
     * Removes, in every loaded world, each entity carrying the mob tag or a microsleep placeholder
     * or camera tag, tracked or not.
     */
    public void cleanupOrphans(){for(World world:Bukkit.getWorlds())for(Entity entity:world.getEntities()) if("true".equalsIgnoreCase(core.getNbt(entity,TAG_MOB)) || core.getNbt(entity,MicrosleepService.TAG_PLACEHOLDER)!=null || core.getNbt(entity,MicrosleepService.TAG_CAMERA)!=null) entity.remove();}
    /**
     * True for an entity tagged as a mob that this service does not track in memory.
     */
    public boolean isOrphan(Entity entity){return !mobs.containsKey(entity.getUniqueId())&&"true".equalsIgnoreCase(core.getNbt(entity,TAG_MOB));}
    /**
     * Iterates over an array snapshot so unregister can change mobs during the loop. A mob is
     * removed when its entity is gone, its owner is offline or sleeping or in another world, or it
     * has expired; otherwise its target is put back on the owner. Spawning then skips players who
     * are dead, asleep, below the fatigue minimum or at a cap. nextCheck is advanced even when the
     * roll fails. Chance is mobSpawnChance times the non-negative blood moon multiplier, capped at
     * 1; for example 0.2 times 1.5 gives 0.3.
     */
    public void tick(long now){shardRewards.prune(now,config.shardWindowMillis()); for(var raw:mobs.entrySet().toArray(java.util.Map.Entry[]::new)){var entry=(java.util.Map.Entry<UUID,MobMeta>)raw; UUID id=entry.getKey(); MobMeta meta=entry.getValue(); Entity entity=findEntity(id); Player owner=Bukkit.getPlayer(meta.owner()); if(entity==null||!entity.isValid()||owner==null||!owner.isOnline()||now>=meta.expiresAt()||!entity.getWorld().equals(owner.getWorld())||owner.isSleeping()){if(entity!=null)entity.remove();unregister(id,meta.owner());}else if(entity instanceof Mob mob&&!owner.equals(mob.getTarget()))mob.setTarget(owner);} if(!config.mobsEnabled()||tiers.isEmpty())return; for(Player player:Bukkit.getOnlinePlayers()){UUID owner=player.getUniqueId(); if(player.isDead()||player.isSleeping()||fatigue.fatigue(owner)<config.mobMinFatigue()||byOwner.getOrDefault(owner,Set.of()).size()>=config.maxMobsPerPlayer()||mobs.size()>=config.maxMobsGlobal())continue; if(now<nextCheck.getOrDefault(owner,0L))continue; nextCheck.put(owner,now+config.mobCheckMillis()); double bloodMoonMultiplier=bloodMoon.insomniaSpawnMultiplier(player); double chance=config.mobSpawnChance()*Math.max(0,bloodMoonMultiplier); if(random.nextDouble()<=Math.min(1,chance))spawn(player,tierFor(fatigue.fatigue(owner)).id(),now);}}
    /**
     * Rechecks both caps because callers can reach it without tick. Spawning invisible by default
     * keeps the mob hidden until track shows it to the owner. The mob is made non-persistent,
     * removable when far away and unable to pick up items. Returns false when there is no tier, a
     * cap is reached, there is no location or the type is not living.
     */
    public boolean spawn(Player owner,int tierId,long now){Tier tier=tiers.stream().filter(candidate->candidate.id()==tierId).findFirst().orElse(null); if(tier==null||mobs.size()>=config.maxMobsGlobal()||byOwner.getOrDefault(owner.getUniqueId(),Set.of()).size()>=config.maxMobsPerPlayer())return false; Location location=spawnLocation(owner); if(location==null)return false; EntityType type=tier.types().get(random.nextInt(tier.types().size())); Class<? extends Entity> entityClass=type.getEntityClass(); if(entityClass==null||!LivingEntity.class.isAssignableFrom(entityClass))return false; LivingEntity entity=owner.getWorld().spawn(location,entityClass.asSubclass(LivingEntity.class),spawned->spawned.setVisibleByDefault(false)); scale(entity,tier); if(entity instanceof Mob mob){mob.setTarget(owner);mob.setPersistent(false);mob.setRemoveWhenFarAway(true);mob.setCanPickupItems(false);} track(entity,owner,tier.id(),now); return true;}
    /**
     * Tags the entity and claims it for core mob loot. It hides the entity from every other online
     * player and shows it to the owner, then records it with expiry now plus the configured
     * lifetime in both maps.
     */
    void track(Entity entity,Player owner,int tierId,long now){core.setNbt(entity,TAG_MOB,"true");core.setNbt(entity,TAG_OWNER,owner.getUniqueId().toString());core.setNbt(entity,TAG_TIER,Integer.toString(tierId)); InsomniaMobLoot.claim(core.api().loot().mobs(),plugin,entity); for(Player viewer:Bukkit.getOnlinePlayers())if(!viewer.getUniqueId().equals(owner.getUniqueId()))viewer.hideEntity(plugin,entity); owner.showEntity(plugin,entity); MobMeta meta=new MobMeta(owner.getUniqueId(),tierId,now+config.mobLifetimeMillis()); mobs.put(entity.getUniqueId(),meta); byOwner.computeIfAbsent(owner.getUniqueId(),ignored->new HashSet<>()).add(entity.getUniqueId());}
    /**
     * Hides every tracked mob not owned by viewer, which covers players who were not online when
     * track ran.
     */
    public void hideFrom(Player viewer){for(var entry:mobs.entrySet()){if(entry.getValue().owner().equals(viewer.getUniqueId()))continue;Entity entity=findEntity(entry.getKey());if(entity!=null)viewer.hideEntity(plugin,entity);}}
    /**
     * Credits a projectile to its shooter when the shooter is an entity, so arrows count like
     * melee hits.
     */
    private static Entity source(Entity damager){return damager instanceof Projectile projectile&&projectile.getShooter() instanceof Entity shooter?shooter:damager;}
    /**
     * Cancels a hit from a tracked mob, or its projectile, on anyone but its owner. Also cancels a
     * hit on a tracked mob from anything but its owning player. Returns true whenever either side
     * is tracked.
     */
    public boolean handleDamage(EntityDamageByEntityEvent event){Entity source=source(event.getDamager());MobMeta damagerMeta=mobs.get(source.getUniqueId());if(damagerMeta!=null&&(!(event.getEntity() instanceof Player player)||!player.getUniqueId().equals(damagerMeta.owner()))){event.setCancelled(true);return true;}MobMeta victimMeta=mobs.get(event.getEntity().getUniqueId());if(victimMeta!=null){Player attacker=source instanceof Player p?p:null;if(attacker==null||!attacker.getUniqueId().equals(victimMeta.owner())){event.setCancelled(true);return true;}}return damagerMeta!=null||victimMeta!=null;}
    /**
     * Vanilla drops and XP are cleared. If the tier has vanished after a reload, nothing drops. In
     * the fallback roll a shard's chance is scaled by the limiter multiplier, and amounts are
     * uniform over min..max inclusive. Shard amounts are cut to what is left of the window cap;
     * with cap 10 and 8 already awarded, at most 2 drop. Each awarded shard is recorded, and drops
     * carry the owner tag with a 10-tick pickup delay.
     */
    public boolean handleDeath(EntityDeathEvent event){MobMeta meta=mobs.remove(event.getEntity().getUniqueId());if(meta==null)return false;unregister(event.getEntity().getUniqueId(),meta.owner());event.getDrops().clear();event.setDroppedExp(0);Tier tier=tiers.stream().filter(value->value.id()==meta.tier()).findFirst().orElse(null);if(tier==null)return true;long now=System.currentTimeMillis();if(!core.api().loot().exists(InsomniaMobLoot.tableId(tier.id())))for(DropDefinition drop:tier.drops()){boolean shard=drop.material()==Material.ECHO_SHARD;double multiplier=shard?shardRewards.chance(meta.owner(),now,config.shardWindowMillis(),config.shardCapPerWindow(),config.shardDiminishingAfter()):1;if(multiplier<=0||random.nextDouble()>=drop.chance()*multiplier)continue;int amount=drop.min()==drop.max()?drop.min():random.nextInt(drop.min(),drop.max()+1);if(shard){amount=Math.min(amount,Math.max(0,config.shardCapPerWindow()-shardRewards.count(meta.owner(),now,config.shardWindowMillis())));if(amount==0)continue;for(int index=0;index<amount;index++)shardRewards.awarded(meta.owner(),now);}Item item=event.getEntity().getWorld().dropItemNaturally(event.getEntity().getLocation(),new ItemStack(drop.material(),amount));core.setNbt(item,TAG_DROP_OWNER,meta.owner().toString());item.setPickupDelay(10);}else dropCoreLoot(event,meta,tier,now);return true;}
    /**
     * Example: tier 4 gives 60, and a negative tier gives 0.
     */
    static int defaultLootLevel(int tier){return Math.max(0,tier)*15;}
    public int lootLevel(int tier){return lootLevels.getOrDefault(tier,defaultLootLevel(tier));}
    /**
     * Passes the tier's configured loot_table, if any, to the core chooser together with the mob
     * loot category.
     */
    public String lootId(int tier){return core.api().loot().choose(lootOverrides.getOrDefault(tier,""),InsomniaMobLoot.CATEGORY);}
    /**
     * Marks the entity as rolled and rolls at the tier's loot level with COMMON rank; core extras
     * are dropped with the owner tag too. Shard hits, matched by item ref or plain name, are
     * skipped when the multiplier is 0. Otherwise they are kept with probability equal to the
     * multiplier when it is below 1, then trimmed to the remaining cap. The hit is rebuilt with
     * the trimmed amount, and items that cannot be resolved are collected as problems.
     */
    private void dropCoreLoot(EntityDeathEvent event,MobMeta meta,Tier tier,long now){org.bukkit.Location location=event.getEntity().getLocation();Player ownerPlayer=Bukkit.getPlayer(meta.owner());core.api().loot().mobs().markRolled(event.getEntity());var context=RollContext.of(location).withSelf(InsomniaMobLoot.tableId(tier.id())).withSource(plugin.getName());var result=core.api().loot().rolls().forMob(lootId(tier.id()),context,lootLevel(tier.id()),MobLoot.Rank.COMMON).random(random).roll();List<String> problems=new ArrayList<>(result.problems());var kill=new MobLoot.Kill(event.getEntity(),event.getEntity().getType().getKey().getKey(),lootLevel(tier.id()),MobLoot.Rank.COMMON,ownerPlayer,plugin.getName());for(ItemStack extra:core.api().loot().mobs().extras(plugin,kill,problems::add)){Item item=event.getEntity().getWorld().dropItemNaturally(location,extra);core.setNbt(item,TAG_DROP_OWNER,meta.owner().toString());item.setPickupDelay(10);}String shardRef=InsomniaMobLoot.itemRef(Material.ECHO_SHARD);for(LootResult.Hit hit:result.hits()){int amount=hit.amount();if(hit.item().equalsIgnoreCase(shardRef)||hit.item().equalsIgnoreCase("echo_shard")){double multiplier=shardRewards.chance(meta.owner(),now,config.shardWindowMillis(),config.shardCapPerWindow(),config.shardDiminishingAfter());if(multiplier<=0||multiplier<1&&random.nextDouble()>=multiplier)continue;amount=Math.min(amount,Math.max(0,config.shardCapPerWindow()-shardRewards.count(meta.owner(),now,config.shardWindowMillis())));if(amount==0)continue;for(int index=0;index<amount;index++)shardRewards.awarded(meta.owner(),now);}LootResult.Hit drop=new LootResult.Hit(hit.item(),amount,hit.rarity(),hit.tier(),hit.probability(),hit.table(),hit.entry(),hit.enchantLevel(),hit.enchantSeed(),hit.pity());List<ItemStack> stacks;try{stacks=core.api().loot().rolls().create(drop);}catch(RuntimeException failure){problems.add("Unresolved loot item "+hit.item()+": "+failure.getMessage());continue;}for(ItemStack stack:stacks){Item item=event.getEntity().getWorld().dropItemNaturally(location,stack);core.setNbt(item,TAG_DROP_OWNER,meta.owner().toString());item.setPickupDelay(10);}}if(!problems.isEmpty()&&now>=nextLootWarningAt){nextLootWarningAt=now+60_000L;plugin.getLogger().warning("Nightmare mob loot problems: "+String.join("; ",problems));}}
    /**
     * Only the owning player may pick up a tagged drop; any other entity's pickup is cancelled.
     */
    public boolean handlePickup(EntityPickupItemEvent event){String owner=core.getNbt(event.getItem(),TAG_DROP_OWNER);if(owner==null)return false;if(!(event.getEntity() instanceof Player player)||!player.getUniqueId().toString().equals(owner))event.setCancelled(true);return true;}
    /**
     * Inventory pickups such as hoppers never take tagged drops.
     */
    public boolean handleInventoryPickup(InventoryPickupItemEvent event){if(core.getNbt(event.getItem(),TAG_DROP_OWNER)==null)return false;event.setCancelled(true);return true;}
    /**
     * Nothing may target a tracked mob, and a tracked mob may target only its owning player.
     */
    public boolean handleTarget(EntityTargetLivingEntityEvent event){if(event.getTarget()==null)return false;MobMeta targetMeta=mobs.get(event.getTarget().getUniqueId());if(targetMeta!=null){event.setCancelled(true);return true;}MobMeta sourceMeta=mobs.get(event.getEntity().getUniqueId());if(sourceMeta!=null&&(!(event.getTarget() instanceof Player player)||!player.getUniqueId().equals(sourceMeta.owner()))){event.setCancelled(true);return true;}return sourceMeta!=null;}
    /**
     * A tracked mob's explosion breaks no blocks; damage to others is left to handleDamage.
     */
    public boolean handleExplosion(EntityExplodeEvent event){if(event.getEntity()!=null&&mobs.containsKey(event.getEntity().getUniqueId())){event.blockList().clear();return true;}return false;}
    /**
     * Iterates over a copy of the owner's ids, removing live entities and their entries; nextCheck
     * is kept.
     */
    public void clearOwner(UUID owner){Set<UUID> ids=new HashSet<>(byOwner.getOrDefault(owner,Set.of()));for(UUID id:ids){Entity entity=findEntity(id);if(entity!=null)entity.remove();mobs.remove(id);}byOwner.remove(owner);}
    public List<Integer> tierIds(){return tiers.stream().map(Tier::id).toList();}
    List<Tier> tiers()
    {
        return tiers;
    }
    /**
     * Removes live tracked entities and clears the maps; the shard limiter keeps its history.
     */
    public void shutdown(){for(UUID id:new HashSet<>(mobs.keySet())){Entity entity=findEntity(id);if(entity!=null)entity.remove();}mobs.clear();byOwner.clear();nextCheck.clear();}
    /**
     * Tiers are sorted ascending, so the last threshold met wins, and fatigue below every
     * threshold gets the first tier. With thresholds 70 and 85, fatigue 60 gives the first tier.
     * tick guarantees the list is not empty.
     */
    private Tier tierFor(double value){Tier selected=tiers.get(0);for(Tier tier:tiers)if(value>=tier.minFatigue())selected=tier;return selected;}
    Location spawnLocation(Player player)
    {
        // Keeps the ring at least 2 blocks out and the outer radius no smaller than the inner one.
        int min = Math.max(2, config.mobMinDistance());
        int max = Math.max(min, config.mobMaxDistance());
        World world = player.getWorld();
        Location origin = player.getLocation();
        // No spawns at all while the player stands in a protected area.
        if (regions != null && regions.protectedArea(origin))
        {
            return null;
        }
        for (int attempt = 0; attempt < SPAWN_ATTEMPTS; attempt++)
        {
            double angle = random.nextDouble() * Math.PI * 2;
            // Distance is uniform between min and max at a random angle.
            double range = min + random.nextDouble() * (max - min);
            int x = (int) Math.floor(origin.getX() + Math.cos(angle) * range);
            int z = (int) Math.floor(origin.getZ() + Math.sin(angle) * range);
            // Skips unloaded chunks (block coordinate shifted by 4) so the search never loads one.
            if (!world.isChunkLoaded(x >> 4, z >> 4))
            {
                continue;
            }
            // The candidate must also lie outside protected areas and where the mob flag does not
            // deny it.
            Location location = standableNear(world, x, origin.getBlockY(), z);
            if (location != null && (regions == null || !regions.protectedArea(location))
                    && !config.deniedAt(InsomniaFlags.Key.INSOMNIA_MOBS, location))
            {
                return location;
            }
        }
        return null;
    }

    /**
     * Returns the centre of the nearest spot in the column with two free non-liquid blocks above a
     * solid floor, or null.
     */
    private Location standableNear(World world, int x, int baseY, int z)
    {
        // Clamps the scan to the world, leaving room for the floor below and the head block above.
        int lower = Math.max(world.getMinHeight() + 1, baseY - VERTICAL_SEARCH);
        int upper = Math.min(world.getMaxHeight() - 2, baseY + VERTICAL_SEARCH);
        for (int distance = 0; distance <= VERTICAL_SEARCH; distance++)
        {
            // Checks baseY first, then +1, -1, +2, -2 and so on, so the nearest spot wins and
            // upward ties come first.
            for (int y : distance == 0 ? new int[] {baseY} : new int[] {baseY + distance, baseY - distance})
            {
                if (y < lower || y > upper)
                {
                    continue;
                }
                Block feet = world.getBlockAt(x, y, z);
                Block head = feet.getRelative(BlockFace.UP);
                Block floor = feet.getRelative(BlockFace.DOWN);
                if (feet.isPassable() && !feet.isLiquid() && head.isPassable() && !head.isLiquid()
                    && core.api().compat().gameplay().isSolid(floor))
                {
                    // Centres the spawn in the block.
                    return new Location(world, x + 0.5, y, z + 0.5);
                }
            }
        }
        return null;
    }
    /**
     * Each attribute is resolved through two alternative names, so whichever one the server knows
     * is used.
     */
    private void scale(LivingEntity entity,Tier tier){org.bukkit.attribute.Attribute health=core.api().compat().server().attribute("MAX_HEALTH","GENERIC_MAX_HEALTH");org.bukkit.attribute.Attribute damage=core.api().compat().server().attribute("ATTACK_DAMAGE","GENERIC_ATTACK_DAMAGE");scaleAttribute(entity,health,tier.healthMultiplier(),true);scaleAttribute(entity,damage,tier.damageMultiplier(),false);}
    /**
     * Scales the base value, floored at 0.0001; for health the mob is healed to its new maximum,
     * so a 20-health zombie at 1.5 starts at 30.
     */
    private static void scaleAttribute(LivingEntity entity,org.bukkit.attribute.Attribute key,double multiplier,boolean heal){var attribute=entity.getAttribute(key);if(attribute==null)return;attribute.setBaseValue(Math.max(.0001,attribute.getBaseValue()*multiplier));if(heal)entity.setHealth(Math.min(attribute.getValue(),entity.getMaxHealth()));}
    /**
     * Drops an owner's empty set so that byOwner holds only owners with live mobs.
     */
    private void unregister(UUID entity,UUID owner){mobs.remove(entity);Set<UUID> ids=byOwner.get(owner);if(ids!=null){ids.remove(entity);if(ids.isEmpty())byOwner.remove(owner);}}
    /**
     * Searches each world; if the per-world lookup method is missing, it falls back to a global
     * lookup checked against that world. Returns null when nothing is found.
     */
    private Entity findEntity(UUID uuid){for(World world:Bukkit.getWorlds())try{Entity entity=world.getEntity(uuid);if(entity!=null)return entity;}catch(NoSuchMethodError ignored){Entity entity=Bukkit.getEntity(uuid);if(entity!=null&&entity.getWorld().equals(world))return entity;}return null;}
}
