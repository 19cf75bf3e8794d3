package net.galnerex.plugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import net.galnerex.plugin.util.PluginUtil;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;
import standin.StandInService;

/**
 * Runs the plug-in built in target/classes in the stand-in server, with the service stand-in in
 * this JVM, reached through the proxy setting.
 */
abstract class PluginTest {

    static final String KEY = "alpha-key";

    @TempDir
    File root;
    StandInServer server;
    StandInService service;
    final StandInService.State state = new StandInService.State();
    Galnerex plugin;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream original;

    @BeforeEach
    void startServerAndService() throws Exception {
        StandInService.Registered alpha = new StandInService.Registered();
        alpha.privateKey = KEY;
        alpha.name = "Alpha Survival";
        alpha.publicKey = "alpha-public";
        state.servers.add(alpha);
        state.version = "1.3.0";
        state.versionId = 10300;
        state.versionUrl = "http://downloads.service.example/1.3.0";
        state.uploadFrequency = 2;
        service = new StandInService(0, state, new File(root, "uploads"));
        for (String scheme : new String[]{"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", String.valueOf(service.getPort()));
        }
        original = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                out.write(b);
                original.write(b);
            }
        }, true));
        server = new StandInServer(root);
    }

    @AfterEach
    void stopServerAndService() {
        server.shutdown();
        service.stop();
        System.setOut(original);
    }

    /**
     * Writes these config.yml lines, then loads and enables the plug-in as the server does.
     */
    Galnerex start(String... config) throws Exception {
        File file = new File(root, "plugins/Galnerex/config.yml");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), String.join("\n", config).getBytes(StandardCharsets.UTF_8));
        return enable();
    }

    /**
     * Starts the plug-in linked to the service with the key, over http, with these lines more.
     */
    Galnerex startLinked(String... more) throws Exception {
        List<String> config = new ArrayList<>(Arrays.asList("serverKey: " + KEY, "disableSSL: true", "connectionTimeout: 5"));
        config.addAll(Arrays.asList(more));
        return start(config.toArray(new String[0]));
    }

    Galnerex enable() throws Exception {
        plugin = (Galnerex) server.loadPlugin(new File("target/classes"));
        server.enablePlugins();
        return plugin;
    }

    /**
     * Runs ticks of the server, each waiting for the async tasks it started.
     */
    void ticks(int count) throws InterruptedException {
        for (int i = 0; i < count; i++) {
            server.getScheduler().tick();
            server.getScheduler().awaitAsync();
        }
    }

    /**
     * Runs a console line and one tick, and gives what was printed meanwhile.
     */
    String run(String line) throws InterruptedException {
        int mark = output().length();
        server.dispatch(line);
        ticks(1);
        return output().substring(mark);
    }

    String output() {
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Makes the service offer these bytes as the update; gives where the plug-in writes it.
     */
    File offerUpdate(byte[] jar) throws Exception {
        File file = new File(root, "Galnerex-1.3.0.jar");
        Files.write(file.toPath(), jar);
        state.updateJar = file.getPath();
        state.updateName = file.getName();
        return new File(root, "plugins/update/" + PluginUtil.getJarFile().getName());
    }

    File dataFile(String name) {
        return new File(root, "plugins/Galnerex/" + name);
    }

    /**
     * The data.json of each upload the service took, oldest first.
     */
    List<JsonObject> uploads() throws Exception {
        List<JsonObject> uploads = new ArrayList<>();
        File[] files = new File(root, "uploads").listFiles();
        if (files != null) {
            Arrays.sort(files, (a, b) -> Integer.compare(number(a), number(b)));
            for (File file : files) {
                uploads.add(new Gson().fromJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), JsonObject.class));
            }
        }
        return uploads;
    }

    private static int number(File upload) {
        return Integer.parseInt(upload.getName().replaceAll(".*-|\\.json", ""));
    }
}
