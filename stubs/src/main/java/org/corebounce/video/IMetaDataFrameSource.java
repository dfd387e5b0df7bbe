// Stand-in for corebounce's IMetaDataFrameSource: a frame source that also answers metadata (e.g. range_min, range_max).
package org.corebounce.video;

import java.util.Map;

public interface IMetaDataFrameSource extends IFrameSource {
	Map<String, String> getMetadata();
}
