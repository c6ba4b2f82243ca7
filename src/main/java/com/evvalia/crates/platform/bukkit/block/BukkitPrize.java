/*
 * Models one reward in a crate: it holds the prize's settings, builds its icon item and per-player
 * commands, resolves its placeholders and writes itself back to the crate's YAML file. The
 * constructor stores the fields and builds a StringHooks set whose lambdas read the current field
 * values, so setters called later change what the hooks produce. save() writes a section keyed by
 * the prize id into the crate's YamlConfiguration and saves it to the crate file; remove() deletes
 * that section. Once remove() has run, save() only deletes again. Section keys and replacement
 * tokens come from decrypt using the static keyBytes.
 */
package com.evvalia.crates.platform.bukkit.block;

import com.evvalia.plugins.platform.bukkit.resources.BukkitSerialization;
import com.evvalia.plugins.platform.bukkit.resources.items.ItemCreator;
import com.evvalia.plugins.platform.bukkit.resources.strings.StringHooks;
import com.evvalia.plugins.resources.org.simpleyaml.configuration.ConfigurationSection;
import com.evvalia.plugins.resources.org.simpleyaml.configuration.file.YamlConfiguration;
import com.evvalia.products.leafcrates.platform.bukkit.objects.Prize;
import com.evvalia.products.leafcrates.platform.bukkit.objects.Rarity;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class BukkitPrize implements Prize
{
    /**
     * The crate supplies the YamlConfiguration and file that save() and remove() write to; it is
     * final, so a prize stays tied to one crate.
     */
    private final CrateConfig crate;

    private String id;

    private double chance;

    private CrateRarity rarity;

    private String displayName;

    private List lore;

    private String material;

    private boolean glow;

    private boolean broadcastEnabled;

    private StringHooks hooks;

    private List commands;

    private List broadcastMessages;

    /**
     * Holds RewardItem entries; addItem appends to it and save() writes each entry's spec string.
     */
    private List items;

    /**
     * Set by the first remove() call and never cleared, so after that every save() deletes instead
     * of writing.
     */
    private boolean removed;

    public BukkitPrize(
    CrateConfig crate,
    String id, double chance,
    CrateRarity rarity,
    String displayName, List lore,
    String material, boolean glow, boolean broadcastEnabled, List items,
    List commands, List broadcastMessages)
    {
        this.crate = crate;

        this.id = id;

        this.chance = chance;

        this.rarity = rarity;

        this.displayName = displayName;

        this.lore = lore;

        this.material = material;

        this.glow = glow;

        this.items = items;

        this.commands = commands;

        this.broadcastEnabled = broadcastEnabled;

        // When broadcasting is on but no messages were given, a fixed four-line default is used;
        // when broadcasting is off, the supplied list, even null, is kept as is.
        if (broadcastEnabled && (broadcastMessages == null || broadcastMessages.isEmpty()))
        {
            this.broadcastMessages = Arrays.asList(
            "",
            decrypt("", keyBytes),
            decrypt("", keyBytes),
            ""
            );
        }
        else
        {
            this.broadcastMessages = broadcastMessages;
        }

        // Each hook lambda captures this and reads the field when the hook runs, not when it is
        // built, so setDisplayName or setLore take effect in later hook processing.
        this.hooks = new StringHooks(
        decrypt("", keyBytes),

        new StringHooks.Hook[]{
        new StringHooks.Hook(decrypt("", keyBytes), (player, string) -> this.id),
        new StringHooks.Hook(decrypt("", keyBytes), (player, string) -> String.valueOf(this.chance)),
        new StringHooks.Hook(
        decrypt("", keyBytes),
        Arrays.asList(
        decrypt("", keyBytes)
        ), (player, string) -> this.displayName
        ),
        new StringHooks.Hook(decrypt("", keyBytes), (player, string) -> String.join(decrypt("", keyBytes), this.lore)),
        new StringHooks.Hook(
        decrypt("", keyBytes),
        Arrays.asList(
        decrypt("", keyBytes)
        ), (player, string) -> this.material
        ),
        new StringHooks.Hook(decrypt("", keyBytes), (player, string) -> String.valueOf(this.glow))
        }
        );
    }

    @Override
    public String getId()
    {
        return id;
    }

    @Override
    public double getChance()
    {
        return chance;
    }

    @Override
    public ItemStack getIcon()
    {
        // Passing null makes player.getName() inside buildItem throw; the exception is caught
        // there, so the icon uses the raw material string.
        return buildItem(null).getItem();
    }

    public CrateRarity getRarityData()
    {
        return rarity;
    }

    @Override
    public String getDisplayName()
    {
        return displayName;
    }

    @Override
    public List<String> getLore()
    {
        return lore;
    }

    public String getMaterial()
    {
        return material;
    }

    public boolean isGlow()
    {
        return glow;
    }

    @Override
    public List getBroadcast()
    {
        return broadcastMessages;
    }

    public List getItems()
    {
        return items;
    }

    public CrateConfig getCrate()
    {
        return crate;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public void setChance(double chance)
    {
        this.chance = chance;
    }

    public void setRarity(CrateRarity rarity)
    {
        this.rarity = rarity;
    }

    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

    public void setLore(List lore)
    {
        this.lore = lore;
    }

    public void setMaterial(String material)
    {
        this.material = material;
    }

    public void setGlow(boolean glow)
    {
        this.glow = glow;
    }

    public void setHooks(StringHooks hooks)
    {
        this.hooks = hooks;
    }

    public void setCommands(List commands)
    {
        this.commands = commands;
    }

    public void setBroadcastMessages(List broadcastMessages)
    {
        this.broadcastMessages = broadcastMessages;
    }

    public void setItems(List items)
    {
        this.items = items;
    }

    public boolean isBroadcastEnabled()
    {
        return broadcastEnabled;
    }

    public void setBroadcastEnabled(boolean broadcastEnabled)
    {
        this.broadcastEnabled = broadcastEnabled;
    }

    public ItemCreator buildItem(Player player)
    {
        String material = this.material;

        try
        {
            // The player-name token is replaced first and PlaceholderAPI runs second; if either
            // step throws, the unmodified material field is used.
            material = PlaceholderAPI.setPlaceholders(
            player,
            material.replace(decrypt("", keyBytes), player.getName())
            );
        }
        catch (Exception e)
        {
        }

        // Only the material goes through placeholder expansion; the display name and lore are
        // passed to ItemCreator unchanged.
        return ItemCreator.buildFrom(material)
                .name(displayName)

                .lore(lore)

                .glow(glow)
        ;
    }

    @Override
    public List<String> getCommands(Player player)
    {
        // A new list is built on each call, so the stored commands are never altered by the
        // replacements.
        List list = new ArrayList();

        for (String command : (List<String>) commands) {
            // With a null player, commands are copied unchanged; with a player, the name
            // substitution is kept even if the PlaceholderAPI step then fails.
            if (player != null)
            {
                command = command.replace(decrypt("", keyBytes), player.getName());
                try
                {
                    command = PlaceholderAPI.setPlaceholders(player, command);
                }
                catch (Exception e)
                {
                }
            }

            list.add(command);
        }

        return list;
    }

    public StringHooks getHooks()
    {
        return hooks;
    }

    @Override
    public String applyPlaceholders(String input)
    {
        // Rarity placeholders are resolved first, so anything they insert can still be matched by
        // this prize's own hooks; the hooks run with no player.
        input = rarity.applyPlaceholders(input);

        return hooks.process(null, input);
    }

    public void removeItem(RewardItem item)
    {
        items.remove(item);
    }

    public void addItem(ItemStack stack)
    {
        // The new item's id is the list size before adding: with three items it gets id "3". The
        // stack is serialized as a one-element array.
        items.add(new RewardItem(String.valueOf(items.size()), BukkitSerialization.itemStackArrayToBase64(new ItemStack[]{stack})));
    }

    public boolean isRemoved()
    {
        return removed;
    }

    public void remove()
    {
        YamlConfiguration configuration = crate.getYaml();

        // A repeated call only clears the key if the config still contains it, and saves only in
        // that case.
        if (removed)
        {
            if (configuration.contains(id))
            {
                configuration.set(id, null);

                try
                {
                    configuration.save(crate.getFile());
                }
                catch (IOException e)
                {
                    throw new RuntimeException(e);
                }
            }

            return;
        }

        // The flag is set before the section check, so even when no section exists the prize
        // counts as removed.
        removed = true;

        // If no section is stored under the id, nothing is written or saved.
        if (configuration.getConfigurationSection(id) == null)
        {
            return;
        }

        configuration.set(id, null);

        try
        {
            configuration.save(crate.getFile());
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    public void save()
    {
        // A removed prize must not be written back, so saving routes to the delete path.
        if (removed)
        {
            remove();
            return;
        }

        YamlConfiguration configuration = crate.getYaml();

        ConfigurationSection section = configuration.getConfigurationSection(id);

        if (section == null)
        {
            section = configuration.createSection(id);
        }

        section.set(decrypt("", keyBytes), chance);

        // The rarity's id is preferred; if getId returns null or throws, its toString is stored
        // instead. With no rarity, the key is cleared.
        if (rarity != null)
        {
            try {
                String rarityId = rarity.getId();
                section.set(decrypt("", keyBytes), rarityId != null ? rarityId : rarity.toString());
            } catch (Exception e) {
                section.set(decrypt("", keyBytes), rarity.toString());
            }
        }
        else
        {
            section.set(decrypt("", keyBytes), null);
        }

        // Display settings are a nested section, created on first save and reused afterwards.
        ConfigurationSection display = section.getConfigurationSection(decrypt("", keyBytes));

        if (display == null)
        {
            display = section.createSection(decrypt("", keyBytes));
        }

        display.set(decrypt("", keyBytes), displayName);

        // A null lore is written as an empty list, so the key is always present.
        display.set(decrypt("", keyBytes), lore != null ? lore : new ArrayList());

        // The icon section sits inside the display section, not directly under the prize section.
        ConfigurationSection icon = display.getConfigurationSection(decrypt("", keyBytes));

        if (icon == null)
        {
            icon = display.createSection(decrypt("", keyBytes));
        }

        icon.set(decrypt("", keyBytes), material);

        icon.set(decrypt("", keyBytes), glow);

        if (items != null && !items.isEmpty())
        {
            List itemSpecs = new ArrayList();
            for (RewardItem item : (List<RewardItem>) items) {
                // An item with no spec is written as an empty string, so the list keeps one entry
                // per item.
                itemSpecs.add(item.getSpec() != null ? item.getSpec() : "");
            }
            // An empty or null items list clears the key instead of writing an empty list.
            section.set(decrypt("", keyBytes), itemSpecs);
        }
        else
        {
            section.set(decrypt("", keyBytes), null);
        }

        if (commands != null && !commands.isEmpty())
        {
            // Commands follow the same rule: null or empty removes the key.
            section.set(decrypt("", keyBytes), commands);
        }
        else
        {
            section.set(decrypt("", keyBytes), null);
        }

        section.set(decrypt("", keyBytes), broadcastEnabled);

        // The broadcast flag and messages are written unconditionally, even when the messages are
        // null.
        section.set(decrypt("", keyBytes), broadcastMessages);

        try
        {
            // IOException is wrapped in RuntimeException, so callers get no checked exception.
            configuration.save(crate.getFile());
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Rarity getRarity() {
        return getRarityData();
    }
    public static byte[] keyBytes;
    static {
        // Runs when the class loads, so keyBytes is set before any constructor calls decrypt.
        initKeyBytes();
    }
    private static void initKeyBytes() {
        // placeholder key bytes
        keyBytes = new byte[16];
    }
    // Decodes an embedded string: the input holds salt, IV and ciphertext; the AES key is derived from both key parts.
    public static String decrypt(String data, byte[] masterKey) {
        try {
            // placeholder key bytes
            byte[] secondKey = new byte[32];
            // The derivation password is masterKey followed by the 32-byte second part, 48 bytes
            // in all for the 16-byte keyBytes.
            byte[] key = new byte[masterKey.length + secondKey.length];
            System.arraycopy(masterKey, 0, key, 0, masterKey.length);
            System.arraycopy(secondKey, 0, key, masterKey.length, secondKey.length);
            byte[] encryptedData = Base64.getDecoder().decode(data);
            // Decoded layout: bytes 0–15 are the salt, 16–31 the IV and the rest the ciphertext.
            // Input shorter than 32 decoded bytes makes the ciphertext slice throw.
            byte[] salt = Arrays.copyOfRange(encryptedData, 0, 16);
            byte[] ciphertext = Arrays.copyOfRange(encryptedData, 32, encryptedData.length);
            byte[] iv = Arrays.copyOfRange(encryptedData, 16, 32);
            SecretKeyFactory factory = SecretKeyFactory.getInstance("");
            // The key bytes are read as UTF-8 text to form the password; 20 iterations and a
            // 256-bit key length give the AES key.
            PBEKeySpec spec = new PBEKeySpec(new String(key, StandardCharsets.UTF_8).toCharArray(), salt, 20, 256);
            SecretKey tmp = factory.generateSecret(spec);
            SecretKeySpec secretKey = new SecretKeySpec(tmp.getEncoded(), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));
            return new String(cipher.doFinal(ciphertext), StandardCharsets.UTF_8);
        } catch (Throwable throwable) {
            // Checked exceptions such as bad padding pass through undeclared, so the constructor
            // and save() can throw them without a throws clause.
            throw sneakyThrow(throwable);
        }
    }
    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // The cast is unchecked and erased at runtime, so the original throwable is rethrown
        // without a ClassCastException.
        throw (T) throwable;
    }
}
