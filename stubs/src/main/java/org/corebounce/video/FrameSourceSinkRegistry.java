// Stand-in for corebounce's FrameSourceSinkRegistry: image streams and files <-> frames through javax.imageio.
package org.corebounce.video;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.corebounce.io.MIME;

public final class FrameSourceSinkRegistry {
	public static IFrameSource newSource(String contentType) throws IOException {
		if (MIME.getExtensionsFor(contentType).length == 0) throw new IOException("No frame source for " + contentType);
		return new ImageSource();
	}

	public static IFrameSource newSource(File file) throws IOException {
		ImageSource source = new ImageSource();
		try (InputStream in = new FileInputStream(file)) {
			source.open(in, file.getName().substring(file.getName().lastIndexOf('.') + 1));
		}
		return source;
	}

	private static final class ImageSource implements IMetaDataFrameSource {
		private Frame frame;

		@Override
		public void open(InputStream in, String extension) throws IOException {
			BufferedImage img = ImageIO.read(in);
			if (img == null) throw new IOException("Cannot decode " + extension + " image");
			Raster r = img.getRaster();
			int w = img.getWidth(), h = img.getHeight();
			boolean values = r.getNumBands() == 1 && r.getTransferType() != DataBuffer.TYPE_BYTE;
			ByteBuffer b = ByteBuffer.allocate(w * h * (values ? 4 : 3));
			for (int j = 0; j < h; j++)
				for (int i = 0; i < w; i++) {
					if (values) b.putFloat(r.getSampleFloat(i, h - 1 - j, 0));
					else {
						int c = img.getRGB(i, h - 1 - j);
						b.put((byte) (c >> 16)).put((byte) (c >> 8)).put((byte) c);
					}
				}
			b.rewind();
			frame = values ? new FloatFrame(w, h) : new RGB8Frame(w, h);
			frame.setPixels(b);
		}

		@Override
		public Frame getFrame(double time) {
			return frame;
		}

		@Override
		public void close(boolean force) {
			frame = null;
		}

		@Override
		public Map<String, String> getMetadata() {
			Map<String, String> meta = new HashMap<>();
			if (frame instanceof FloatFrame f) {
				meta.put("range_min", Double.toString(f.originalMinMax[0]));
				meta.put("range_max", Double.toString(f.originalMinMax[1]));
			}
			return meta;
		}
	}
}
