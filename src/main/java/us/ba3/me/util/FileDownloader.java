/*
 * Static helpers that keep no state: one streams a URL's body into a named file over
 * HttpURLConnection, the other deletes a file by name.
 */
package us.ba3.me.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownloader {
	/**
	 * Writes the body at sourceUrl to fileName. Throws on any failure; on an HTTP error or no
	 * server it creates no file.
	 */
	public static void downloadFile(String sourceUrl, String fileName) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(sourceUrl).openConnection();
		try {
			int status = connection.getResponseCode();
			// Only 200 passes; any other status, even 204 or another 2xx, throws before the output
			// file is opened.
			if (status != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + status + " from " + sourceUrl);
			}
			try (InputStream in = connection.getInputStream();
				 OutputStream out = new FileOutputStream(fileName)) {
				in.transferTo(out);
			}
		}
		finally {
			connection.disconnect();
		}
	}

	public static void DeleteFile(String fileName) {
		new File(fileName).delete();
	}
}
