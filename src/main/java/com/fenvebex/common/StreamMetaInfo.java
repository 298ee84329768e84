/*
 * Reads the title now playing on an ICY radio stream. refreshMeta asks for the stream with
 * metadata on, skips the audio up to the first metadata block, decodes that block and splits its
 * StreamTitle into artist and title. The getters return the values from the last refresh that
 * found a StreamTitle, and null before any has.
 */
package com.fenvebex.common;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The title playing on a radio stream, read from the stream's ICY metadata
 * ("StreamTitle='Artist - Title';").
 */
public class StreamMetaInfo {

	private final URL _StreamUrl;
	private String _Artist = null;
	private String _Title = null;

	public StreamMetaInfo(URL streamUrl) {
		_StreamUrl = streamUrl;
	}

	public String getArtist() {
		return _Artist;
	}

	public String getTitle() {
		return _Title;
	}

	/**
	 * Asks the stream for metadata and reads the first metadata block.
	 */
	public void refreshMeta() throws IOException {
		HttpURLConnection con = (HttpURLConnection) _StreamUrl.openConnection();
		con.setRequestProperty("Icy-MetaData", "1");
		con.setConnectTimeout(10000);
		con.setReadTimeout(10000);
		try {
			// Reading this header sends the request. A server that does not interleave metadata
			// sends no such header, so the 0 default ends the refresh with an IOException.
			int metaInt = con.getHeaderFieldInt("icy-metaint", 0);
			if (metaInt <= 0)
				throw new IOException("No stream metadata from " + _StreamUrl);

			InputStream in = new BufferedInputStream(con.getInputStream());
			// The audio data before the first metadata block is skipped.
			for (int skipped = 0; skipped < metaInt; skipped++) {
				if (in.read() < 0)
					throw new IOException("Stream ended before its metadata");
			}
			// The first byte after the audio counts 16-byte units, so 3 means 48 bytes. At end of
			// stream read gives -1, which becomes -16.
			int length = in.read() * 16;
			if (length < 0)
				throw new IOException("Stream ended before its metadata");
			byte[] meta = new byte[length];
			int read = 0;
			while (read < length) {
				int count = in.read(meta, read, length - read);
				if (count < 0)
					break;
				read += count;
			}
			in.close();

			Matcher m = Pattern.compile("StreamTitle='(.*?)';").matcher(new String(meta, 0, read, "UTF-8"));
			if (m.find()) {
				String streamTitle = m.group(1).trim();
				// For "Artist - Title" the dash is at index 6, so the title starts at 9.
				int dash = streamTitle.indexOf(" - ");
				if (dash >= 0) {
					_Artist = streamTitle.substring(0, dash).trim();
					_Title = streamTitle.substring(dash + 3).trim();
				} else {
					_Artist = "";
					_Title = streamTitle;
				}
			}
		} finally {
			con.disconnect();
		}
	}
}
