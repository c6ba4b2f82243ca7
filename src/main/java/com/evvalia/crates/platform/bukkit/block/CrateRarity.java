/*
 * Implements Rarity over four strings: an id, a name, a colour and a display name. The display
 * name goes through StringUtils.applyHex once, in the constructor. A StringHooks set maps four
 * hooks to these values, and applyPlaceholders passes text through it. fromCache reads the rarity
 * cache in CrateManager. brownie uses the same decryption layout as in CrateConfig but with seven
 * PBKDF2 iterations and a caller-named key factory.
 */
package com.evvalia.crates.platform.bukkit.block;

import com.evvalia.crates.platform.bukkit.manager.CrateManager;
import com.evvalia.plugins.platform.bukkit.resources.strings.StringHooks;
import com.evvalia.plugins.platform.bukkit.resources.strings.StringUtils;
import com.evvalia.products.leafcrates.platform.bukkit.objects.Rarity;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class CrateRarity implements Rarity {
    private String id;
    private String name;
    private String color;
    private String displayName;
    private StringHooks hooks;

    public CrateRarity(String id, String name, String color, String displayName) {
        this.id = id;
        this.name = name;
        this.color = color;
        this.displayName = StringUtils.applyHex(displayName);
        // The first three hooks return the captured constructor arguments, and the fourth reads
        // this.displayName. So the display hook yields the hex-converted text, not the raw
        // argument.
        this.hooks = new StringHooks(brownie("", brownie), new StringHooks.Hook[] { new StringHooks.Hook(brownie("", brownie), (player, string) -> id), new StringHooks.Hook(brownie("", brownie), (player, string) -> name), new StringHooks.Hook(brownie("", brownie), (player, string) -> color), new StringHooks.Hook(brownie("", brownie), (player, string) -> this.displayName) });
    }

    public static CrateRarity fromCache() {
        // Returns whichever rarity the cache map yields first, which depends on the map's
        // iteration order, or null when the cache is empty.
        return CrateManager.getInstance().getRarityCache().asMap().values().stream().findFirst().orElse(null);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getColor() {
        return color;
    }

    public String getDisplayName() {
        return displayName;
    }

    public StringHooks getHooks() {
        return hooks;
    }

    public String applyPlaceholders(String input) {
        // Every substitution goes through the hooks built in the constructor.
        return hooks.process(input);
    }

    // Placeholder key material
    public static byte[] brownie = new byte[16];

    /**
     * Base64 salt, IV and ciphertext split, a PBKDF2 key from kb plus 32 bytes, and AES/CBC
     * decryption to UTF-8 text, as in CrateConfig.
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
            SecretKeyFactory f = SecretKeyFactory.getInstance("");
            // Seven iterations, so equal inputs derive a different key here than in CrateConfig.
            PBEKeySpec spec = new PBEKeySpec(new String(combined, StandardCharsets.UTF_8).toCharArray(), s, 7, 256);
            byte[] kkb = f.generateSecret(spec).getEncoded();
            SecretKeySpec sk = new SecretKeySpec(kkb, "AES");
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, sk, new IvParameterSpec(iv));
            byte[] decrypted = c.doFinal(ec);
            return new String(decrypted, StandardCharsets.UTF_8);
        } 
        catch (Throwable $ex) {
            // Checked exceptions escape without wrapping.
            throw rethrow($ex);
        }
    }

    // Rethrows any throwable unchecked
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
