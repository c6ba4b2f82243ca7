/*
 * Loads crate definitions from YAML and keeps them in memory: rarities, then prize files, then
 * crate types that point at a prize file, followed by placed crate blocks read from locations.yml.
 * setup fills the three caches in that order because each later stage looks up entries from the
 * earlier one, and it clears activeCrates before loadLocations rebuilds it. saveLocation and
 * removeLocation edit locations.yml directly, grouping entries by world name, and loadLocations
 * turns those entries back into CrateBlock objects. A static instance field gives other code
 * access to the most recently constructed manager, and subclasses decide premium status, which
 * gates opening animations and how many placed crates load.
 */
package com.evvalia.crates.platform.bukkit.manager;

import com.evvalia.crates.platform.bukkit.LeafCratesBase;
import com.evvalia.crates.platform.bukkit.block.BukkitPrize;
import com.evvalia.crates.platform.bukkit.block.CrateBlock;
import com.evvalia.crates.platform.bukkit.block.CrateConfig;
import com.evvalia.crates.platform.bukkit.block.CrateItem;
import com.evvalia.crates.platform.bukkit.block.RewardItem;
import com.evvalia.crates.platform.bukkit.block.CrateRarity;
import com.evvalia.crates.platform.bukkit.block.PickResult;
import com.evvalia.crates.platform.bukkit.rewards.CrateReward;
import com.evvalia.crates.platform.bukkit.model.style.CrateStyles;
import com.evvalia.crates.platform.bukkit.animation.CrateSession;
import com.evvalia.crates.platform.bukkit.storage.SqlCrateStorage;
import com.evvalia.plugins.PluginConfig;
import com.evvalia.plugins.loader.interfaces.LoggingProvider;
import com.evvalia.plugins.platform.bukkit.resources.strings.StringUtils;
import com.cryptomorin.xseries.XMaterial;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.evvalia.plugins.resources.org.simpleyaml.configuration.ConfigurationSection;
import com.evvalia.plugins.resources.org.simpleyaml.configuration.file.FileConfiguration;
import com.evvalia.plugins.resources.org.simpleyaml.configuration.file.YamlConfiguration;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public abstract class CrateManager {
    /**
     * Set on construction and replaced if another manager is built; getInstance returns null
     * before the first construction.
     */
    private static CrateManager instance;
    private final LeafCratesBase plugin;
    private final SqlCrateStorage storage;

    /**
     * Placed crates in load order; each CrateBlock is given its position in this list as its index
     * when it is created.
     */
    private List<CrateBlock> activeCrates = new ArrayList<>();

    private String configFileName;
    /**
     * Keyed by the lowercased rarity key, so getRarity lookups ignore case.
     */
    private Cache<String, CrateRarity> rarityCache = Caffeine.newBuilder().build();
    private Cache<String, CrateItem> crateTypeCache = Caffeine.newBuilder().build();
    /**
     * Keyed by prize file name without ".yml"; crate types reference these entries by that name.
     */
    private Cache<String, CrateConfig> prizeFileCache = Caffeine.newBuilder().build();
    private PluginConfig crateConfig;
    private boolean firstLoad = true;

    public CrateManager(LeafCratesBase plugin) {
        instance = this;
        this.configFileName = "crates.yml";
        // If boxes.yml exists in the loader's data folder it is used instead of crates.yml; any
        // failure while checking keeps crates.yml.
        try {
            if (new File(plugin.getPluginLoader().getDataFolder(), "boxes.yml").exists())
                this.configFileName = "boxes.yml";
        } catch (Exception ignore) {
        }
        this.plugin = plugin;
        this.storage = new SqlCrateStorage(this);
        // Runs last so that plugin and storage are assigned before setup reads them.
        this.setup();
    }

    /**
     * Returns true only for a non-air item with meta and no enchantments that matches one of the
     * loaded crate types via isSimilar; enchanted items are rejected even if they would otherwise
     * match.
     */
    public boolean isCrateItem(ItemStack item) {
        if (item != null && !item.getType().name().contains("AIR") && item.getItemMeta() != null &&
                !item.getItemMeta().hasEnchants()) {
            for (CrateItem crate : this.crateTypeCache.asMap().values())
                if (crate.isSimilar(item))
                    return true;
        } else
            return false;
        return false;
    }

    public static CrateManager getInstance() {
        return instance;
    }

    public LeafCratesBase getPlugin() {
        return this.plugin;
    }

    public SqlCrateStorage getStorage() {
        return this.storage;
    }

    public Cache<String, CrateRarity> getRarityCache() {
        return this.rarityCache;
    }

    public Cache<String, CrateItem> getCrateTypeCache() {
        return this.crateTypeCache;
    }

    public List<CrateBlock> getActiveCrates() {
        return this.activeCrates;
    }

    public PluginConfig getConfig() {
        return crateConfig;
    }

    public abstract boolean isPremium();

    public abstract void onSetupExtra();

    /**
     * Rebuilds all state and can be called again to reload. onSetupExtra runs first, and because
     * the constructor calls setup, the first call happens before any subclass field initializers
     * have run.
     */
    public void setup() {
        onSetupExtra();
        this.prizeFileCache.invalidateAll();
        this.crateTypeCache.invalidateAll();
        activeCrates.clear();
        this.rarityCache.invalidateAll();
        LoggingProvider logger = this.plugin.getLogger();
        PluginConfig rarities = this.plugin.getPluginConfig("rarities");
        CrateStyles.loadStyles(plugin.getPluginConfig("styles.yml").getRawConfig());

        // Rarities must be loaded before prize files, since every prize resolves its rarity from
        // this cache.
        for (String rank : rarities.getKeys(false)) {
            ConfigurationSection rarityConfig = rarities.getConfigurationSection(rank);
            CrateRarity crateRarity = new CrateRarity(rank, rarityConfig.getString("name"),
                    rarityConfig.getString("color"), rarityConfig.getString("displayName"));
            logger.info("Raridade \"" + rank + "\" carregada!");
            this.rarityCache.put(rank.toLowerCase(), crateRarity);
        }

        File directory = new File(this.plugin.getHost().getDataFolder(), "prizes");

        // A missing or unreadable prizes directory yields null from listFiles, which becomes an
        // empty array so no prize files load.
        for (File prizeFile : Objects.requireNonNullElse(directory.listFiles(), new File[0])) {
            if (!prizeFile.getName().endsWith(".yml"))
                continue;

            // The file name with ".yml" stripped is both the config key passed to getPluginConfig
            // and the cache key, for example "common.yml" becomes "common".
            PluginConfig prizeFileConfig = this.plugin.getPluginConfig("prizes/" + prizeFile.getName().replace(".yml", ""));
            // This local named crateConfig shadows the field of the same name; the field is only
            // reached through this.crateConfig.
            CrateConfig crateConfig = new CrateConfig(prizeFile.getName().replace(".yml", ""), prizeFile,
                    prizeFileConfig.getRawConfig());

            for (String prizeId : prizeFileConfig.getKeys(false)) {
                ConfigurationSection prizeSection = prizeFileConfig.getConfigurationSection(prizeId);
                CrateRarity crateRarity = this.getRarity(prizeSection.getString("rarity"));
                if (crateRarity == null) {
                    // An unknown or missing rarity falls back to whichever rarity the cache map
                    // yields first; the prize is skipped only when no rarities are loaded at all.
                    crateRarity = this.rarityCache.asMap().values().stream().findFirst().orElse(null);
                    if (crateRarity == null) {
                        logger.error("Raridade \"" + prizeSection.getString("rarity")
                                + " não encontrada. Não é possível carregar o prêmio \"" + prizeId + "\"");
                        continue;
                    }
                }

                List<String> broadcast = null;
                if (prizeSection.getBoolean("broadcast.enable", false))
                    broadcast = prizeSection.getStringList("broadcast.message");

                List<RewardItem> items = new ArrayList<>();
                // Each entry of "gives" becomes a RewardItem whose id is its list position, so
                // ["a", "b"] yields ids "0" and "1"; null entries are kept as empty strings so the
                // positions stay aligned.
                if (prizeSection.isList("gives")) {
                    List<String> gives = prizeSection.getStringList("gives");
                    for (int i = 0; i < gives.size(); i++) {
                        String give = gives.get(i);
                        if (give == null)
                            give = "";
                        items.add(new RewardItem(String.valueOf(i), give));
                    }
                }

                // Defaults: chance 0.0, icon BARRIER, no glow. Broadcast lines are only passed
                // when broadcast.enable is true, otherwise null.
                BukkitPrize prize = new BukkitPrize(crateConfig, prizeId, prizeSection.getDouble("chance", 0.0),
                        crateRarity, StringUtils.applyHex(prizeSection.getString("display.name")),
                        prizeSection.getStringList("display.lore"),
                        prizeSection.getString("display.icon.item", XMaterial.BARRIER.name()),
                        prizeSection.getBoolean("display.icon.glow", false),
                        prizeSection.getBoolean("broadcast.enable", false), items,
                        prizeSection.getStringList("commands"), broadcast);
                crateConfig.getEntries().add(prize);
            }

            this.prizeFileCache.put(prizeFile.getName().replace(".yml", ""), crateConfig);
            logger.info("Arquivo de prêmios \"" + prizeFile.getName() + "\" carregado com "
                    + crateConfig.getEntries().size() + " prêmios!");
        }

        // Crate types
        this.crateConfig = this.plugin.getPluginConfig(this.configFileName);

        // Crate types come last because each one needs its prize file already in prizeFileCache.
        for (String name : this.crateConfig.getKeys(false)) {
            ConfigurationSection crateConfig = this.crateConfig.getConfigurationSection(name);
            // The "prizes" value may be written with or without ".yml"; both "common" and
            // "common.yml" resolve to the cache key "common". A missing value looks up an empty
            // key and the crate type is skipped with an error.
            CrateConfig prizes = this.prizeFileCache
                    .getIfPresent(crateConfig.getString("prizes", "").replace(".yml", ""));
            if (prizes == null) {
                logger.error("Não foi possível carregar a caixa \"" + name + "\". Configuração de prêmios \""
                        + crateConfig.getString("prizes") + "\" não encontrada.");
            } else {
                // findStyle receives null when the section has no "style" key.
                CrateReward style = CrateStyles.findStyle(crateConfig.contains("style") ?
                        crateConfig.getString("style")
                        : null);
                CrateItem crateType = new CrateItem(name, crateConfig.getString("name"), crateConfig.getInt("animation"),
                        style, prizes, crateConfig);
                logger.info("Tipo de caixa \"" + name + "\" carregado!");
                this.crateTypeCache.put(name, crateType);

                // Storage only gets a new registration for ids it does not already have, so
                // reloading does not register a crate type twice.
                if (this.storage.hasCrate(crateType.getId())) {
                    continue;
                }
                this.storage.registerCrate(crateType.getId());
            }
        }

        // The first setup delays placing crates by 3 * 20 = 60 ticks, which is three seconds at
        // twenty ticks per second; until then activeCrates stays empty. Later reloads place them
        // immediately.
        if (firstLoad) {
            firstLoad = false;

            plugin.getLogger().info("§aAguardando 3 segundos para carregar as caixas nos locais salvos...");
            plugin.getPluginLoader().runDelayedTask(this::loadLocations, 3 * 20L);
        } else {
            loadLocations();
        }
    }

    public int getCrateTypeCount() {
        // Two entries of Crate.getAll() are excluded. With 5 entries the count is 3, and
        // createCrate's random pick then ranges over 1..3.
        return Crate.getAll().length - 2;
    }

    public String getCrateDisplayName(int id) {
        Crate crate = Crate.fromIndex(id);
        return crate != null ? crate.getDisplayName() : "Desconhecida";
    }

    /**
     * Returns null when the manager is not premium, id is negative, no Crate exists for the index,
     * or Crate.create throws. An id of 0 means pick a random type.
     */
    public CrateSession createCrate(int id, Player player, Location location, BlockState overrideState,
                                    CrateBlock crateBlock, PickResult pickResult) {
        if (!isPremium())
            return null;

        if (id < 0)
            return null;

        if (id == 0)
            id = ThreadLocalRandom.current().nextInt(1, this.getCrateTypeCount() + 1);

        Crate crate = Crate.fromIndex(id);

        if (crate == null)
            return null;

        try {
            return crate.create(player, location, overrideState, crateBlock, pickResult);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A null name returns null rather than failing on toLowerCase.
     */
    public CrateRarity getRarity(String name) {
        return name == null ? null : this.rarityCache.getIfPresent(name.toLowerCase());
    }

    /**
     * Matches either the display name or the id ignoring case, returning the first hit in cache
     * iteration order, or null when nothing matches.
     */
    public CrateItem findCrateType(String value) {
        for (CrateItem crateItem : this.crateTypeCache.asMap().values())
            if (crateItem.getName().equalsIgnoreCase(value) || crateItem.getId().equalsIgnoreCase(value))
                return crateItem;
        return null;
    }

    /**
     * Entries are stored under the world name as maps of id and "world,x,y,z", for example
     * "world,10,64,-5".
     */
    public void saveLocation(CrateBlock crate) {
        String worldName = crate.getLocation().getWorld().getName();
        String crateId = crate.getCrate().getId();
        Block block = crate.getBlock();
        String locationStr = block.getWorld().getName() + "," + block.getX() + "," + block.getY() + "," + block.getZ();
        File file = new File(plugin.getHost().getDataFolder(), "locations.yml");
        if (!file.getParentFile().exists())
            file.getParentFile().mkdirs();
        FileConfiguration config;
        try {
            config = YamlConfiguration.loadConfiguration(file);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        @SuppressWarnings("unchecked")
        List<Object> list = (List<Object>) config.getList(worldName, new ArrayList<>());
        // Any existing entry at the same block is removed whatever its id, so saving a new crate
        // at a used spot replaces the old one.
        list.removeIf(entry -> {
            if (!(entry instanceof Map))
                return false;
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) entry;
            Object loc = map.get("location");
            return locationStr.equals(loc);
        });
        Map<String, Object> entry = new HashMap<>();
        entry.put("id", crateId);
        entry.put("location", locationStr);
        list.add(entry);
        config.set(worldName, list);
        try {
            config.save(file);
        } catch (IOException e) {
            plugin.getLogger().severe("Erro ao salvar locations.yml: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * An entry is removed only if both its id and its location string match; the file is written
     * only when something was actually removed.
     */
    public void removeLocation(CrateBlock crate) {
        File file = new File(plugin.getHost().getDataFolder(), "locations.yml");
        if (!file.exists())
            return;
        FileConfiguration config;
        try {
            config = YamlConfiguration.loadConfiguration(file);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        String worldName = crate.getLocation().getWorld().getName();
        String crateId = crate.getCrate().getId();
        Block block = crate.getBlock();
        String locationStr = block.getWorld().getName() + "," + block.getX() + "," + block.getY() + "," + block.getZ();
        List<?> list = config.getList(worldName, new ArrayList<>());
        boolean removed = list.removeIf(entry -> {
            if (!(entry instanceof Map))
                return false;
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) entry;
            Object id = map.get("id");
            Object loc = map.get("location");
            return crateId.equals(id) && locationStr.equals(loc);
        });
        if (removed) {
            config.set(worldName, list);
            try {
                config.save(file);
            } catch (IOException e) {
                plugin.getLogger().severe("Erro ao salvar locations.yml: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Expects exactly "world,x,y,z" with integer coordinates; missing parts or non-numeric values
     * throw, and an unknown world name gives a Location whose world is null. loadLocations catches
     * these per entry.
     */
    private static Location parseLocation(String str) {
        String[] parts = str.split(",");
        return new Location(Bukkit.getWorld(parts[0]), Integer.parseInt(parts[1]),
                Integer.parseInt(parts[2]), Integer.parseInt(parts[3]));
    }

    /**
     * Appends to activeCrates without clearing it, relying on setup having cleared it beforehand.
     */
    public void loadLocations() {
        File file = new File(plugin.getHost().getDataFolder(), "locations.yml");
        if (!file.exists())
            return;
        FileConfiguration config;
        try {
            config = YamlConfiguration.loadConfiguration(file);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        for (String world : config.getKeys(false)) {
            List<?> list = config.getList(world, new ArrayList<>());
            for (Object entryObj : list) {
                @SuppressWarnings("unchecked")
                Map<String, Object> entry = (Map<String, Object>) entryObj;
                try {
                    String crateId = (String) entry.get("id");
                    String locationStr = (String) entry.get("location");
                    // In the free version, once two crates are loaded the break ends only the
                    // current world's list; each further world hits the same check on its first
                    // entry and logs the warning again.
                    if (this.activeCrates.size() == 2 && !isPremium()) {
                        this.plugin.getLogger().warning(
                                "Você está usando a versão gratuita do plugin. Apenas 2 caixas podem ser carregadas.");
                        break;
                    }
                    Location locationStr2 = parseLocation(locationStr);
                    if (locationStr2 == null || locationStr2.getBlock() == null) {
                        continue;
                    }

                    // Premium loads any non-air block, while the free version only accepts blocks
                    // whose type name contains CHEST. Blocks that fail these checks fall through
                    // to the warning below.
                    if (isPremium() || locationStr2.getBlock().getType().name().contains("CHEST")) {
                        if (!locationStr2.getBlock().getType().name().contains("AIR")) {
                            this.plugin.getPluginLoader().getLoggingProvider()
                                    .info("§aCarregando caixa do tipo \"" + crateId + "\" em " + locationStr + " ("
                                            + locationStr2.getBlock().getType().name() + ")");
                            CrateItem crate = this.findCrateType(crateId);
                            // Entries whose crate type no longer exists are skipped silently.
                            if (crate == null) {
                                continue;
                            }
                            CrateBlock crateBlock = new CrateBlock(this.activeCrates.size(), locationStr2, crate);
                            this.activeCrates.add(crateBlock);
                            continue;
                        }
                    }
                    this.plugin.getLogger()
                            .warning("O bloco em " + locationStr + " não é um baú. Removendo da lista de caixas.");
                } catch (Exception e) {
                    this.plugin.getLogger().severe("Erro ao carregar entry: " + entry + " (" + e.getMessage() + ")");
                }
            }
        }
    }

    /**
     * Compares by reference, so this only finds crates whose CrateItem is the same object
     * currently cached; after a reload, loadLocations links blocks to the new objects.
     */
    public List<CrateBlock> getCratesOfType(CrateItem crate) {
        return getActiveCrates().stream().filter(c -> c.getCrate() == crate).collect(Collectors.toList());
    }

    public long countCratesOfType(CrateItem crate) {
        return getActiveCrates().stream().filter(c -> c.getCrate() == crate).count();
    }
}
