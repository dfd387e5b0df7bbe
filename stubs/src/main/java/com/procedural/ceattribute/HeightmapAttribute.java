// Stand-in for CityEngine's HeightmapAttribute: terrain = heightmap image (null: flat) + texture, and a streamed texture frame.
package com.procedural.ceattribute;

import org.corebounce.video.RGB8Frame;

public class HeightmapAttribute extends PixmapAttribute {
	private final String textureFile;
	private RGB8Frame streamedFrame;

	/** @param code CGA code of the elevation function */
	public HeightmapAttribute(CEFunctionAttributeLayer layer, String textureFile, String heightmapFile, double[] bounds, String code) {
		super(layer, heightmapFile, bounds);
		this.textureFile = textureFile;
	}

	public String getTextureFile() {
		return textureFile;
	}

	public void setTextureMetadata(ImageDownloadMetadata metadata) {
	}

	/** Texture streamed from a map service, shown instead of the texture file (null: none). */
	public RGB8Frame getStreamedFrame() {
		return streamedFrame;
	}

	public void setStreamedFrame(RGB8Frame frame) {
		streamedFrame = frame;
	}
}
