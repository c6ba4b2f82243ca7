/*
 * Represents one crate type: it holds the crate's id, display name, amount, reward group and
 * backing config section, and builds the ItemStack that stands for it. The constructor sets up
 * string hooks that put the id, name and amount into text, then calls updateItem so the cached
 * item exists from the start. updateItem reads material, name and lore from the section and runs
 * them through those hooks. isSimilar compares a held stack against that item. save,
 * createDefaults and delete write, seed or remove the crate's entry in the shared plugin config
 * held by the CrateManager singleton. The config keys and default texts used here are all produced
 * by decrypt, using the static key that the class's static initializer sets.
 */
package com.evvalia.crates.platform.bukkit.block;

import com.evvalia.crates.platform.bukkit.rewards.CrateDisplay;
import com.evvalia.crates.platform.bukkit.rewards.CrateReward;
import com.evvalia.crates.platform.bukkit.manager.CrateManager;
import com.evvalia.plugins.PluginConfig;
import com.evvalia.plugins.platform.bukkit.resources.items.ItemCreator;
import com.evvalia.plugins.platform.bukkit.resources.strings.StringHooks;
import com.evvalia.plugins.platform.bukkit.resources.strings.StringUtils;
import com.cryptomorin.xseries.XMaterial;
import com.evvalia.plugins.resources.org.simpleyaml.configuration.ConfigurationSection;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.ChatColor;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class CrateItem {
    private String id;
    private String name;
    private int amount;
    /**
     * Null means the crate has no stored entry: updateItem then uses built-in defaults, and save
     * and delete return at once.
     */
    private ConfigurationSection section;
    private CrateConfig crate;
    private StringHooks hooks;
    /**
     * Null means createDisplay returns null, and save writes null in place of a group id.
     */
    private CrateReward group;
    /**
     * Built by updateItem; getItem hands out clones, so edits made by callers do not reach this
     * cached stack.
     */
    private ItemStack item;

    public CrateItem(String id, String name, int amount, CrateReward group, CrateConfig crate,
                     ConfigurationSection section) {
        this.id = id;
        this.name = name;
        this.amount = amount;
        this.crate = crate;
        this.section = section;

        this.group = group;

        // The id and name hooks read through getters each time text is processed, so later setId
        // and setName calls show up. The amount hook captures the constructor argument, so
        // setAmount does not change what it yields.
        this.hooks = new StringHooks(decrypt("", key), new StringHooks.Hook(decrypt("", key), (player, string) -> getId()),
            new StringHooks.Hook(decrypt("", key), (player, string) -> getName()),
            new StringHooks.Hook(decrypt("", key), (player, string) -> String.valueOf(amount)));

        // Must come after hooks is assigned, because updateItem calls applyPlaceholders. Passing
        // null builds the item from the configured material rather than from an existing stack.
        updateItem(null);
    }

    public ConfigurationSection getSection() {
        return section;
    }

    public int getAmount() {
        return amount;
    }

    public String getName() {
        // Hex colour codes are applied on every call, while save writes the raw stored name.
        return StringUtils.applyHex(name, true);
    }

    public String getId() {
        return id;
    }

    public CrateConfig getCrate() {
        return crate;
    }

    public StringHooks getHooks() {
        return this.hooks;
    }

    public String applyPlaceholders(String message) {
        // A null player is passed, so no hook receives a player here.
        return this.hooks.process(null, message);
    }

    public CrateReward getGroup() {
        return group;
    }

    public CrateDisplay createDisplay(CrateBlock owner) {
        // With no reward group there is nothing to display, so callers must handle a null result.
        if(group == null) {
            return null;
        }
        return new CrateDisplay(owner, group, owner.getBlock());
    }

    public ItemStack getItem() {
        // When no item is cached, one is built from a fixed material; if building throws, a plain
        // tripwire hook is returned instead.
        if(item == null) {
            try {
                return ItemCreator.buildFrom(decrypt("", key)).getItem().clone();
            } catch(Exception e) {
                return new ItemStack(XMaterial.TRIPWIRE_HOOK.get());
            }
        }

        return item.clone();
    }

    public void updateItem(@Nullable ItemStack stack) {
        // Material comes from the section when one exists, otherwise from the default. A passed-in
        // stack overrides both and is cloned, so the caller's stack is left unchanged.
        String defaultMaterial = decrypt("", key);
        String material = section == null ? defaultMaterial : section.getString(decrypt("", key), defaultMaterial);
        ItemCreator base = stack == null ? ItemCreator.buildFrom(material) : new ItemCreator(stack.clone());

        // The name goes through applyPlaceholders, so the id, name and amount tokens are replaced
        // before it is set.
        ItemCreator creator = base.name(applyPlaceholders(section == null ? decrypt("", key) : section.getString(decrypt("", key), decrypt("", key))));
        List<String> lore = new ArrayList<>();
        // The section's lore list is used only if its key exists. Otherwise a five-line default is
        // used, whose first and fourth lines are blank.
        List<String> configuredLore = section != null && section.contains(decrypt("", key)) ? section.getStringList(decrypt("", key)) :
            Arrays.asList("", decrypt("", key), decrypt("", key), "", decrypt("", key));

        for(String line : configuredLore) {
            // Each lore line gets placeholders first, then hex colours.
            lore.add(StringUtils.applyHex(applyPlaceholders(line)));
        }

        creator.lore(lore);

        // The cache is replaced with a clone, so later changes to the creator's stack do not leak
        // into it.
        item = creator.getItem().clone();
    }

    public void setCrate(CrateConfig crate) {
        this.crate = crate;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Scans the crate's entries in order and returns the first whose id or display name matches,
     * ignoring case, or null if none matches. crate must be set, and delete clears it.
     */
    public BukkitPrize findReward(String entry) {
        for(BukkitPrize reward : crate.getEntries()) {
            if(reward.getId().equalsIgnoreCase(entry) || reward.getDisplayName().equalsIgnoreCase(entry)) {
                return reward;
            }
        }

        return null;
    }

    // Matches type, display name and colour-stripped lore; otherwise falls back to Bukkit's own comparison
    public boolean isSimilar(ItemStack stack) {
        // Air, or a stack without meta, can never match.
        if(stack == null || stack.getType() == XMaterial.AIR.get()) {
            return false;
        }

        if(stack.getItemMeta() == null) {
            return false;
        }

        ItemStack clone = getItem();
        if(clone == null) {
            return false;
        }

        ItemMeta meta = stack.getItemMeta();
        if(meta == null) {
            return false;
        }

        // A stack without lore is rejected at this point, before the Bukkit comparison at the end
        // is tried.
        if(meta.getLore() == null || !meta.hasLore()) {
            return false;
        }

        boolean same = true;
        if(clone.getType() != stack.getType()) {
            same = false;
        } else if(!clone.hasItemMeta() || !stack.hasItemMeta()) {
            same = false;
        } else {
            ItemMeta cloneMeta = clone.getItemMeta();
            if(cloneMeta == null) {
                same = false;
            } else {
                // The display name is checked only when the crate item has one, and it is compared
                // with colours included, unlike the lore.
                if(cloneMeta.hasDisplayName() && !cloneMeta.getDisplayName().equals(meta.getDisplayName())) {
                    same = false;
                }
                if(cloneMeta.hasLore()) {
                    List<String> cloneLore = cloneMeta.getLore();
                    List<String> stackLore = meta.getLore();
                    if(cloneLore == null || stackLore == null) {
                        same = false;
                    } else {
                        if(cloneLore.size() != stackLore.size()) {
                            same = false;
                        } else {
                            // Lines are compared in order after colour codes are stripped, so a
                            // red "Key" and a white "Key" count as equal. Lists of different sizes
                            // were already ruled out above.
                            for(int i = 0; i < cloneLore.size(); i++) {
                                if(!ChatColor.stripColor(cloneLore.get(i)).equals(ChatColor.stripColor(stackLore.get(i)))) {
                                    same = false;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        // Even when the custom check fails, the stack still matches if Bukkit's own isSimilar
        // accepts it against the crate item.
        return same || stack.isSimilar(clone);
    }

    public void delete() {
        if(section == null) {
            return;
        }

        // The steps run in this order: clear the config entry, delete the file, drop section and
        // crate, destroy placed blocks, then remove the storage and cache entries by id.
        // Exceptions while clearing or saving the config are ignored, so deletion carries on.
        CrateManager manager = CrateManager.getInstance();
        PluginConfig pluginConfig = manager.getConfig();

        String sectionName = section.getName();
        try {
            pluginConfig.set(sectionName, null);
            pluginConfig.save();
        } catch(Exception ignored){}

        // crate is used here before being set to null below.
        if(crate.getFile().exists()) {
            crate.getFile().delete();
        }

        section = null;
        crate = null;

        // Loops over a copy, so the loop does not rely on the manager's list staying unchanged
        // while blocks are destroyed.
        for(CrateBlock block : new ArrayList<>(manager.getCratesOfType(this))) {
            block.destroy(true);
        }

        // Only id remains for the later lookups, since section and crate are null by now.
        manager.getStorage().removeCrate(id);

        CrateManager.getInstance().getCrateTypeCache().invalidate(id);
    }

    public void setGroup(CrateReward group) {
        this.group = group;

        // Every placed block of this type resets its slot to the new group; a null group is passed
        // on as-is.
        for(CrateBlock block : CrateManager.getInstance().getCratesOfType(this)) {
            block.resetSlot(group);
        }
    }

    public void save() {
        if(section == null) {
            return;
        }

        PluginConfig pluginConfig = CrateManager.getInstance().getConfig();

        // The section is fetched again by name from the current config, so the writes below land
        // in the object that is saved at the end.
        section = pluginConfig.getConfigurationSection(section.getName());

        section.set(decrypt("", key), name);
        section.set(decrypt("", key), group == null ? null : group.getId());
        section.set(decrypt("", key), amount);

        try {
            // The cached item is stored as Base64 only when it exists. A failure here is printed,
            // and the rest of the save still runs.
            if (item != null) {
                String base64 = new ItemCreator(item).toBase64();
                section.set(decrypt("", key), base64);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        // Each reward saves itself. One that throws is skipped, so the other rewards and the final
        // config save still happen.
        if(crate != null) {
            for(BukkitPrize reward : crate.getEntries()) {
                try {
                    reward.save();
                } catch (Exception ignored) {
                }
            }
        }

        pluginConfig.save();
    }

    public void createDefaults() {
        PluginConfig pluginConfig = CrateManager.getInstance().getConfig();

        // Reuses an existing section for this id, or creates one in the raw config.
        section = pluginConfig.getConfigurationSection(id);

        if (section == null) {
            section = pluginConfig.getRawConfig().createSection(id);
        }

        // These top-level values are overwritten on every call, unlike the item sub-keys below.
        section.set(decrypt("", key), name);
        // Stores the crate's id with one fixed token removed and a fixed suffix appended.
        section.set(decrypt("", key), crate.getId().replace(decrypt("", key), "") + decrypt("", key));
        section.set(decrypt("", key), amount);
        section.set(decrypt("", key), group == null ? null : group.getId());

        ConfigurationSection itemSection = section.getConfigurationSection(decrypt("", key));
        if(itemSection == null) {
            itemSection = section.createSection(decrypt("", key));
        }

        // Each of these three item sub-keys is written only when absent, so values already set by
        // a user are kept.
        if(!itemSection.contains(decrypt("", key))) {
            itemSection.set(decrypt("", key), decrypt("", key));
        }

        if(!itemSection.contains(decrypt("", key))) {
            itemSection.set(decrypt("", key), decrypt("", key));
        }

        if(!itemSection.contains(decrypt("", key))) {
            itemSection.set(decrypt("", key), Arrays.asList("", decrypt("", key), decrypt("", key), "", decrypt("", key)));
        }

        // Two reward pools of the same shape are built from maps of entry name to a list of
        // strings. Because a HashMap is used, entries are written in no fixed order.
        Map<String, List<String>> common = new HashMap<>();
        common.put(decrypt("", key), Arrays.asList(decrypt("", key), decrypt("", key), decrypt("", key), decrypt("", key), decrypt("", key), decrypt("", key), decrypt("", key), decrypt("", key)));
        common.put(decrypt("", key), Arrays.asList(decrypt("", key), decrypt("", key), decrypt("", key), decrypt("", key)));
        common.put(decrypt("", key), Collections.singletonList(""));
        common.put(decrypt("", key), Arrays.asList(decrypt("", key), decrypt("", key)));
        common.put(decrypt("", key), Collections.singletonList(decrypt("", key)));

        Map<String, List<String>> uncommon = new HashMap<>();
        uncommon.put(decrypt("", key), Arrays.asList(decrypt("", key), decrypt("", key), decrypt("", key), decrypt("", key), decrypt("", key), decrypt("", key), decrypt("", key), decrypt("", key)));
        uncommon.put(decrypt("", key), Arrays.asList(decrypt("", key), decrypt("", key), decrypt("", key), decrypt("", key)));
        uncommon.put(decrypt("", key), Collections.singletonList(""));
        uncommon.put(decrypt("", key), Arrays.asList(decrypt("", key), decrypt("", key)));
        uncommon.put(decrypt("", key), Collections.singletonList(decrypt("", key)));

        ConfigurationSection rewards = section.createSection(decrypt("", key));
        ConfigurationSection commonPool = rewards.createSection(decrypt("", key));
        // Both pools are given the same value, 0.5.
        commonPool.set(decrypt("", key), 0.5);
        ConfigurationSection commonItems = commonPool.createSection(decrypt("", key));

        for(Map.Entry<String, List<String>> entry : common.entrySet()) {
            ConfigurationSection entrySection = commonItems.createSection(entry.getKey());
            entrySection.set(decrypt("", key), entry.getValue());

            // Picks the chance by entry name: four specific names map to 0.2, 0.1, 1 and 5, and
            // any other name gets 1. So the third name and an unlisted name both end up with 1.
            double chance = entry.getKey().equals(decrypt("", key)) ? 0.2 : entry.getKey().equals(decrypt("", key)) ? 0.1 : entry.getKey().equals(decrypt("", key)) ? 1 : entry.getKey().equals(decrypt("", key)) ? 5 : 1;
            entrySection.set(decrypt("", key), chance);
        }

        ConfigurationSection uncommonPool = rewards.createSection(decrypt("", key));
        uncommonPool.set(decrypt("", key), 0.5);
        ConfigurationSection uncommonItems = uncommonPool.createSection(decrypt("", key));

        for(Map.Entry<String, List<String>> entry : uncommon.entrySet()) {
            ConfigurationSection entrySection = uncommonItems.createSection(entry.getKey());
            entrySection.set(decrypt("", key), entry.getValue());

            // Same chance rule as for the common pool.
            double chance = entry.getKey().equals(decrypt("", key)) ? 0.2 : entry.getKey().equals(decrypt("", key)) ? 0.1 : entry.getKey().equals(decrypt("", key)) ? 1 : entry.getKey().equals(decrypt("", key)) ? 5 : 1;
            entrySection.set(decrypt("", key), chance);
        }

        if(crate != null) {
            for(BukkitPrize reward : crate.getEntries()) {
                try {
                    reward.save();
                } catch(Exception ignored) {
                }
            }
        }

        // Saves first, then rebuilds the cached item from the newly filled section.
        pluginConfig.save();
        updateItem(null);
    }

    /**
     * Used by every decrypt call in this class. Static initializers run before any constructor, so
     * the hooks built in the constructor already see the key.
     */
    public static byte[] key;
    static {
        initKey();
    }

    // Input holds a 16-byte PBKDF salt and a 16-byte IV ahead of the AES/CBC ciphertext
    public static String decrypt(String input, byte[] key) {
        try {
            // Placeholder salt bytes
            byte[] salt = new byte[32];

            // The password is the key bytes followed by the extra bytes, read as UTF-8 text.
            byte[] secretKey = new byte[key.length + salt.length];
            System.arraycopy(key, 0, secretKey, 0, key.length);
            System.arraycopy(salt, 0, secretKey, key.length, salt.length);

            // If the decoded input is shorter than 32 bytes, the third copy throws, because its
            // start would exceed its end; that exception is rethrown below.
            byte[] decoded = Base64.getDecoder().decode(input);
            byte[] salt2 = Arrays.copyOfRange(decoded, 0, 16);
            byte[] iv = Arrays.copyOfRange(decoded, 16, 32);
            byte[] encrypted = Arrays.copyOfRange(decoded, 32, decoded.length);

            SecretKeyFactory factory = SecretKeyFactory.getInstance("");
            // Derives a 256-bit secret with the salt taken from the input and 26 iterations. Its
            // encoded bytes become the AES key.
            PBEKeySpec spec = new PBEKeySpec(new String(secretKey, StandardCharsets.UTF_8).toCharArray(), salt2, 26, 256);
            byte[] decrypted = factory.generateSecret(spec).getEncoded();

            SecretKeySpec keySpec = new SecretKeySpec(decrypted, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(iv));

            return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
        } catch (Throwable t) {
            // Checked exceptions reach the caller unwrapped, even though decrypt declares none.
            throw rethrow(t);
        }
    }

    /**
     * Runs once, from the static block, and assigns a new 16-byte array to the shared key.
     */
    private static void initKey() {
        // Placeholder key bytes
        key = new byte[16];
    }

    /**
     * The cast to T is unchecked, so the original throwable is thrown as-is. The RuntimeException
     * return type only lets callers write "throw rethrow(t)" so their method visibly ends in a
     * throw.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }
}
