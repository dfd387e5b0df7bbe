// Stand-in for corebounce's MIME: file extensions of a MIME type (image types known to javax.imageio).
package org.corebounce.io;

import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

public final class MIME {
	public static String[] getExtensionsFor(String mimeType) {
		Iterator<ImageReader> readers = ImageIO.getImageReadersByMIMEType(mimeType);
		return readers.hasNext() ? readers.next().getOriginatingProvider().getFileSuffixes() : new String[0];
	}
}
