// Stand-in for CityEngine's ImageDownloadMetadata: where and when an image was downloaded.
package com.procedural.ceattribute;

public class ImageDownloadMetadata {
	public ImageDownloadMetadata(String url, String date) {
	}
}
