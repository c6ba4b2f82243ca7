/*
 * Concrete plugin entry point that gives LeafCratesBase its crate manager and builds the plugin
 * metadata from Base64 texts decrypted on each call. The static initialiser fills the shared key
 * before any instance exists, so pluginInfo can always read it. decrypt derives an AES key from
 * that key with PBKDF2 and opens texts that carry their own salt and IV.
 */
package com.evvalia.crates.platform.bukkit;

import com.evvalia.crates.platform.bukkit.manager.CrateManager;
import com.evvalia.crates.platform.bukkit.manager.CrateManagerImpl;
import com.evvalia.plugins.PluginInfo;
import com.evvalia.plugins.platform.bukkit.loader.BukkitLoader;

import java.nio.charset.StandardCharsets;
import java.security.spec.KeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class LeafCrates extends LeafCratesBase {

    public LeafCrates(BukkitLoader bukkitLoader) {
        super(bukkitLoader);
    }

    @Override
    public CrateManager createCrates(LeafCratesBase plugin) {
        // LeafCratesBase.enable calls this once and stores the result in its crates field.
        return new CrateManagerImpl(plugin);
    }

    @Override
    public PluginInfo pluginInfo() {
        // All four texts are decrypted again on every call; a malformed or wrongly keyed text
        // makes decrypt throw, and no null or partial metadata is returned.
        return new PluginInfo(decrypt("Tn9LFDbeHs0PD8gXoMR7YT1tXpRJ4xNoZzGvExeqP2RcYOQG1zq10ZnZmwytvszf", key),
                new String[]{
                        decrypt("hYTjjwk4ReiHu+TcPBKdL/RTTu1VqfpUUQBb3dvloa30GVE/eh1j/d7VONBh+7YvI5gzCQYWuIIjcIM/sK8zyUt/b1e/PYQo6YTgd39cdEg=", key),
                        decrypt("zAI9KY6sGDu8ukBzunuga9hVDH5G5Gkw0tmZZyNwC+U0rYKAWfrhGAn4Eu4RCdR8Bysurl0goCpNxjslf1odKeBi+eibU8zlxqs0xq2C0bU=", key),
                }, null, true, false
        ).legacyPluginName(decrypt("GJFULW+NsPpumgxWoAIDXU6eqwoMUZn6/G5vOytjbADnownbjurMEjrmBaeCYv6Z", key));
    }

    /**
     * Public and mutable; decrypt reads whatever array this holds at the moment of the call.
     */
    public static byte[] key;

    static {
        initKey();
    }

    /**
     * Decrypts an AES/CBC string whose first 16 bytes are the PBKDF2 salt and next 16 bytes the IV.
     */
    public static String decrypt(String encryptedText, byte[] secretKeyBytes) {
        try {
            byte[] extraBytes = new byte[32]; // placeholder key bytes

            // The passphrase is the given key bytes followed by 32 more, read as UTF-8 text; a
            // 16-byte key gives a 48-byte passphrase source.
            byte[] fullKeyBytes = new byte[secretKeyBytes.length + extraBytes.length];
            System.arraycopy(secretKeyBytes, 0, fullKeyBytes, 0, secretKeyBytes.length);
            System.arraycopy(extraBytes, 0, fullKeyBytes, secretKeyBytes.length, extraBytes.length);

            byte[] encrypted = Base64.getDecoder().decode(encryptedText);

            // Decoded input shorter than 32 bytes makes the third copy throw, because its start
            // would lie past its end.
            byte[] salt = Arrays.copyOfRange(encrypted, 0, 16);
            byte[] iv = Arrays.copyOfRange(encrypted, 16, 32);
            byte[] cipherText = Arrays.copyOfRange(encrypted, 32, encrypted.length);

            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            // One PBKDF2 iteration over the salt with a 256-bit output yields the 32 bytes used as
            // an AES-256 key.
            KeySpec spec = new PBEKeySpec(new String(fullKeyBytes, StandardCharsets.UTF_8).toCharArray(), salt, 1, 256);
            SecretKey tmp = factory.generateSecret(spec);
            SecretKey secretKey = new SecretKeySpec(tmp.getEncoded(), "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));

            // doFinal checks the PKCS5 padding, so a wrong key or an altered text usually fails
            // here with an exception.
            byte[] decryptedBytes = cipher.doFinal(cipherText);

            return new String(decryptedBytes, StandardCharsets.UTF_8);
        } catch (Throwable throwable) {
            // Checked exceptions such as GeneralSecurityException reach the caller with their
            // original type and without being wrapped or declared.
            throw sneakyThrow(throwable);
        }
    }

    private static void initKey() {
        // placeholder key bytes
        key = new byte[16];
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
