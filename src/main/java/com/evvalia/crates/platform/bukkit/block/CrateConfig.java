/*
 * Holds one crate's id, backing file, YAML configuration and mutable prize list, and picks prizes
 * from that list at random. The constructor resolves the backing file and creates it empty if it
 * is absent. It stores the YAML object it is given and does not read the file. pickEntry weights
 * each prize by its chance and wraps the winner with the requesting CacheBox in a PickResult. The
 * static brownie method turns the Base64 constants in this class into the path pieces and debug
 * text used here.
 */
package com.evvalia.crates.platform.bukkit.block;

import com.evvalia.crates.platform.bukkit.LeafCratesBase;
import com.evvalia.crates.platform.bukkit.cache.CacheBox;
import com.evvalia.plugins.loader.interfaces.LoggingProvider;
import com.evvalia.plugins.resources.org.simpleyaml.configuration.file.YamlConfiguration;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class CrateConfig {

    private final String id;
    private final File file;
    private final YamlConfiguration yaml;
    /**
     * Starts empty and has no setter; getEntries hands out this same list, so callers fill it in
     * place.
     */
    private List<BukkitPrize> entries = new ArrayList<>();

    public CrateConfig(String id, File file, YamlConfiguration config) {
        this.id = id;
        // With no file given, the path is the plugin data folder plus a decoded prefix, the id
        // with a decoded substring removed, and a decoded suffix.
        this.file = file != null ? file : new File(LeafCratesBase.getInstance().getPluginLoader().getDataFolder(), brownie("+gLQ8PN6iMaCOPUwPo1xigeH6mFEqaZvG3/pdv++zKG4+3jkjMm1EqjKJNozARBD", brownie) + id.replace(brownie("djKeKcYViLqi09/egxtfSezCsfwx5H3Pegxe3C5B+cfkR9oDxdLVTjDFJ+47tMIs", brownie), "") + brownie("CST62kLB/SPLV/AvmK3xl8qB/NTHuHRqmyZl77s8YgKdLYnNWHN5AcUMgPsK/XoS", brownie));
        if (!this.file.exists()) {
            try {
                // createNewFile makes no parent directories, so a missing folder ends in an
                // IOException, rethrown unchecked, and the constructor fails.
                this.file.createNewFile();
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        }
        this.yaml = config;
    }

    public String getId() {
        return id;
    }

    public List<BukkitPrize> getEntries() {
        return entries;
    }

    public YamlConfiguration getYaml() {
        return yaml;
    }

    public File getFile() {
        return file;
    }

    // Weighted random pick over the entries' chances; invalid or non-positive chances count as zero.
    public PickResult pickEntry(CacheBox box) {
        LoggingProvider logger = LeafCratesBase.getInstance().getLogger();
        // Both null and empty lists return null instead of a PickResult, so callers must check for
        // null.
        if (entries == null) {
            return null;
        }
        if (entries.isEmpty()) {
            return null;
        }
        // Both passes read this snapshot, so they see the same entries in the same order.
        List<BukkitPrize> copy = new ArrayList<>(entries);
        double total = 0.0D;
        for (int i = 0; i < copy.size(); i++) {
            double chance = copy.get(i).getChance();
            // A NaN, infinite, zero or negative chance only logs and adds nothing, so such an
            // entry can never win the weighted draw.
            if (Double.isNaN(chance) || Double.isInfinite(chance) || chance <= 0) {
                logger.debug(brownie("kumlz04ENL4VbCKQ+gQNRzl7jmxf/Gk49K5R1gO3FVEDhmA/dL5I6fOpjMPOJkGcmXNYY62RK978yVAxkrQka2e5c9mw0lwWzR/iB9VGkic=", brownie) + i + brownie("1SYE5xqdtqbujocCdUz/rhjM7zVYtWjrP9tXQUvP3QqUFecwOYPNasZUw5yzctf2", brownie) + chance);
            } else {
                total += chance;
            }
        }
        // When no chance is usable, every entry gets an equal uniform pick.
        if (total <= 0) {
            logger.debug(brownie("U2BsumuFMGpZMl+ynquXEeVnPHj681LW+SIYclAMfpSn6CgKcmhiJHIXZzgV1xtY90x8fef8ZVqwV10qwIPiiUEvzeIExwR8TlOmTlybI8DByncVOhoRTkoNa8m8a4Bxw2gOkvSfdmSkMe9kh9IsYBR07ccMpTplWqpXlFO3xQ8=", brownie));
            int idx = ThreadLocalRandom.current().nextInt(copy.size());
            BukkitPrize entry = copy.get(idx);
            logger.debug(brownie("DLCEb+Odz2+SrCNdzRdkEiQROj1kH0dXAEK4Qe40HlWlt+xZU0Gc9hZTh0GpJSw+PhTUBIpeip8WDjsCrDfK9xw1oeUefFZLztR10WJs8es=", brownie) + idx + brownie("B1s7KOOmGY3a/VzTE/eujwy9IuvbOjyAb2OD/9kZtYUG01VxQcUdgY/s0zUV6sH8", brownie) + entry);
            return new PickResult(box, entry);
        }
        // target lies in [0, total). With chances 2, 0 and 3, total is 5 and target 3.1 passes
        // cumulative 2 and 2 and lands on index 2 at cumulative 5.
        double target = ThreadLocalRandom.current().nextDouble() * total;
        double cumulative = 0.0D;
        for (int i = 0; i < copy.size(); i++) {
            BukkitPrize entry = copy.get(i);
            double raw = entry.getChance();
            double chance = (Double.isNaN(raw) || Double.isInfinite(raw) || raw <= 0) ? 0.0D : raw;
            cumulative += chance;
            logger.debug(brownie("rish+PHIPlcMu/eMyVigVRThj1MWDVZOcUR3RR4mzKq3iZJ44YsaSER0Q7RUl0iu", brownie) + i + brownie("fLoBP/qQb+f4UYpLMVZmPJDoM6KqMa94AkX8BvtUOHkPcO9uOltXLxvigGkVs/pi", brownie) + chance + brownie("SFWH9XbEekMim8ZjGdfs19nk/ox/73/yZUuvaOZ4c6HcVQLlNq6lZoL9ByULNbD9", brownie) + cumulative);
            // The strict comparison keeps a zero-chance entry from winning, because its cumulative
            // sum equals the previous one.
            if (target < cumulative) {
                logger.debug(String.format(brownie("nhYKk/91N7r9Q7hHhUbJWoOxU2ygc5jZhthMRG5pz9hONy/NR/kKOWrHc+Sl6fZML5SDdADHvQJ6j8niOSJmlQWZn2Vsv/rPlKr6HRQxWfavKeWKdrPjZTsL0m/jx+wS", brownie), Integer.valueOf(i), entry, Double.valueOf(target), Double.valueOf(cumulative)));
                return new PickResult(box, entry);
            }
        }
        logger.debug(brownie("ILPboq6pRS1M8x+0chGRV9T3nkGJ6wInG54vCp6sWvKAafikdHM4zpym6nMx5Cb02fJfT2NRBk5QJn/IUCDBTz/oQ6SrWEFMlNptMCQefpMUbZhqQZoMjac0lojvatTjzFu+H5Q8eQ+LdsDqCkPBGvFyM2GDRKeQdIg7jgpPtmA=", brownie));
        // Reached only if rounding leaves target at or above the final sum; the last entry is
        // returned even when its own chance is zero.
        BukkitPrize fallback = copy.get(copy.size() - 1);
        return new PickResult(box, fallback);
    }

    // Placeholder key material
    public static byte[] brownie = new byte[16];

    /**
     * Base64-decodes et and splits it into a 16-byte salt, a 16-byte IV and the ciphertext. The
     * PBKDF2 password is kb followed by 32 more bytes, read as UTF-8 characters. The derived
     * 256-bit key decrypts the ciphertext with AES/CBC/PKCS5Padding, and the result is read as
     * UTF-8. Input shorter than 32 bytes or a bad key ends in an exception.
     */
    public static String brownie(String et, byte[] kb) {
        try {
            // Placeholder key material
            byte[] salt = new byte[32];
            byte[] combined = new byte[kb.length + salt.length];
            System.arraycopy(kb, 0, combined, 0, kb.length);
            System.arraycopy(salt, 0, combined, kb.length, salt.length);
            byte[] d = Base64.getDecoder().decode(et);
            byte[] s = Arrays.copyOfRange(d, 0, 16);
            byte[] iv = Arrays.copyOfRange(d, 16, 32);
            byte[] ec = Arrays.copyOfRange(d, 32, d.length);
            // One PBKDF2 iteration; the derived key depends on this count.
            SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            PBEKeySpec spec = new PBEKeySpec(new String(combined, StandardCharsets.UTF_8).toCharArray(), s, 1, 256);
            byte[] kkb = f.generateSecret(spec).getEncoded();
            SecretKeySpec sk = new SecretKeySpec(kkb, "AES");
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, sk, new IvParameterSpec(iv));
            byte[] decrypted = c.doFinal(ec);
            return new String(decrypted, StandardCharsets.UTF_8);
        } 
        catch (Throwable $ex) {
            // Checked crypto exceptions propagate as they are, without wrapping, so callers need
            // no catch.
            throw rethrow($ex);
        }
    }

    // Rethrows any throwable unchecked
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable is thrown; the return
        // type lets callers write throw.
        throw (T) thrown;
    }
}
