package common.utils;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * A JPEG thumbnail of an image file, written beside it.
 */
public class Thumbnail {

	private String path;
	private String fileName;

	public Thumbnail(String path, String fileName) {
		this.path = path;
		this.fileName = fileName;
	}

	/**
	 * Writes the image scaled to fit width x height as <name>_<ext>.jpg in the same folder, <name>_.jpg
	 * for a name without an extension.
	 * @return the thumbnail's file name
	 */
	public String resizeFix(int width, int height) throws IOException {
		BufferedImage src = ImageIO.read(new File(path + fileName));
		if (src == null) {
			throw new IOException(fileName + " is not an image");
		}
		double scale = Math.min((double) width / src.getWidth(), (double) height / src.getHeight());
		int w = Math.max(1, (int) (src.getWidth() * scale));
		int h = Math.max(1, (int) (src.getHeight() * scale));
		BufferedImage thumb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = thumb.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(src, 0, 0, w, h, null);
		g.dispose();
		int dot = fileName.lastIndexOf(".");
		String destName = dot < 0 ? fileName + "_.jpg"
				: fileName.substring(0, dot) + "_" + fileName.substring(dot + 1).toLowerCase() + ".jpg";
		ImageIO.write(thumb, "jpg", new File(path + destName));
		return destName;
	}
}
