// Заглушка загрузчика (stand-in для Fabric Loader): папка конфигов — <gameDir>/config, gameDir из свойства fabric.gameDir.
package net.fabricmc.loader.api;

import java.nio.file.Path;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private FabricLoader() {}

    public static FabricLoader getInstance() { return INSTANCE; }

    public Path getConfigDir() {
        return Path.of(System.getProperty("fabric.gameDir", ".")).toAbsolutePath().resolve("config");
    }
}
