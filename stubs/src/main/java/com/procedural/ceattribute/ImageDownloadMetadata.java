// Stand-in for CityEngine's ImageDownloadMetadata: where and when an image was downloaded.
package com.procedural.ceattribute;

public class ImageDownloadMetadata {
	private final String url, date;

	public ImageDownloadMetadata(String url, String date) {
		this.url = url;
		this.date = date;
	}
}
