// Заглушка игры (stand-in): ResourceManager — ресурсы ищутся в classpath под /assets.
package net.minecraft;

import java.net.URL;
import java.util.Optional;

public class class_3300 {
    public Optional<URL> method_14486(class_2960 id) {
        return Optional.ofNullable(class_3300.class.getResource(id.resource()));
    }
}
