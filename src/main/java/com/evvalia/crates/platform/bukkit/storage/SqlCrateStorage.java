/*
 * Persists per-player crate data through the plugin loader's shared SQL database: key amounts,
 * prize counts, collected timed entries and a registry of crate ids. The constructor calls
 * setup(), which takes the database from the loader, builds four tables and registers a handler
 * that rewrites stored player ids when a UUID changes. Every query goes through a fresh
 * QueryHelper and qualifyTable(), which puts the instance prefix before each table name, and crate
 * and counter ids are lowercased first so mixed-case input reaches the same rows. Table names,
 * column names and SQL fragments are all produced at runtime by decrypt() with the shared static
 * key.
 */
package com.evvalia.crates.platform.bukkit.storage;

import com.evvalia.crates.platform.bukkit.manager.CrateManager;
import com.evvalia.plugins.PluginLoader;
import com.evvalia.plugins.database.AbstractDatabase;
import com.evvalia.plugins.database.ColumnType;
import com.evvalia.plugins.database.DatabaseConstructor;
import com.evvalia.plugins.database.QueryHelper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class SqlCrateStorage implements DatabaseConstructor {
    /**
     * Stays null until setup() gets a database from the loader; every query method reads it
     * through getQueryHelper(), so calling them before a successful setup passes null into
     * QueryHelper.
     */
    private AbstractDatabase database;
    /**
     * Computed once per instance from the static keyBytes, which is initialized before any
     * instance field, and used by qualifyTable() as the leading part of every table name.
     */
    private String tablePrefix = decrypt("", keyBytes);
    private final CrateManager crateManager;
    private final PluginLoader pluginLoader;

    /**
     * The plugin loader must be resolved before setup() runs, because setup() reads the database
     * from it.
     */
    public SqlCrateStorage(CrateManager crateManager) {
        this.crateManager = crateManager;
        pluginLoader = crateManager.getPlugin().getPluginLoader();
        setup();
    }

    public AbstractDatabase getDatabase() {
        return database;
    }

    /**
     * Builds a new helper on each call rather than caching one; methods that run several
     * statements fetch it once and reuse it.
     */
    public QueryHelper getQueryHelper() {
        return new QueryHelper(database);
    }

    public PluginLoader getPluginLoader() {
        return pluginLoader;
    }

    /**
     * Idempotent once a database is stored, so table creation and the UUID handler registration
     * run at most once per instance.
     */
    public void setup() {
        if (database != null) {
            return;
        }

        // The field is assigned before the closed check, so a closed database is kept and a later
        // setup() call returns at the first check; a null result leaves the field null, so a later
        // call tries the loader again.
        database = pluginLoader.getSqlDatabase();
        if (database == null || database.isClosed()) {
            return;
        }
        createTables();
    }

    /**
     * Builds the four tables, then registers the UUID handler over the same qualified names,
     * bracketed by two debug log lines.
     */
    private void createTables() {
        getPluginLoader().getLoggingProvider().debug(decrypt("", keyBytes));

        String keysTable = qualifyTable(decrypt("", keyBytes));
        String timedRewardsTable = qualifyTable(decrypt("", keyBytes));
        String countersTable = qualifyTable(decrypt("", keyBytes));
        String typesTable = qualifyTable(decrypt("", keyBytes));

        // Key-amount table: two TEXT columns, an INTEGER column with a default value and a LONG
        // column, which setAmount() fills with the insert time.
        database.tableBuilder()
                .setTable(keysTable)
                .addColumn(decrypt("", keyBytes), ColumnType.TEXT, true, null, true, false)
                .addColumn(decrypt("", keyBytes), ColumnType.TEXT, true, null, true, false)
                .addColumn(decrypt("", keyBytes), ColumnType.INTEGER, true,
                        decrypt("", keyBytes), false, false)
                .addColumn(decrypt("", keyBytes), ColumnType.LONG, false, null, false, false)
                .runBuild();

        // Timed-rewards table, read by getTimedEntries() and written by recordCollected(); its
        // first INTEGER column is the numeric id passed into ExpiringReward.
        database.tableBuilder()
                .setTable(timedRewardsTable)
                .addColumn(decrypt("", keyBytes), ColumnType.INTEGER, true, null, true, true)
                .addColumn(decrypt("", keyBytes), ColumnType.TEXT, true, null, false, false)
                .addColumn(decrypt("", keyBytes), ColumnType.TEXT, false, null, false, false)
                .addColumn(decrypt("", keyBytes), ColumnType.TEXT, true, null, false, false)
                .addColumn(decrypt("", keyBytes), ColumnType.LONG, true, null, false, false)
                .runBuild();

        // Counters table, holding the per-item rows that recordPrize() increments and getCounter()
        // reads.
        database.tableBuilder()
                .setTable(countersTable)
                .addColumn(decrypt("", keyBytes), ColumnType.INTEGER, true, null, true, true)
                .addColumn(decrypt("", keyBytes), ColumnType.TEXT, true, null, true, false)
                .addColumn(decrypt("", keyBytes), ColumnType.TEXT, true, null, true, false)
                .addColumn(decrypt("", keyBytes), ColumnType.TEXT, true, null, false, false)
                .addColumn(decrypt("", keyBytes), ColumnType.INTEGER, true,
                        decrypt("", keyBytes), false, false)
                .runBuild();

        // Registry of crate ids with a LONG column, which registerCrate() sets to the registration
        // time.
        database.tableBuilder()
                .setTable(typesTable)
                .addColumn(decrypt("", keyBytes), ColumnType.TEXT, true, null, true, false)
                .addColumn(decrypt("", keyBytes), ColumnType.LONG, true, null, false, false)
                .runBuild();

        // Registered globally on each createTables() run; the bound parameters are the new id
        // first and the old id second, so the statement fragments must place the new value before
        // the old one. The types table holds no player ids and is not touched.
        AbstractDatabase.UniqueIdUpdater.addConsumer((oldUuid, newUuid) -> {
            database.execute(decrypt("", keyBytes) + keysTable + decrypt("", keyBytes),
                    new Object[]{newUuid.toString(), oldUuid.toString()});
            database.execute(decrypt("", keyBytes) + timedRewardsTable + decrypt("", keyBytes),
                    new Object[]{newUuid.toString(), oldUuid.toString()});
            database.execute(decrypt("", keyBytes) + countersTable + decrypt("", keyBytes),
                    new Object[]{newUuid.toString(), oldUuid.toString()});
        });

        getPluginLoader().getLoggingProvider().debug(decrypt("", keyBytes));
    }

    /**
     * Joins three pieces: the instance prefix, a fixed separator fragment and the bare table name.
     */
    private String qualifyTable(String table) {
        return tablePrefix + decrypt("", keyBytes) + table;
    }

    /**
     * Returns 0 when the player has no row, so absent and zero read the same.
     */
    public int getAmount(UUID playerId, String crateId) {
        Map<String, Object> row = getQueryHelper()
                .select(qualifyTable(decrypt("", keyBytes)))
                .where(decrypt("", keyBytes),
                        new Object[]{playerId.toString(), crateId.toLowerCase()})
                .first();
        return row == null ? 0 : ((Number) row.get(decrypt("", keyBytes))).intValue();
    }

    /**
     * Keeps at most one row per player and crate: amounts of zero or less delete the row, an
     * existing row is updated, otherwise a new row is inserted with the current time in millis.
     */
    public void setAmount(UUID playerId, String crateId, int amount) {
        String normalized = crateId.toLowerCase();
        QueryHelper queryHelper = getQueryHelper();
        if (amount <= 0) {
            queryHelper.delete(qualifyTable(decrypt("", keyBytes)))
                    .where(decrypt("", keyBytes), new Object[]{playerId.toString(), normalized})
                    .execute();
            return;
        }

        // The exists check and the following write are separate statements on the same helper.
        boolean exists = queryHelper
                .select(qualifyTable(decrypt("", keyBytes)))
                .where(decrypt("", keyBytes), new Object[]{playerId.toString(), normalized})
                .exists();
        if (exists) {
            queryHelper.update(qualifyTable(decrypt("", keyBytes)))
                    .set(decrypt("", keyBytes), amount)
                    .where(decrypt("", keyBytes), new Object[]{playerId.toString(), normalized})
                    .execute();
            return;
        }

        queryHelper.insert(qualifyTable(decrypt("", keyBytes)))
                .set(decrypt("", keyBytes), playerId.toString())
                .set(decrypt("", keyBytes), normalized)
                .set(decrypt("", keyBytes), amount)
                .set(decrypt("", keyBytes), System.currentTimeMillis())
                .execute();
    }

    /**
     * Non-positive amounts are ignored. Example: current 3 plus amount 2 writes 5 through
     * setAmount(); the id is already lowercased, and setAmount() lowercases again with no change.
     */
    public void addAmount(UUID playerId, String crateId, int amount) {
        if (amount <= 0) {
            return;
        }
        String normalized = crateId.toLowerCase();
        int current = getAmount(playerId, normalized);
        setAmount(playerId, normalized, current + amount);
    }

    /**
     * Returns false without writing when amount is non-positive or the balance is too small.
     * Example: current 3, remove 5 gives false; remove 3 writes 0, which makes setAmount() delete
     * the row.
     */
    public boolean removeAmount(UUID playerId, String crateId, int amount) {
        if (amount <= 0) {
            return false;
        }
        String normalized = crateId.toLowerCase();
        int current = getAmount(playerId, normalized);
        if (current < amount) {
            return false;
        }
        setAmount(playerId, normalized, current - amount);
        return true;
    }

    /**
     * Null is ignored; a crate that is already registered keeps its original registration time.
     */
    public void registerCrate(String crateId) {
        if (crateId == null) {
            return;
        }
        String normalized = crateId.toLowerCase();
        QueryHelper queryHelper = getQueryHelper();
        if (queryHelper.select(qualifyTable(decrypt("", keyBytes)))
                .where(decrypt("", keyBytes), new Object[]{normalized})
                .exists()) {
            return;
        }
        queryHelper.insert(qualifyTable(decrypt("", keyBytes)))
                .set(decrypt("", keyBytes), normalized)
                .set(decrypt("", keyBytes), System.currentTimeMillis())
                .execute();
    }

    /**
     * Only adds a null check and lowercasing before deleteCrateData(), which repeats both, so the
     * two calls behave the same.
     */
    public void removeCrate(String crateId) {
        if (crateId == null) {
            return;
        }
        deleteCrateData(crateId.toLowerCase());
    }

    /**
     * Runs four deletes, each binding only the lowercased crate id, so any rows keyed by that
     * crate in the tables those statements name are removed; players are not filtered.
     */
    public void deleteCrateData(String crateId) {
        if (crateId == null) {
            return;
        }
        String normalized = crateId.toLowerCase();
        QueryHelper queryHelper = getQueryHelper();
        queryHelper.delete(qualifyTable(decrypt("", keyBytes)))
                .where(decrypt("", keyBytes), new Object[]{normalized})
                .execute();
        queryHelper.delete(qualifyTable(decrypt("", keyBytes)))
                .where(decrypt("", keyBytes), new Object[]{normalized})
                .execute();
        queryHelper.delete(qualifyTable(decrypt("", keyBytes)))
                .where(decrypt("", keyBytes), new Object[]{normalized})
                .execute();
        queryHelper.delete(qualifyTable(decrypt("", keyBytes)))
                .where(decrypt("", keyBytes), new Object[]{normalized})
                .execute();
    }

    /**
     * Null returns false before any query runs.
     */
    public boolean hasCrate(String crateId) {
        if (crateId == null) {
            return false;
        }
        String normalized = crateId.toLowerCase();
        return getQueryHelper()
                .select(qualifyTable(decrypt("", keyBytes)))
                .where(decrypt("", keyBytes), new Object[]{normalized})
                .exists();
    }

    /**
     * Returns every registered id in the order the helper yields rows; rows whose id column is
     * null are skipped.
     */
    public List<String> getCrateIds() {
        List<String> crateIds = new ArrayList<>();
        List<Map<String, Object>> rows = getQueryHelper()
                .select(qualifyTable(decrypt("", keyBytes)))
                .all();
        for (Map<String, Object> row : rows) {
            Object id = row.get(decrypt("", keyBytes));
            if (id != null) {
                crateIds.add(id.toString());
            }
        }
        return crateIds;
    }

    /**
     * Any null argument or a non-positive amount is a no-op. Item ids are matched exactly, not
     * lowercased.
     */
    public void recordPrize(UUID playerId, String crateId, String itemId, int amount) {
        if (playerId == null || crateId == null || itemId == null) {
            return;
        }
        if (amount <= 0) {
            return;
        }
        String normalized = crateId.toLowerCase();
        QueryHelper queryHelper = getQueryHelper();
        Map<String, Object> row = queryHelper
                .select(qualifyTable(decrypt("", keyBytes)))
                .where(decrypt("", keyBytes),
                        new Object[]{playerId.toString(), normalized, itemId})
                .first();
        if (row != null) {
            Object amountValue = row.get(decrypt("", keyBytes));
            // A null stored amount counts as 0, so the new total equals the added amount. Example:
            // stored 4 plus amount 3 writes 7.
            int current = amountValue == null ? 0 : ((Number) amountValue).intValue();
            queryHelper.update(qualifyTable(decrypt("", keyBytes)))
                    .set(decrypt("", keyBytes), current + amount)
                    .where(decrypt("", keyBytes),
                            new Object[]{playerId.toString(), normalized, itemId})
                    .execute();
            return;
        }
        queryHelper.insert(qualifyTable(decrypt("", keyBytes)))
                .set(decrypt("", keyBytes), playerId.toString())
                .set(decrypt("", keyBytes), normalized)
                .set(decrypt("", keyBytes), itemId)
                .set(decrypt("", keyBytes), amount)
                .execute();
    }

    /**
     * Builds one CrateReward per row for this player and crate; the numeric casts throw if either
     * number column comes back null.
     */
    public List<CrateReward> getPrizeCounts(UUID playerId, String crateId) {
        String normalized = crateId.toLowerCase();
        List<CrateReward> rewards = new ArrayList<>();
        List<Map<String, Object>> rows = getQueryHelper()
                .select(qualifyTable(decrypt("", keyBytes)))
                .where(decrypt("", keyBytes),
                        new Object[]{playerId.toString(), normalized})
                .all();
        for (Map<String, Object> row : rows) {
            rewards.add(new CrateReward(
                    ((Number) row.get(decrypt("", keyBytes))).intValue(),
                    playerId,
                    (String) row.get(decrypt("", keyBytes)),
                    (String) row.get(decrypt("", keyBytes)),
                    ((Number) row.get(decrypt("", keyBytes))).intValue()));
        }
        return rewards;
    }

    /**
     * Same row mapping as getPrizeCounts() but filtered by player only, so it covers every crate.
     */
    public List<CrateReward> getAllPrizeCounts(UUID playerId) {
        List<CrateReward> rewards = new ArrayList<>();
        List<Map<String, Object>> rows = getQueryHelper()
                .select(qualifyTable(decrypt("", keyBytes)))
                .where(decrypt("", keyBytes), new Object[]{playerId.toString()})
                .all();
        for (Map<String, Object> row : rows) {
            rewards.add(new CrateReward(
                    ((Number) row.get(decrypt("", keyBytes))).intValue(),
                    playerId,
                    (String) row.get(decrypt("", keyBytes)),
                    (String) row.get(decrypt("", keyBytes)),
                    ((Number) row.get(decrypt("", keyBytes))).intValue()));
        }
        return rewards;
    }

    /**
     * Returns 0 both when no row matches and when the amount key is missing from the row.
     */
    public int getCounter(UUID playerId, String counterId) {
        String normalized = counterId.toLowerCase();
        Map<String, Object> row = getQueryHelper()
                .select(qualifyTable(decrypt("", keyBytes)))
                .where(decrypt("", keyBytes), new Object[]{playerId.toString(), normalized})
                .first();
        if (row == null) {
            return 0;
        }
        // getOrDefault only covers a missing key; a key mapped to null still fails in the cast.
        return ((Number) row.getOrDefault(decrypt("", keyBytes), 0)).intValue();
    }

    /**
     * Deletes by player and lowercased counter id; removing a row that does not exist is not an
     * error.
     */
    public void clearCounter(UUID playerId, String counterId) {
        String normalized = counterId.toLowerCase();
        getQueryHelper()
                .delete(qualifyTable(decrypt("", keyBytes)))
                .where(decrypt("", keyBytes), new Object[]{playerId.toString(), normalized})
                .execute();
    }

    /**
     * Any null argument is a no-op. Each call inserts a new timestamped row, then runs a delete
     * scoped to the same player and crate.
     */
    public void recordCollected(UUID playerId, String crateId, String itemId) {
        if (playerId == null || crateId == null || itemId == null) {
            return;
        }
        String normalized = crateId.toLowerCase();
        long now = System.currentTimeMillis();
        QueryHelper queryHelper = getQueryHelper();
        queryHelper.insert(qualifyTable(decrypt("", keyBytes)))
                .set(decrypt("", keyBytes), playerId.toString())
                .set(decrypt("", keyBytes), normalized)
                .set(decrypt("", keyBytes), itemId)
                .set(decrypt("", keyBytes), now)
                .execute();
        // The where clause embeds a qualified table name between two fragments, so it can query
        // that table inside the delete; it binds player and crate twice, once per placeholder
        // pair.
        String where = decrypt("", keyBytes)
                + qualifyTable(decrypt("", keyBytes))
                + decrypt("", keyBytes);
        queryHelper.delete(qualifyTable(decrypt("", keyBytes)))
                .where(where,
                        new Object[]{playerId.toString(), normalized, playerId.toString(), normalized})
                .execute();
    }

    /**
     * Builds one ExpiringReward per row for this player and crate, taking the crate id from the
     * normalized argument rather than from the row, and the time column as a long.
     */
    public List<ExpiringReward> getTimedEntries(UUID playerId, String crateId) {
        String normalized = crateId.toLowerCase();
        List<ExpiringReward> rewards = new ArrayList<>();
        List<Map<String, Object>> rows = getQueryHelper()
                .select(qualifyTable(decrypt("", keyBytes)))
                .where(decrypt("", keyBytes),
                        new Object[]{playerId.toString(), normalized})
                .all();
        for (Map<String, Object> row : rows) {
            rewards.add(new ExpiringReward(
                    ((Number) row.get(decrypt("", keyBytes))).intValue(),
                    playerId,
                    (String) row.get(decrypt("", keyBytes)),
                    normalized,
                    ((Number) row.get(decrypt("", keyBytes))).longValue()));
        }
        return rewards;
    }

    /**
     * Public, static and mutable: every instance and every decrypt() call in this class shares
     * this array, so changing it changes every table name and SQL fragment built afterwards.
     */
    public static byte[] keyBytes = new byte[16];

    // Decodes a Base64 payload laid out as salt (16 bytes), IV (16 bytes) and AES/CBC ciphertext.
    public static String decrypt(String encoded, byte[] keyBytes) {
        try {
            // The password is keyBytes followed by 32 more bytes; with the 16-byte static key that
            // makes 48 bytes, turned into chars through a UTF-8 string.
            byte[] extraKey = new byte[32];
            byte[] fullKey = new byte[keyBytes.length + extraKey.length];
            System.arraycopy(keyBytes, 0, fullKey, 0, keyBytes.length);
            System.arraycopy(extraKey, 0, fullKey, keyBytes.length, extraKey.length);
            byte[] allData = Base64.getDecoder().decode(encoded);
            // Example: an 80-byte decoded payload splits into a 16-byte salt, a 16-byte IV and 48
            // bytes of ciphertext, a whole number of AES blocks as CBC needs.
            byte[] salt = Arrays.copyOfRange(allData, 0, 16);
            byte[] iv = Arrays.copyOfRange(allData, 16, 32);
            byte[] ciphertext = Arrays.copyOfRange(allData, 32, allData.length);
            SecretKeyFactory factory = SecretKeyFactory.getInstance("");
            // PBKDF derivation with 10 iterations and a 256-bit output, whose bytes become the AES
            // key.
            PBEKeySpec spec = new PBEKeySpec(
                    new String(fullKey, StandardCharsets.UTF_8).toCharArray(), salt, 10, 256);
            SecretKey tmp = factory.generateSecret(spec);
            SecretKeySpec secretKey = new SecretKeySpec(tmp.getEncoded(), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));
            byte[] decryptedBytes = cipher.doFinal(ciphertext);
            return new String(decryptedBytes, StandardCharsets.UTF_8);
        } catch (Throwable throwable) {
            // Any failure, from Base64 decoding through padding checks, is rethrown unchanged and
            // unchecked, so callers such as field initializers need no throws clause.
            throw sneakyThrow(throwable);
        }
    }

    /**
     * The cast to T is erased at runtime, so the original throwable escapes without wrapping; the
     * RuntimeException return type only lets callers write throw sneakyThrow(...).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

}
