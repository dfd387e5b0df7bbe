// Stand-in for corebounce's IFrameSource: a decoder that opens a stream and answers its frame.
package org.corebounce.video;

import java.io.IOException;
import java.io.InputStream;

public interface IFrameSource {
	void open(InputStream in, String extension) throws IOException;

	Frame getFrame(double time);

	void close(boolean force);
}
