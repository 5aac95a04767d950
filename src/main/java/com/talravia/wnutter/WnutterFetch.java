package com.talravia.wnutter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP GET. A request that fails, or that the server answers with an error, throws
 * IOException; nothing here returns null.
 */
public class WnutterFetch {

	public byte[] getUrlByte(String urlSpec) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(urlSpec).openConnection();
		try {
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int bytesRead;
			while ((bytesRead = in.read(buffer)) > 0) {
				out.write(buffer, 0, bytesRead);
			}
			in.close();
			return out.toByteArray();
		} finally {
			connection.disconnect();
		}
	}

	public String getUrlData(String urlSpec) throws IOException {
		return new String(getUrlByte(urlSpec), "UTF-8");
	}
}
