package com.syrolia;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.function.BooleanSupplier;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the stand-in server in a temporary folder and loads the plug-in from target/classes as a
 * server loads it from its jar. The test thread is the server's main thread and ticks it.
 */
abstract class ServerTestBase {
    @TempDir
    File dir;
    Server server;
    OfflineOnlineMessaging plugin;

    /** Enables the plug-in; a config.yml given here is written first, in place of the default. */
    void start(String config) throws Exception {
        // Each test gets a new Server, which also replaces the one Bukkit hands out.
        server = new Server(dir);
        if (config != null) {
            dataFolder().mkdirs();
            // Written before the plug-in loads, so it finds this file instead of writing its
            // default.
            Files.writeString(new File(dataFolder(), "config.yml").toPath(), config);
        }
        // Needs the main classes compiled into target/classes first.
        plugin = (OfflineOnlineMessaging) server.getPluginManager().loadPlugin(new File("target/classes"));
        server.getPluginManager().enablePlugin(plugin);
    }

    @AfterEach
    void stopServer() {
        // server stays null if start was never reached.
        if (server != null) {
            server.stop();
        }
    }

    File dataFolder() {
        return new File(dir, "plugins/OfflineOnlineMessaging");
    }

    Player joinAsOp(String name) {
        server.setOp(name);
        return server.join(name);
    }

    /** A player who has joined once and left, so notifications can be sent to the name. */
    void joinedBefore(String name) {
        server.join(name);
        server.quit(name);
    }

    /** Ticks until the condition holds; fails after ten seconds. */
    void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            // One tick per loop, then a 5 ms pause for asynchronous work, so ticks come far faster
            // than 20 a second.
            server.getScheduler().tick();
            Thread.sleep(5);
        }
    }

    /** Ticks for the given time. */
    void tickFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        await(() -> System.currentTimeMillis() >= end);
    }

    /** The first column of the first row of a query on the plug-in's SQLite file. */
    long sqlite(String sql) {
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + new File(dataFolder(), "messages.db"));
             ResultSet rs = connection.createStatement().executeQuery(sql)) {
            // -1 when the query yields no row.
            return rs.next() ? rs.getLong(1) : -1;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
