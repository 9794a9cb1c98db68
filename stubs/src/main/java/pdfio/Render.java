// Stands in for the maker's PDF engine program (pdfio): page images (rendering, thumbnail, preload-image) with Apache PDFBox.
package pdfio;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.rendering.RenderDestination;

/**
 * rendering: {@code rendering.<p>.<resolution>[.<jpeg-quality>].<format>}, scaled so that the
 * image covers about {@code resolution} pixels (times the zoom-multiplier option), the longer side
 * capped at max(max-width, max-height). thumbnail: {@code thumbnail.<p>.<format>}, longer side 256
 * px or within thumbnail-max-width/height. preload-image: {@code preload-image.<p>.<format>}, 72
 * dpi, longer side at most 1024 px. The format is the {@code format} option, png by default.
 */
final class Render {

	private Render() {
	}

	static void images(final Main m) throws IOException {
		final String target = m.arg("target");
		final String format = m.option("format", "png");
		final String resolution = m.arg("resolution");
		final String quality = m.options.get("jpeg-quality");
		final boolean jpeg = format.equalsIgnoreCase("jpg") || format.equalsIgnoreCase("jpeg");
		final StringBuilder suffix = new StringBuilder();
		if ("rendering".equals(target)) {
			if (null != resolution && !resolution.isEmpty()) {
				suffix.append('.').append(resolution);
			}
			if (null != quality && !quality.isEmpty()) {
				suffix.append('.').append(quality);
			}
		}
		suffix.append('.').append(format);

		try (PDDocument doc = m.load()) {
			final PDFRenderer renderer = new PDFRenderer(doc);
			if ("false".equalsIgnoreCase(m.options.get("render-annots"))) {
				renderer.setAnnotationsFilter(a -> false);
			}
			final RenderDestination destination = m.isTrue("print-mode") ? RenderDestination.PRINT : RenderDestination.VIEW;
			final ImageType type = m.isTrue("transparent") && !jpeg ? ImageType.ARGB : ImageType.RGB;

			m.perPage(m.pages(doc.getNumberOfPages()), p -> target + "." + p + suffix, (p, file) -> {
				final float[] size = Main.size(doc.getPage(p));
				final float longer = Math.max(size[0], size[1]);
				double scale;
				if ("thumbnail".equals(target)) {
					scale = thumbnailScale(m, size);
				} else if ("preload-image".equals(target)) {
					scale = Math.min(1, 1024 / longer);
				} else {
					scale = null == resolution ? 1 : Math.sqrt(Double.parseDouble(resolution) / (size[0] * size[1]));
					scale *= Double.parseDouble(m.option("zoom-multiplier", "1"));
					final double cap = Math.max(Double.parseDouble(m.option("max-width", "0")), Double.parseDouble(m.option("max-height", "0")));
					if (cap > 0 && longer * scale > cap) {
						scale = cap / longer;
					}
				}
				final BufferedImage image = renderer.renderImage(p, (float) scale, type, destination);
				write(image, jpeg ? "jpeg" : format.toLowerCase(), null == quality ? 0.85f : quality(quality), file);
			});
		}
	}

	private static double thumbnailScale(Main m, float[] size) {
		final String maxWidth = m.arg("thumbnail-max-width");
		final String maxHeight = m.arg("thumbnail-max-height");
		if (null == maxWidth && null == maxHeight) {
			return 256 / Math.max(size[0], size[1]);
		}
		double scale = Double.MAX_VALUE;
		if (null != maxWidth) {
			scale = Double.parseDouble(maxWidth) / size[0];
		}
		if (null != maxHeight) {
			scale = Math.min(scale, Double.parseDouble(maxHeight) / size[1]);
		}
		return scale;
	}

	/** jpeg-quality as a percentage (85) or a fraction (0.85). */
	private static float quality(String quality) {
		float q = Float.parseFloat(quality);
		if (q > 1) {
			q /= 100;
		}
		return Math.max(0, Math.min(1, q));
	}

	private static void write(BufferedImage image, String format, float quality, File file) throws IOException {
		final Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName(format);
		if (!writers.hasNext()) {
			throw new Main.Fail(Main.BAD_ARGS, "unsupported image format: " + format);
		}
		final ImageWriter writer = writers.next();
		final ImageWriteParam param = writer.getDefaultWriteParam();
		if ("jpeg".equals(format)) {
			param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			param.setCompressionQuality(quality);
		}
		file.delete();
		try (ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
			writer.setOutput(out);
			writer.write(null, new IIOImage(image, null, null), param);
		} finally {
			writer.dispose();
		}
	}
}
