package com.drabeno.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

import net.minecraft.class_1041;
import net.minecraft.class_310;
import net.minecraft.class_332;

import org.junit.jupiter.api.Test;

class RemoteImageTest {
    @Test
    void decodesPngAndDrawsItScaledIntoTheBox() throws Exception {
        new class_310(new class_1041(0, 960, 540, 2));
        BufferedImage src = new BufferedImage(2, 1, BufferedImage.TYPE_INT_RGB);
        src.setRGB(0, 0, 0xFF0000);
        src.setRGB(1, 0, 0x0000FF);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(src, "png", png);

        RemoteImage img = new RemoteImage("view/test", 8, 4);
        img.set("не картинка");
        assertFalse(img.ready());
        img.set(Base64.getEncoder().encodeToString(png.toByteArray()));
        assertTrue(img.ready());

        // коробка 10..110 x 10..60 единиц GUI при масштабе 2: левая половина красная, правая синяя
        BufferedImage out = new BufferedImage(960, 540, BufferedImage.TYPE_INT_RGB);
        img.draw(new class_332(out, 2), 10, 10, 100, 50);
        assertEquals(0xFF0000, out.getRGB(70, 70) & 0xFFFFFF);
        assertEquals(0x0000FF, out.getRGB(170, 70) & 0xFFFFFF);
        assertEquals(0, out.getRGB(240, 70) & 0xFFFFFF);
        img.close();
        assertFalse(img.ready());
    }
}
