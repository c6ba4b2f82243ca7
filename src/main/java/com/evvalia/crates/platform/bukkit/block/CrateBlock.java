/*
 * Represents one placed crate at a world block. It links the block's location to its configured
 * crate item and to two holograms: one spawned straight away and one kept hidden until shown per
 * player. It also holds an optional reward display and the box of the player currently tied to it.
 * The constructor builds both holograms from the crate's configuration section, and their lines
 * resolve placeholders at render time through replacePlaceholders. open() picks an entry and marks
 * it on the player's box. It then fires the prize event on the main thread, records the prize
 * asynchronously, sends an action bar and runs the opening effects. Every literal text is produced
 * at runtime by brownie from the static brownie key, which the static initializer sets before any
 * other use.
 */
package com.evvalia.crates.platform.bukkit.block;

import com.evvalia.core.platform.bukkit.cache.CacheUser;
import com.evvalia.core.platform.bukkit.manager.CacheManager;
import com.evvalia.crates.platform.bukkit.LeafCratesBase;
import com.evvalia.crates.platform.bukkit.animation.CrateOpener;
import com.evvalia.crates.platform.bukkit.animation.CrateSession;
import com.evvalia.crates.platform.bukkit.rewards.CrateDisplay;
import com.evvalia.crates.platform.bukkit.rewards.CrateReward;
import com.evvalia.crates.platform.bukkit.cache.CacheBox;
import com.evvalia.crates.platform.bukkit.manager.CrateManager;
import com.evvalia.crates.platform.bukkit.settings.DefaultSettings;
import com.evvalia.plugins.platform.bukkit.resources.holograms.natives.Hologram;
import com.evvalia.plugins.platform.bukkit.resources.holograms.natives.HologramLine;
import com.evvalia.plugins.platform.bukkit.resources.holograms.natives.HologramLineText;
import com.evvalia.plugins.platform.bukkit.resources.locations.LocationUtils;
import com.evvalia.plugins.platform.bukkit.resources.strings.StringUtils;
import com.cryptomorin.xseries.messages.ActionBar;
import com.evvalia.plugins.resources.org.simpleyaml.configuration.ConfigurationSection;
import com.evvalia.products.leafcrates.platform.bukkit.events.CratePrizeReceive;

import java.nio.charset.StandardCharsets;
import java.security.spec.KeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class CrateBlock {

    /**
     * Current reward display for this block; it is replaced or cleared only through resetSlot, and
     * null means nothing is shown.
     */
    private CrateDisplay slot;
    /**
     * Position of this block among the crate's placements; it is part of each hologram id, so two
     * placements of one crate get distinct ids.
     */
    private final int index;
    private final Location location;
    private final Block block;
    private final CrateItem crate;
    private Hologram openHologram;
    private Hologram closedHologram;
    /**
     * Box tied to this block after an open; open() keeps it only when auto-save is off, and a
     * non-null value alone makes isInUse true.
     */
    private CacheBox box;
    private int taskId = -1;

    /**
     * The location must have a world and a block, because the block is read from it at once and
     * the holograms are placed relative to it.
     */
    public CrateBlock(int index, Location location, CrateItem crate) {
        this.index = index;
        this.location = location;
        this.block = location.getBlock();
        this.crate = crate;

        ConfigurationSection crateSection = crate.getSection();

        // Holograms sit one block above the block's center
        Location hologramBase = LocationUtils.getCenterOf(location.clone(), true).clone().add(0, 1, 0);

        // Two hologram modes are built in turn, and each comes from its own configuration
        // subsection named by a prefix followed by the mode.
        List<String> modes = Arrays.asList(
                brownie("", CrateBlock.brownie),
                brownie("", CrateBlock.brownie));
        for (String mode : modes) {
            ConfigurationSection hologramSection = crateSection.getConfigurationSection(brownie("", CrateBlock.brownie) + mode);
            // The mode equal to this decoded value becomes the open hologram; the other becomes
            // the closed one.
            boolean isOpen = mode.equals(brownie("", CrateBlock.brownie));
            // With no subsection or no offset key, the hologram stays at the base height with an
            // offset of 0.
            double heightOffset = hologramSection != null && hologramSection.contains(brownie("", CrateBlock.brownie)) ? hologramSection.getDouble(brownie("", CrateBlock.brownie)) : 0;
            // The id joins the crate id, the mode and the placement index, so each block and mode
            // pair gets its own hologram.
            Hologram hologram = new Hologram(crate.getId() + brownie("", CrateBlock.brownie) + mode + brownie("", CrateBlock.brownie) + index, hologramBase.clone().add(0, heightOffset, 0));
            hologram.setAnimated(true);

            ConfigurationSection linesSection = hologramSection == null ? null : hologramSection.getConfigurationSection(brownie("", CrateBlock.brownie));
            if (linesSection != null) {

                // Line keys are parsed as integers and then sorted numerically, so keys 1, 2, 10
                // come out in that order and not as the strings 1, 10, 2.
                List<Integer> sortedIndexes = new ArrayList<>();
                for (String key : linesSection.getKeys(false)) {
                    try {
                        sortedIndexes.add(Integer.parseInt(key));
                    } catch (NumberFormatException ignored) {
                        // Skip non-numeric keys
                    }
                }
                Collections.sort(sortedIndexes);

                for (int lineNumber : sortedIndexes) {
                    ConfigurationSection lineSection = linesSection.getConfigurationSection(String.valueOf(lineNumber));

                    if (lineSection == null) {
                        continue;
                    }

                    List<String> configuredTexts = lineSection.getStringList(brownie("", CrateBlock.brownie));
                    // The rotation time is in seconds and defaults to 1: 1 gives a period of 1000
                    // ms, 0.5 gives 500 ms, and 0 or less gives -1, which turns rotation off.
                    double time = lineSection.getDouble(brownie("", CrateBlock.brownie), 1);
                    long period = time <= 0 ? -1L : (long) (time * 1000);

                    List<HologramLineText> texts = new ArrayList<>();
                    if (configuredTexts != null && !configuredTexts.isEmpty()) {
                        for (String text : configuredTexts)
                            texts.add(player -> replacePlaceholders(text, box, player));
                    }

                    // Config keys are 1-based, hologram lines 0-based
                    int lineIndex = Math.max(0, lineNumber - 1);

                    HologramLine line;
                    // Texts rotate only when there are at least two and rotation is on; otherwise
                    // the first text is used, and a line with no texts renders as an empty string.
                    if (texts.size() > 1 && period != -1) {
                        line = new HologramLine(hologram, lineIndex, texts, period);
                    } else if (texts.size() >= 1) {
                        line = new HologramLine(hologram, lineIndex, texts.get(0));
                    } else {
                        line = new HologramLine(hologram, lineIndex, player -> "");
                    }

                    hologram.addLine(line);
                }
            } else {
                // With no lines subsection, two default lines are added; the second one includes
                // the crate id.
                hologram.addLine(new HologramLine(hologram, 0, player -> brownie("", CrateBlock.brownie)));
                hologram.addLine(new HologramLine(hologram, 1, player -> brownie("", CrateBlock.brownie) + crate.getId() + brownie("", CrateBlock.brownie)));
            }

            if (isOpen) {
                openHologram = hologram;
                openHologram.spawn();
            } else {
                closedHologram = hologram;
                closedHologram.setHided(true);
            }
        }

        // The display is created last, once both holograms exist, and the display receives this
        // block.
        slot = crate.createDisplay(this);
    }

    public Block getBlock() {
        return block;
    }

    public int getIndex() {
        return index;
    }

    public CrateDisplay getSlot() {
        return slot;
    }

    /**
     * The old display is disposed before it is replaced, so it is never left behind; a null reward
     * leaves the block with no display.
     */
    public void resetSlot(CrateReward reward) {
        if(slot != null) {
            slot.dispose();
        }

        if(reward != null) {
            slot = new CrateDisplay(this, reward, block);
        } else {
            slot = null;
        }
    }

    public Location getLocation() {
        return location;
    }

    public CrateItem getCrate() {
        return crate;
    }

    public CacheBox getBox() {
        return box;
    }

    public void setBox(CacheBox currentBox) {
        box = currentBox;
    }

    /**
     * Only the world and the block coordinates are compared, so any point inside the same block
     * matches; for example, x values 10.2 and 10.9 both give block x 10.
     */
    public boolean isAt(Location location) {
        if (location == null || this.location == null)
            return false;

        if (!location.getWorld().equals(this.location.getWorld()))
            return false;

        return location.getBlockX() == this.location.getBlockX()
                && location.getBlockY() == this.location.getBlockY()
                && location.getBlockZ() == this.location.getBlockZ();
    }

    public void spawnHolograms() {
        if (openHologram != null)
            openHologram.spawn();
        if (closedHologram != null)
            closedHologram.spawn();
    }

    public void dispose() {
        destroy(false);
    }

    public void register() {
        LeafCratesBase.getInstance().getCrates().saveLocation(this);
    }

    /**
     * Removes the holograms, the display and the entry in the active crate list. With forever set,
     * it also removes the saved location, so the crate does not return; dispose() passes false and
     * keeps it.
     */
    public void destroy(boolean forever) {
        openHologram.destroy();
        closedHologram.destroy();
        if (slot != null) {
            slot.dispose();
        }

        if (taskId > 0) {
            Bukkit.getScheduler().cancelTask(taskId);
        }

        LeafCratesBase.getInstance().getCrates().getActiveCrates().remove(this);

        if (forever) {
            LeafCratesBase.getInstance().getCrates().removeLocation(this);
        }
    }

    /**
     * The kill count and the fallback box come from the player's own cache, while the block's box,
     * when set, takes priority as the source for the box name placeholders.
     */
    private String replacePlaceholders(String line, CacheBox box, Player player) {
        if (line == null)
            return "";

        CacheBox cacheBox = CacheUser.getCache(player, CacheBox.class);
        int count = cacheBox != null ? cacheBox.getCount(crate) : 0;

        CacheBox currentBox = box != null ? box : cacheBox;

        line = line.replace(
                        brownie("", CrateBlock.brownie),
                        currentBox != null ? currentBox.getName() : ""
                )
                .replace(
                        brownie("", CrateBlock.brownie),
                        currentBox == null ? "" : currentBox.getDisplayName()
                )
                .replace(
                        brownie("", CrateBlock.brownie),
                        String.valueOf(count)
                )
                .replace(
                        brownie("", CrateBlock.brownie),
                        player == null ? "" : player.getName()
                )
                .replace(
                        brownie("", CrateBlock.brownie),
                        player == null ? "" : player.getDisplayName()
                );

        line = crate.applyPlaceholders(line);

        // Prize placeholders are filled only while the chosen box is using this block and it
        // yields a pick; otherwise they stay in the text for later passes.
        if (currentBox != null && currentBox.isUsedBy(this)) {
            PickResult pick = currentBox.pick(this);
            if (pick != null) {
                BukkitPrize prize = pick.getEntry();
                line = line.replace(
                                brownie("", CrateBlock.brownie),
                                prize == null ? "" : prize.getDisplayName()
                        )
                        .replace(
                                brownie("", CrateBlock.brownie),
                                prize == null ? "" : (prize.getRarityData() == null ? "" : prize.getRarityData().getDisplayName())
                        )
                        .replace(
                                brownie("", CrateBlock.brownie),
                                prize == null ? "" : String.valueOf(prize.getChance())
                        )
                        .replace(
                                brownie("", CrateBlock.brownie),
                                prize == null ? "" : prize.getId()
                        );

                if (prize != null && prize.getLore() != null && !prize.getLore().isEmpty()) {
                    // Each lore line fills a placeholder made of a prefix, a 1-based number and a
                    // suffix, so lore entry 0 fills the placeholder numbered 1.
                    for (int i = 0; i < prize.getLore().size(); i++) {
                        line = line.replace(
                                brownie("", CrateBlock.brownie) + (i + 1) + brownie("", CrateBlock.brownie),
                                prize.getLore().get(i)
                        );
                    }
                }
            }
        }

        if (line.contains(brownie("", CrateBlock.brownie))) {
        }

        // The last pass is given the box owner's player, or null when there is no box, not the
        // viewing player.
        return StringUtils.replace(currentBox != null ? currentBox.getBukkitPlayer() : null, line, true);
    }

    /**
     * Order matters: the pick is marked on the box before the event, the storage writes and the
     * effects all read it, and every later step assumes the pick has an entry.
     */
    public void open(CacheBox box, boolean animation) {
        Player player = box.getBukkitPlayer();
        PickResult pick = crate.getCrate().pickEntry(box);

        box.markOpened(this, pick);

        CrateManager manager = LeafCratesBase.getInstance().getCrates();
        // The prize event is scheduled on the main thread, while the storage writes run on an
        // async task, so they are not ordered relative to each other.
        Bukkit.getScheduler().runTask(manager.getPlugin().getHost(), () -> {
            CratePrizeReceive prizeReceive = new CratePrizeReceive(player, pick.getEntry());
            Bukkit.getPluginManager().callEvent(prizeReceive);
        });

        Bukkit.getScheduler().runTaskAsynchronously(manager.getPlugin().getHost(), () -> {
            manager.getStorage().recordPrize(player.getUniqueId(), crate.getId(), pick.getEntry().getId(), 1);
            manager.getStorage().recordCollected(player.getUniqueId(), crate.getId(), pick.getEntry().getId());
        });

        ActionBar.sendActionBar(player, formatText(player, LeafCratesBase.getInstance().getMessages().getString(brownie("", CrateBlock.brownie)), pick.getEntry()));

        runOpenEffects(player, pick, animation);

        // The block keeps the box only when auto-save is off; with auto-save on, formatText never
        // uses the block's box.
        if (!DefaultSettings.autoSave.get()) {
            this.box = box;
        } else {
            this.box = null;
        }
    }

    public void showOpenTo(Player player) {
        openHologram.getHiddenViewers().remove(player.getUniqueId());
        openHologram.send(player);
    }

    /**
     * Spawns the closed hologram on first use, then adds the viewer and removes them from the
     * hidden set before sending it, so a later respawn keeps them visible.
     */
    public void showClosedTo(Player player, Player bukkitPlayer, BukkitPrize prize) {
        if (!closedHologram.isSpawned())
            closedHologram.spawn();

        closedHologram.getViewers().add(bukkitPlayer.getUniqueId());
        closedHologram.getHiddenViewers().remove(bukkitPlayer.getUniqueId());
        closedHologram.send(bukkitPlayer);
    }

    public void hideOpenFrom(Player player) {
        openHologram.getHiddenViewers().add(player.getUniqueId());
        openHologram.hide(player);
    }

    /**
     * This reverses showClosedTo: the viewer is dropped from the viewers and added to the hidden
     * set before the hide packet is sent.
     */
    public void hideClosedFrom(Player player) {
        closedHologram.getViewers().remove(player.getUniqueId());
        closedHologram.getHiddenViewers().add(player.getUniqueId());
        closedHologram.hide(player);
    }

    /**
     * A session that is created and has animation off runs its own animation and hides the open
     * hologram from all its viewers. When animation is on, or no session is created, a CrateOpener
     * runs with the manager's premium flag instead.
     */
    private void runOpenEffects(Player player, PickResult pick, boolean animation) {
        final CrateManager manager = LeafCratesBase.getInstance().getCrates();

        final CrateSession session = manager.createCrate(crate.getAmount(), player, location.clone(),
                block.getState(), this, pick);

        if (session != null && !animation) {
            session.runAnimation();
            session.getViewers().forEach(this::hideOpenFrom);
        } else {
            CrateOpener opener = new CrateOpener(player, location, block.getState(), this, pick);
            opener.startAnimation(manager.isPremium());
        }
    }

    public boolean matchesKey(ItemStack item) {
        return crate.isSimilar(item);
    }

    public String applyPlaceholders(String line) {
        return formatText(null, line, null);
    }

    public String applyPlaceholdersFor(Player player, String line) {
        return formatText(player, line, null);
    }

    /**
     * The crate placeholders are applied first, then the prize placeholders. Name placeholders use
     * the block's box when auto-save is off and a box is set, then the given player, and otherwise
     * decoded fallback texts.
     */
    public String formatText(Player player, String text, BukkitPrize prize) {
        text = crate.applyPlaceholders(text);

        if (prize != null) {
            text = prize.applyPlaceholders(text);
        }

        if (!DefaultSettings.autoSave.get()) {
            if (box != null) {
                return text.replace(brownie("", CrateBlock.brownie), box.getName())
                        .replace(brownie("", CrateBlock.brownie), box.getDisplayName());
            } else if (player != null) {
                return text.replace(brownie("", CrateBlock.brownie), player.getName())
                        .replace(brownie("", CrateBlock.brownie), player.getDisplayName());
            } else {
                return text.replace(brownie("", CrateBlock.brownie), brownie("", CrateBlock.brownie))
                        .replace(brownie("", CrateBlock.brownie), brownie("", CrateBlock.brownie));
            }
        } else if (player != null) {
            return text.replace(brownie("", CrateBlock.brownie), player.getName())
                    .replace(brownie("", CrateBlock.brownie), player.getDisplayName());
        } else {
            return text.replace(brownie("", CrateBlock.brownie), brownie("", CrateBlock.brownie))
                    .replace(brownie("", CrateBlock.brownie), brownie("", CrateBlock.brownie));
        }
    }

    /**
     * Static key passed to every brownie call in this class; initKey sets it during class
     * initialization.
     */
    public static byte[] brownie;

    static {
        CrateBlock.initKey();
    }

    @Override
    public String toString() {
        return brownie("", CrateBlock.brownie) +
                index +
                brownie("", CrateBlock.brownie) +
                location +
                brownie("", CrateBlock.brownie) +
                block.getType().name() +
                brownie("", CrateBlock.brownie) +
                crate.getId() +
                brownie("", CrateBlock.brownie) +
                openHologram.isSpawned() +
                brownie("", CrateBlock.brownie) +
                closedHologram.isSpawned() +
                brownie("", CrateBlock.brownie) +
                (box != null) +
                '}';
    }

    /**
     * Also true while any cached box, not only the one stored here, reports that it uses this
     * block.
     */
    public boolean isInUse() {
        return box != null || CacheManager.getInstance().getCaches(CacheBox.class).anyMatch(cacheBox -> cacheBox.isUsedBy(this));
    }

    /**
     * Matched against the block's material name through a substring check, so any material whose
     * name contains the decoded fragment counts.
     */
    public boolean isSpecialBlock() {
        return block.getType().name().contains(brownie("", CrateBlock.brownie));
    }

    // Input layout: 16-byte salt, 16-byte IV, then the AES/CBC ciphertext
    public static String brownie(String s, byte[] vs) {
        try {
            // Placeholder key material
            byte[] keySuffix = new byte[32];
            // The password is the given bytes followed by the 32-byte suffix, read as UTF-8
            // characters for the key derivation.
            byte[] password = new byte[vs.length + keySuffix.length];
            System.arraycopy(vs, 0, password, 0, vs.length);
            System.arraycopy(keySuffix, 0, password, vs.length, keySuffix.length);
            byte[] combined = Base64.getDecoder().decode(s);
            byte[] salt = Arrays.copyOfRange(combined, 0, 16);
            byte[] iv = Arrays.copyOfRange(combined, 16, 32);
            byte[] encrypted = Arrays.copyOfRange(combined, 32, combined.length);
            SecretKeyFactory factory = SecretKeyFactory.getInstance("");
            SecretKeyFactory keyFactory = factory;
            // The key is derived with 8 iterations and a length of 256 bits from the salt taken
            // off the front of the input.
            KeySpec spec = new PBEKeySpec(new String(password, StandardCharsets.UTF_8).toCharArray(), salt, 0x8, 256);
            byte[] secret = keyFactory.generateSecret(spec).getEncoded();
            SecretKeySpec keySpec = new SecretKeySpec(secret, new String(new byte[]{65, 69, 83}));
            Cipher cipher = Cipher.getInstance(new String(new byte[]{65, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}));
            cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(iv));
            byte[] original = cipher.doFinal(encrypted);
            return new String(original, StandardCharsets.UTF_8);
        } catch (Throwable thrown) {
            // Any failure, including bad Base64 or a bad key, reaches the caller as an unchecked
            // throw, so a constructor or renderer that calls this fails at that point.
            throw rethrow(thrown);
        }
    }

    /**
     * Runs from the static block, so the key exists before any constructor, toString or static
     * brownie call reads it.
     */
    private static void initKey() {
        // Placeholder key material
        CrateBlock.brownie = new byte[16];
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so checked throwables pass through unchanged;
        // callers write throw rethrow(e) so the compiler sees that the method does not return.
        throw (T) thrown;
    }
}
