/*
 * Starts org.bukkit.server.HostServer as a separate Java process in a temporary folder, feeds it
 * console lines and checks the plug-in's files and log. The tests cover writing the default files
 * and keeping edited ones. They also cover migrating an old LeafMysteryBox folder and choosing
 * boxes.yml over crates.yml.
 */
package com.evvalia.crates.platform.bukkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the plug-in as the README does: the stand-in server, in a folder of its own, fed console lines.
 */
class StartTest {

    @TempDir
    Path server;

    private String start(String console) throws Exception {
        // The child uses this JVM's java binary and the test classpath, with the temporary folder
        // as working directory, so plugins/LeafCrates is created inside it.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "org.bukkit.server.HostServer")
                .directory(server.toFile()).redirectErrorStream(true).start();
        process.getOutputStream().write(console.getBytes(StandardCharsets.UTF_8));
        // Closing stdin means the server sees no more console input after these lines.
        process.getOutputStream().close();
        // Reading to end of stream blocks until the process closes its output, so the output is
        // drained before waitFor and a full pipe cannot stall the child.
        String log = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Every assertion carries the log as its message, so a failure shows the server's output.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS), log);
        assertEquals(0, process.exitValue(), log);
        return log;
    }

    private Path data(String name) {
        return server.resolve("plugins/LeafCrates").resolve(name);
    }

    private static String resource(String name) throws IOException {
        try (InputStream in = StartTest.class.getClassLoader().getResourceAsStream(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void startWritesTheDefaultsStopsAtTheStorageAndKeepsEditedFiles() throws Exception {
        // givecrate is typed at the console to check that it is unknown once enabling has stopped.
        String log = start("givecrate\n");

        // Each default file must match its jar resource character for character, including those
        // under menus/ and prizes/.
        for (String name : new String[]{"config.yml", "crates.yml", "rarities.yml", "styles.yml", "locations.yml",
                "menus/inspect-menu.yml", "menus/inspect-historic-menu.yml", "prizes/caixa-padrao.yml",
                "prizes/caixa-avancada.yml"}) {
            assertEquals(resource(name), Files.readString(data(name)), name);
        }
        // Enabling is expected to stop with an error thrown from the SqlCrateStorage constructor,
        // after which the plug-in is disabled.
        assertTrue(log.contains("Error occurred while enabling LeafCrates"), log);
        assertTrue(log.contains("at com.evvalia.crates.platform.bukkit.storage.SqlCrateStorage.<init>"), log);
        assertTrue(log.contains("Unknown command"), log);
        assertTrue(log.contains("Disabling LeafCrates"), log);

        // The second start must keep the edited crates.yml and restore only the deleted
        // rarities.yml from the jar.
        Files.writeString(data("crates.yml"), "editada: {name: Editada, prizes: caixa-padrao}\n");
        Files.delete(data("rarities.yml"));
        start("");
        assertEquals("editada: {name: Editada, prizes: caixa-padrao}\n", Files.readString(data("crates.yml")));
        assertEquals(resource("rarities.yml"), Files.readString(data("rarities.yml")));
    }

    @Test
    void firstStartMigratesLeafMysteryBoxWithoutConfigCommandsOrDatabases() throws Exception {
        // The old folder holds a nested file and a top-level file, plus a config.yml, commands.yml
        // and data.db, which the checks below expect not to be carried over.
        Path legacy = Files.createDirectories(server.resolve("plugins/LeafMysteryBox/sub"));
        Files.writeString(legacy.resolve("../a.yml"), "a: 1\n");
        Files.writeString(legacy.resolve("b.yml"), "b: 2\n");
        Files.writeString(legacy.resolve("../config.yml"), "antiga: true\n");
        Files.writeString(legacy.resolve("../commands.yml"), "antiga: true\n");
        Files.writeString(legacy.resolve("../data.db"), "antiga");

        String log = start("");

        // Both plain YAML files arrive with their folder layout, while config.yml is the jar
        // default rather than the old one.
        assertEquals("a: 1\n", Files.readString(data("a.yml")));
        assertEquals("b: 2\n", Files.readString(data("sub/b.yml")));
        assertFalse(Files.exists(data("data.db")));
        assertFalse(Files.exists(data("commands.yml")));
        assertEquals(resource("config.yml"), Files.readString(data("config.yml")));
        // The migration log names each file by its path relative to the server folder, e.g.
        // plugins/LeafCrates/sub/b.yml.
        assertTrue(log.contains("Migrando \"" + data("sub/b.yml").toString().substring(server.toString().length() + 1)), log);
        assertTrue(log.contains("Migração de \"LeafMysteryBox\" concluida com sucesso!"), log);
    }

    @Test
    void boxesYmlIsUsedInsteadOfCratesYml() throws Exception {
        Files.createDirectories(data(""));
        // An existing boxes.yml must be announced in the log and must keep crates.yml from being
        // written.
        Files.writeString(data("boxes.yml"), "{}\n");

        String log = start("");

        assertTrue(log.contains("Utilizando arquivo \"boxes.yml\""), log);
        assertFalse(new File(data("").toFile(), "crates.yml").exists());
    }
}
