// Заглушка игры (stand-in): SplashOverlay — экран загрузки ресурсов; «загрузка» идёт ~3 с, затем 1 с затухания.
package net.minecraft;

public class class_425 extends class_4071 {
    private final class_310 client;
    private final long start = class_156.method_658();
    private float field_17770;        // progress
    private long field_17771 = -1L;   // fadeOutStart

    public class_425(class_310 client) { this.client = client; }

    @Override public void method_25394(class_332 c, int mouseX, int mouseY, float delta) {
        long now = class_156.method_658();
        float reload = Math.min(1f, (now - start) / 3000f);
        field_17770 = Math.max(0f, Math.min(1f, field_17770 * 0.95f + reload * 0.05f));
        if (reload >= 1f && field_17771 == -1L) field_17771 = now;
        // No alpha fade here: the splash stays opaque until it vanishes after 1000 ms, while the
        // game fades it out.
        if (field_17771 > -1L && now - field_17771 >= 1000) {
            client.method_18502(null);
            return;
        }
        int w = c.method_51421(), h = c.method_51443(), bw = w / 2;
        c.method_25294(0, 0, w, h, 0xFFEF323D);
        c.method_25294(w / 4, h * 3 / 4, w / 4 + bw, h * 3 / 4 + 6, 0xFFFFFFFF);
        c.method_25294(w / 4 + 1, h * 3 / 4 + 1, w / 4 + 1 + (int) ((bw - 2) * field_17770), h * 3 / 4 + 5, 0xFFFFFFFF);
    }
}
