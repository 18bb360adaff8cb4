package com.drabeno.ui;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.class_332;

/**
 * Draws one frame from a horizontal spritesheet strip.
 *
 * <p>The frame is shrunk to its on‑screen pixel size with bicubic resampling
 * (halving repeatedly while still well above the target), then nearly
 * transparent pixels are cleared and the remaining channels are quantized.
 * The result is cached and drawn per row as runs of equal colour with the
 * tint multiplied in. If the resource can't be loaded, {@link #draw} returns
 * {@code false} and the caller draws its own shapes instead.
 */
public final class Sprite {

	private static final Map<String, BufferedImage> SHEETS = new HashMap<>();
	private static final Map<String, int[]> CACHE = new HashMap<>();

	private Sprite() {}

	private static BufferedImage sheet(String path) {
		if (SHEETS.containsKey(path)) {
			return SHEETS.get(path);
		}
		BufferedImage img = null;
		try (InputStream in = Sprite.class.getResourceAsStream(path)) {
			if (in != null) {
				img = ImageIO.read(in);
			}
		} catch (Exception ignored) {
		}
		// A failed load is cached as null too, so a missing resource is looked up only once and
		// every later draw returns false at once.
		SHEETS.put(path, img);
		return img;
	}

	/**
	 * Draws frame {@code cell} of a {@code cells}-wide strip at
	 * {@code (x,y,w,h)}, multiplied by {@code tint}.
	 * Returns {@code false} when the strip can't be used (caller draws
	 * fallback shapes).
	 */
	public static boolean draw(class_332 c, String path, int cell, int cells,
			float x, float y, float w, float h, int tint) {
		return draw(c, path, cell, cells, x, y, w, h, tint, 0);
	}

	/**
	 * As {@link #draw}, but when {@code maxCells} is positive caps the
	 * pre-shrunk pixel size at roughly {@code maxCells} pixels on the
	 * longest side.
	 */
	public static boolean draw(class_332 c, String path, int cell, int cells,
			float x, float y, float w, float h, int tint, int maxCells) {
		BufferedImage src = sheet(path);
		if (src == null) {
			return false;
		}
		float scaleF = Math.max(1, Gfx.guiScale());
		if (maxCells > 0) {
			// Example: a 200×200 box with maxCells 64 gives scale 0.32, so the frame is shrunk to
			// 64×64 pixels.
			scaleF = Math.min(scaleF, maxCells / Math.max(1f, Math.max(w, h)));
		}
		final float scale = scaleF;
		final int pw = Math.max(1, Math.round(w * scale));
		final int ph = Math.max(1, Math.round(h * scale));
		String key = path + "#" + cell + "@" + pw + "x" + ph;
		int[] px = CACHE.get(key);
		if (px == null) {
			px = shrink(src, cell, cells, pw, ph);
			// Past 400 entries the whole cache is dropped rather than evicted one by one; this
			// bounds memory when sizes keep changing.
			if (CACHE.size() > 400) CACHE.clear();
			CACHE.put(key, px);
		}

		final int ta = (tint >>> 24) & 0xFF;
		final int[] p = px;
		// Drawing at 1/scale makes each cached pixel fill exactly one unit of the fill calls
		// below.
		Gfx.scaled(c, x, y, 1f / scale, () -> {
			// Fill each row as horizontal runs of equal colour.
			for (int row = 0; row < ph; row++) {
				int start = 0;
				int col = p[row * pw];
				for (int i = 1; i <= pw; i++) {
					// Past the row end, cur is 0 and i == pw forces a flush, so the last run is
					// always drawn.
					int cur = (i < pw) ? p[row * pw + i] : 0;
					if (i == pw || cur != col) {
						if ((col >>> 24) != 0) {
							c.method_25294(start, row, i, row + 1, mul(col, tint, ta));
						}
						start = i;
						col = cur;
					}
				}
			}
		});
		return true;
	}

	private static int mul(int px, int tint, int ta) {
		// Each channel scales by tint/255, e.g. 200 × 128 / 255 = 100.
		int a = ((px >>> 24) * ta) / 255;
		int r = (((px >> 16) & 0xFF) * ((tint >> 16) & 0xFF)) / 255;
		int g = (((px >> 8) & 0xFF) * ((tint >> 8) & 0xFF)) / 255;
		int b = ((px & 0xFF) * (tint & 0xFF)) / 255;
		return (a << 24) | (r << 16) | (g << 8) | b;
	}

	/** Cell → tw×th ARGB (top‑left origin). */
	private static int[] shrink(BufferedImage src, int cell, int cells, int tw, int th) {
		// cells must be at least 1. Columns left over from the integer division are never sampled.
		int cw = src.getWidth() / cells;
		BufferedImage cur = src.getSubimage(cell * cw, 0, cw, src.getHeight());
		// Halve with bicubic while we're still well above the target, so detail
		// averages cleanly instead of being dropped by straight-to-size skipping.
		// Final step lands exactly on (tw, th).
		int w = cur.getWidth(), h = cur.getHeight();
		// Example: a 256×256 cell with a 40×40 target halves to 128, then 64, and then resizes 64
		// to 40.
		while (w / 2 >= tw && h / 2 >= th) {
			w /= 2;
			h /= 2;
			cur = resize(cur, w, h);
		}
		cur = resize(cur, tw, th);

		int[] out = new int[tw * th];
		cur.getRGB(0, 0, tw, th, out, 0, tw);
		for (int i = 0; i < out.length; i++) {
			int a = out[i] >>> 24;
			if (a < 6) {
				out[i] = 0;                        // fully transparent: no halo
			} else {
				// Clear the two low bits of every channel.
				out[i] = ((a & 0xFC) << 24) | (out[i] & 0x00FCFCFC);
			}
		}
		return out;
	}

	private static BufferedImage resize(BufferedImage img, int w, int h) {
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = out.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.drawImage(img, 0, 0, w, h, null);
		g.dispose();
		return out;
	}
}
