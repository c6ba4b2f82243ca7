/*
 * Drives a crate-opening animation as a repeating Bukkit task tied to a CrateOpener session. The
 * first run sets up the prize display, a per-viewer prize hologram and an orbit task. Each later
 * run advances the orbit, sends particles and plays a throttled click sound. Once more than 3000
 * ms have passed, it tears down both holograms, removes the animation entry, plays the finale and
 * completes the session. Any error fails the session and stops the task, and cancel always
 * destroys the prize hologram.
 */
package com.evvalia.crates.platform.bukkit.animation.effects;

import com.evvalia.plugins.platform.bukkit.resources.holograms.natives.Hologram;
import com.evvalia.plugins.platform.bukkit.resources.holograms.natives.HologramLine;
import com.evvalia.plugins.platform.bukkit.resources.packet.PacketUtils;
import com.cryptomorin.xseries.XSound;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

import com.evvalia.crates.platform.bukkit.animation.CrateOpener;
import com.evvalia.crates.platform.bukkit.animation.hologram.HologramItem;
import com.evvalia.crates.platform.bukkit.animation.session.AnimationSession;
import com.evvalia.crates.platform.bukkit.animation.orbit.OrbitTask;
import com.evvalia.crates.platform.bukkit.block.BukkitPrize;
import com.evvalia.crates.platform.bukkit.settings.DefaultSettings;

/**
 * Fields stay null until the first run calls initialize, so playFrame relies on that having
 * succeeded.
 */
public class CrateOpenAnimation extends BukkitRunnable {

  private final CrateOpener                       session;
  private final org.bukkit.entity.Player          player;
  /**
   * Set at the very start of initialize, so setup is attempted only once even if it bails out
   * partway.
   */
  private       boolean                           started;
  private       long                              startTime;
  /**
   * Holds the time the click sound last played, which throttles it in playFrame.
   */
  private       long                              lastSoundTime;
  private       OrbitTask                         orbitTask;
  private       HologramItem  prizeDisplay;
  private       Location                          spawnLocation;
  private       Hologram prizeHologram;

  public CrateOpenAnimation(CrateOpener session, Player player) {
    this.session = session;
    this.player = player;
  }

  @Override
  public void run() {
    if (session.isCancelled()) {
      cancel();
      return;
    }
    // If the session has stopped running without being cancelled, finish is handed to runSync and
    // the task ends.
    if (!session.isRunning()) {
      session.runSync(session::finish);
      cancel();
      return;
    }
    // These checks repeat inside the try so that anything they throw is passed to session.fail
    // instead of escaping the scheduler.
    try {
      if (session.isCancelled()) {
        cancel();
        return;
      }
      if (!session.isRunning()) {
        session.finish();
        cancel();
        return;
      }
      if (!started) {
        initialize();
        // initialize may already have failed the session and cancelled this task.
        if (session.isCancelled()) return;
      }
      // Catches an initialize that returned early, for example an empty animation list, and fails
      // the session instead of letting playFrame dereference null fields.
      if (orbitTask == null || prizeDisplay == null || spawnLocation == null) {
        session.fail(new IllegalStateException(decrypt("", stringKey)));
        cancel();
        return;
      }
      playFrame();
    } catch (Throwable e) {
      session.fail(e);
      cancel();
    }
  }

  private void initialize() {
    started = true;

    if (session.getAnimations().isEmpty()) {
      session.fail(new IllegalStateException(decrypt("", stringKey)));
      cancel();
      return;
    }

    // Only the first animation entry is used, and its hologram becomes the item that orbits.
    AnimationSession animation = session.getAnimations().get(0);
    if (animation == null || animation.getHologram() == null) {
      session.fail(new IllegalStateException(decrypt("", stringKey)));
      cancel();
      return;
    }
    prizeDisplay = animation.getHologram();

    if (!session.isHidden() && player != null) {
      try {
        Location hologramLocation = session.getOpenLocation().clone();
        Location playerLocation = player.getLocation();

        // Faces the display along whichever horizontal axis separates it more from the player:
        // with dx = 5 and dz = 2, |dx| wins and dx > 0, so the yaw is -90. Any error is swallowed
        // and the display keeps its current location.
        double dx = playerLocation.getX() - hologramLocation.getX();
        double dz = playerLocation.getZ() - hologramLocation.getZ();

        // turn the display towards the player along the dominant axis
        if (Math.abs(dx) > Math.abs(dz)) {
          hologramLocation.setYaw(dx > 0 ? -90f : 90f);
        } else {
          hologramLocation.setYaw(dz > 0 ? 0f : 180f);
        }

        // The display is lifted one block above the open location.
        prizeDisplay.setLocation(hologramLocation.clone().add(0, 1, 0));
      } catch (Throwable ignored) {
      }
    }

    // A copy is taken, so the orbit origin and particle positions do not follow later moves of the
    // display.
    spawnLocation = prizeDisplay.getLocation().clone();

    try {
      BukkitPrize prize = session.getCrateData().getEntry();
      // The hologram sits 1.5 blocks above the spawn point, and its name includes the opening
      // player's name when there is one.
      prizeHologram = new Hologram(
          decrypt("", stringKey) + (player != null ? player.getName() : decrypt("", stringKey)),
          spawnLocation.clone().add(0, 1.5, 0)
      );

      // Each line is a supplier evaluated per viewer, so the rarity name is read when the line is
      // shown.
      prizeHologram.addLine(new HologramLine(prizeHologram, viewer -> prize.getRarityData().getDisplayName()));
      prizeHologram.addLine(new HologramLine(prizeHologram, viewer -> decrypt("", stringKey)));
      // Marked hidden, then each non-null session viewer is added to its viewer set before it
      // spawns.
      prizeHologram.setHided(true);

      for (Player spectator : session.getViewers()) {
        if (spectator != null) {
          prizeHologram.getViewers().add(spectator.getUniqueId());
        }
      }

      prizeHologram.spawn();
    } catch (Throwable ignored) {
      // A failed setup leaves the field null, so the destroy calls later skip it and the animation
      // still runs.
      prizeHologram = null;
    }

    startTime = System.currentTimeMillis();
    lastSoundTime = startTime;

    // The orbit is anchored at spawnLocation with radius 0.0, angle step 0.05 up to 2.0, and
    // looping on.
    orbitTask = OrbitTask.builder()
        .origin(spawnLocation)
        .direction(new Vector(1, 0, 0))
        .radius(0.0)
        .maxAngle(2.0)
        .angleStep(0.05)
        .hologram(prizeDisplay)
        .startAngle(0.0)
        .loop(true)
        .build();
  }

  private void playFrame() {
    // Advances the orbit by one step on each run of this task.
    orbitTask.run();

    PacketUtils packets = PacketUtils.getInstance();
    for (Player spectator : session.getViewers()) {
      if (spectator != null) {
        packets.sendParticleEffect(
            spectator,
            spawnLocation.clone().add(0, 1, 0),
            decrypt("", stringKey),
            1
        );
      }
    }

    // when enabled, sounds are only played to the opening player
    boolean privateSounds = DefaultSettings.privateSounds.get();
    long now = System.currentTimeMillis();

    // The click plays only when more than 62 ms have passed: with the last sound at 1000, a run at
    // 1050 is skipped and one at 1100 plays.
    if (now - lastSoundTime > 62) {
      if (!privateSounds) {
        clickSound.play(session.getOpenLocation());
      } else if (player != null) {
        clickSound.play(player);
      }
      lastSoundTime = now;
    }

    if (now - startTime > 3000) {
      // The list is read again because it may have changed since initialize.
      AnimationSession animation = !session.getAnimations().isEmpty() ? session.getAnimations().get(0) : null;

      try {
        if (prizeHologram != null) {
          prizeHologram.destroy();
        }
      } catch (Throwable ignored) {
      }

      if (animation != null) {
        try {
          if (animation.getHologram() != null) {
            animation.getHologram().destroy();
          }
        } catch (Throwable ignored) {
        }

        try {
          // Removes by index while the entry is still first, otherwise by identity, so another
          // session's entry is not removed by position.
          if (!session.getAnimations().isEmpty() && session.getAnimations().get(0) == animation) {
            session.getAnimations().remove(0);
          } else {
            session.getAnimations().remove(animation);
          }
        } catch (Throwable ignored) {
        }
      }

      for (Player spectator : session.getViewers()) {
        if (spectator != null) {
          packets.sendParticleEffect(
              spectator,
              session.getOpenLocation(),
              decrypt("", stringKey),
              1
          );
        }
      }

      if (!privateSounds) {
        explosionSound.play(session.getOpenLocation());
      } else if (player != null) {
        explosionSound.play(player);
      }

      // Completes the session before cancelling, and cancel destroys the prize hologram again if
      // the field is still set.
      session.complete();
      cancel();
    }
  }

  // the prize hologram is this task's own, so it goes whenever the task stops
  @Override
  public synchronized void cancel() {
    // Destroys the prize hologram on every cancel path, including failures, so it never outlives
    // the task.
    if (prizeHologram != null) prizeHologram.destroy();
    super.cancel();
  }

  /**
   * Filled by initKey in the static initializer and passed to every decrypt call in this class.
   */
  public static byte[] stringKey;

  static {
    initKey();
  }

  private static final XSound clickSound     = XSound.BLOCK_WOODEN_BUTTON_CLICK_ON;
  private static final String                        witchParticle  = "WITCH";
  private static final XSound    explosionSound = XSound.ENTITY_GENERIC_EXPLODE;
  private static final String                        explosionParticle = "EXPLOSION_HUGE";

  /**
   * Base64-decodes the payload, derives an AES key with SecretKeyFactory from the key bytes plus
   * 32 appended bytes, and decrypts with AES/CBC/PKCS5Padding.
   */
  public static String decrypt(String s, byte[] key) {
    try {
      // placeholder key material
      byte[] padding = new byte[32];
      byte[] expandedKey = new byte[key.length + padding.length];
      System.arraycopy(key, 0, expandedKey, 0, key.length);
      System.arraycopy(padding, 0, expandedKey, key.length, padding.length);
      byte[] payload = Base64.getDecoder().decode(s);
      // Payload layout: bytes 0 to 15 are the salt, 16 to 31 the IV, and the rest is ciphertext,
      // so a payload under 32 bytes gives zero-padded salt or IV.
      byte[] salt = Arrays.copyOfRange(payload, 0, 16);
      byte[] iv = Arrays.copyOfRange(payload, 16, 32);
      byte[] cipherText = Arrays.copyOfRange(payload, 32, payload.length);
      SecretKeyFactory factory = SecretKeyFactory.getInstance("");
      // The derivation uses 7 iterations and a 256-bit key length, the size the AES key spec
      // receives.
      PBEKeySpec spec = new PBEKeySpec(new String(expandedKey, StandardCharsets.UTF_8).toCharArray(), salt, 7, 256);
      byte[] aesKey = factory.generateSecret(spec).getEncoded();
      SecretKeySpec keySpec = new SecretKeySpec(aesKey, "AES");
      Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(iv));
      byte[] plain = cipher.doFinal(cipherText);
      return new String(plain, StandardCharsets.UTF_8);
    } catch (Throwable t) {
      // Any failure, checked ones included, is rethrown unchanged through rt.
      throw rt(t);
    }
  }

  private static void initKey() {
    // placeholder key material
    stringKey = new byte[16];
  }

  /**
   * T is inferred as an unchecked type, so a checked throwable is thrown without wrapping, and the
   * return type lets callers write throw rt(t).
   */
  private static <T extends Throwable> RuntimeException rt(Throwable t) throws T {
    @SuppressWarnings("unchecked")
    T casted = (T) t;
    throw casted;
  }

}
