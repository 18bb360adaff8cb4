// Заглушка игры (stand-in): DrawContext — рисует в BufferedImage через AWT вместо OpenGL.
package net.minecraft;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

public class class_332 {
    private final BufferedImage image;
    private final Graphics2D g;
    private final int scale;
    private final Matrix3x2fStack matrices = new Matrix3x2fStack(32);
    private final Deque<Rectangle> scissors = new ArrayDeque<>();

    public class_332(BufferedImage image, int scale) {
        this.image = image;
        this.scale = scale;
        this.g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
    }

    public Matrix3x2fStack method_51448() { return matrices; }

    public int method_51421() { return image.getWidth() / scale; }

    public int method_51443() { return image.getHeight() / scale; }

    /** Прямоугольник (x1,y1)-(x2,y2) в единицах GUI -> пиксели изображения. */
    private Rectangle box(float x1, float y1, float x2, float y2) {
        // Only two corners are transformed, so a rotated or skewed matrix gives an axis-aligned
        // box, where the game would draw a rotated quad.
        Vector2f a = matrices.transformPosition(x1, y1, new Vector2f());
        Vector2f b = matrices.transformPosition(x2, y2, new Vector2f());
        int l = Math.round(Math.min(a.x, b.x) * scale), t = Math.round(Math.min(a.y, b.y) * scale);
        int r = Math.round(Math.max(a.x, b.x) * scale), d = Math.round(Math.max(a.y, b.y) * scale);
        return new Rectangle(l, t, r - l, d - t);
    }

    /** fill. */
    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        g.setPaint(new Color(color, true));
        g.fill(box(x1, y1, x2, y2));
    }

    /** fillGradient: сверху вниз. */
    public void method_25296(int x1, int y1, int x2, int y2, int top, int bottom) {
        Rectangle r = box(x1, y1, x2, y2);
        g.setPaint(new GradientPaint(0, r.y, new Color(top, true), 0, r.y + r.height, new Color(bottom, true)));
        g.fill(r);
    }

    /** drawText: возвращает x после текста. */
    public int method_51439(class_327 font, class_2561 text, int x, int y, int color, boolean shadow) {
        if ((color & 0xFC000000) == 0) color |= 0xFF000000;
        // Text size follows only the matrix's x scale, so rotation and separate y scaling are not
        // applied as the game would apply them.
        float k = matrices.m00() * scale;
        Vector2f p = matrices.transformPosition(x, y, new Vector2f());
        Font f = font.font(text).deriveFont(8f * k);
        g.setFont(f);
        float px = p.x * scale, py = p.y * scale + 7f * k;
        if (shadow) {
            g.setPaint(new Color((color & 0xFCFCFC) >> 2 | (color & 0xFF000000), true));
            g.drawString(text.getString(), px + k, py + k);
        }
        g.setPaint(new Color(color, true));
        g.drawString(text.getString(), px, py);
        return x + font.method_27525(text);
    }

    /** drawCenteredTextWithShadow. */
    public void method_27534(class_327 font, class_2561 text, int centerX, int y, int color) {
        method_51439(font, text, centerX - font.method_27525(text) / 2, y, color, true);
    }

    /** enableScissor: вложенные области пересекаются. */
    public void method_44379(int x1, int y1, int x2, int y2) {
        Rectangle r = box(x1, y1, x2, y2);
        if (!scissors.isEmpty()) r = r.intersection(scissors.peek());
        scissors.push(r);
        g.setClip(r);
    }

    /** disableScissor. */
    public void method_44380() {
        // Popping an empty stack throws NoSuchElementException here, where the game throws
        // IllegalStateException.
        scissors.pop();
        g.setClip(scissors.peek());
    }
}
