package com.obviZo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's status page, "/7.html" beside the stream: "current listeners, stream
 * status, peak listeners, max listeners, unique listeners, bitrate, song title" in its body.
 */
public class MetadataTask2 extends TrackInfoTask<String, TrackInfo2>
{
	/** The page could not be read. */
	static final int ERROR_UNREADABLE = -1;
	/** The URL names no page. */
	static final int ERROR_BAD_URL = -2;
	/** The page is not a status page. */
	static final int ERROR_BAD_PAGE = -3;

	public interface LoadCallback
	{
		void onLoaded(TrackInfo2 info);

		/** @param html the URL whose page failed, kept so that it is not asked again */
		void onError(String html, int code);
	}

	private final LoadCallback callback;
	private String url;
	private int error;

	public MetadataTask2(LoadCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected TrackInfo2 doInBackground(String... urls)
	{
		url = urls[0];
		HttpURLConnection connection = null;
		try
		{
			URL page = new URL(new URL(url), "/7.html");
			connection = (HttpURLConnection) page.openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				error = ERROR_UNREADABLE;
				return null;
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream())
			{
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); )
				{
					body.write(buffer, 0, n);
				}
			}
			TrackInfo2 info = parse(body.toString(StandardCharsets.UTF_8.name()));
			error = (info == null) ? ERROR_BAD_PAGE : 0;
			return info;
		}
		catch (java.net.MalformedURLException e)
		{
			error = ERROR_BAD_URL;
			return null;
		}
		catch (IOException e)
		{
			error = ERROR_UNREADABLE;
			return null;
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}

	/** @return the status in the page's body, or null when it holds none */
	static TrackInfo2 parse(String html)
	{
		String text = html.replaceAll("(?s)<[^>]*>", "").trim();
		String[] fields = text.split(",", 7);
		if (fields.length < 7)
		{
			return null;
		}
		try
		{
			TrackInfo2 info = new TrackInfo2();
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.streamStatus = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
			info.songTitle = fields[6].trim();
			return info;
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	@Override
	protected void onPostExecute(TrackInfo2 info)
	{
		if (info != null)
		{
			callback.onLoaded(info);
		}
		else
		{
			callback.onError(url, error);
			if (error != ERROR_BAD_URL)
			{
				// The stream plays without a status page: its info is its title and description.
				callback.onLoaded(TrackInfo2.empty());
			}
		}
	}
}
