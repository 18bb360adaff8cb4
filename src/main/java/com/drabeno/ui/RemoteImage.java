package com.drabeno.ui;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

import net.minecraft.class_332;

import org.slf4j.LoggerFactory;

/**
 * Картинка, пришедшая по сети (кадр вида бота, base64 PNG). Как и Sprite, держит пиксели
 * ARGB заданного размера и рисует их заливками: по строкам, отрезками одного цвета.
 */
public final class RemoteImage {
    private final String name;
    private final int pw, ph;
    private volatile int[] pixels = null;

    public RemoteImage(String name, int w, int h) {
        this.name = name;
        this.pw = Math.max(1, w);
        this.ph = Math.max(1, h);
    }

    /** Новый кадр; нечитаемый кадр пропускается, прежний остаётся. */
    public void set(String base64) {
        if (base64 == null || base64.isEmpty()) return;
        try {
            BufferedImage src = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(base64)));
            if (src == null) throw new IllegalArgumentException("не картинка");
            BufferedImage out = new BufferedImage(pw, ph, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = out.createGraphics();
            // увеличиваем без сглаживания: крупные пиксели дают длинные отрезки одного цвета
            boolean shrink = src.getWidth() > pw || src.getHeight() > ph;
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, shrink
                    ? RenderingHints.VALUE_INTERPOLATION_BILINEAR : RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            g.drawImage(src, 0, 0, pw, ph, null);
            g.dispose();
            int[] px = new int[pw * ph];
            out.getRGB(0, 0, pw, ph, px, 0, pw);
            pixels = px;
        } catch (Exception e) {
            LoggerFactory.getLogger("BotPanel").debug("Картинка {} не прочитана: {}", name, e.toString());
        }
    }

    public boolean ready() { return pixels != null; }

    /** Рисует кадр, растянутый в прямоугольник (x, y, w, h) единиц GUI. */
    public void draw(class_332 c, int x, int y, int w, int h) {
        int[] p = pixels;
        if (p == null || w <= 0 || h <= 0) return;
        // Рисуем в физических пикселях (масштаб 1/s), чтобы границы клеток не округлялись до единиц GUI.
        int s = Math.max(1, Gfx.guiScale());
        float fx = w * s / (float) pw, fy = h * s / (float) ph;
        Gfx.scaled(c, x, y, 1f / s, () -> {
            for (int row = 0; row < ph; row++) {
                int y0 = Math.round(row * fy), y1 = Math.round((row + 1) * fy);
                if (y1 <= y0) continue;
                int start = 0, col = p[row * pw];
                for (int i = 1; i <= pw; i++) {
                    int cur = i < pw ? p[row * pw + i] : 0;
                    // конец строки всегда закрывает последний отрезок
                    if (i == pw || cur != col) {
                        if ((col >>> 24) != 0)
                            c.method_25294(Math.round(start * fx), y0, Math.round(i * fx), y1, col);
                        start = i;
                        col = cur;
                    }
                }
            }
        });
    }

    /** Забывает кадр: до следующего set ready() — false. */
    public void close() { pixels = null; }
}
