/*
 * Downloads one URL to a local file. download names the file from the URL path, opens the stream
 * through ServiceRequestHandler, and learns the total from the response's content length. It then
 * copies in 8 KB chunks, reporting progress after each one. The listener is a plain field, so it
 * must be set before download to see progress.
 */
package com.esri.core.map;

import com.esri.core.internal.io.handler.ResponseListener;
import com.esri.core.internal.io.handler.ServiceRequestHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.HttpResponse;

/**
 * A file on a server, downloaded into a directory under its own name (the last part of its URL),
 * with the progress told to a listener.
 */
public class ServerFile {

	/** Told of the bytes read so far of the total (-1 when the server does not say). */
	public interface ProgressListener {
		void reportProgress(String path, long progress, long total);
	}

	private final URL url;
	private ProgressListener progressListener;
	private String path;

	public ServerFile(String url) throws MalformedURLException {
		this.url = new URL(url);
	}

	public void setProgressListener(ProgressListener listener) {
		progressListener = listener;
	}

	/**
	 * Downloads the file into the directory, replacing a file of the same name. An interrupt
	 * stops the download and removes what was read.
	 */
	public File download(File directory) throws IOException {
		String name = new File(url.getPath()).getName();
		// A URL path that is empty or just "/" has no last name, so the file is called "download".
		File file = new File(directory, name.isEmpty() ? "download" : name);
		path = file.getAbsolutePath();
		// A one-element array lets the anonymous listener store the length; it stays -1 if the
		// listener never runs.
		final long[] total = { -1 };
		InputStream in = ServiceRequestHandler.openRangeStream(url.toString(), null, -1, null, new ResponseListener() {
			@Override
			public boolean onResponseInterception(HttpResponse response) {
				total[0] = response.getEntity().getContentLength();
				return false;
			}
		});
		long read = 0;
		try (OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			// Each chunk is written and then reported: a 20000-byte file read in full chunks
			// reports 8192, 16384 and 20000.
			for (int n; (n = in.read(buffer)) > 0;) {
				if (Thread.currentThread().isInterrupted()) {
					// The stream is closed before the delete so the file is no longer open; the
					// interrupt flag is left set for the caller.
					out.close();
					file.delete();
					throw new InterruptedIOException("The download of " + url + " was interrupted");
				}
				out.write(buffer, 0, n);
				read += n;
				if (progressListener != null)
					progressListener.reportProgress(path, read, total[0]);
			}
		} finally {
			in.close();
		}
		return file;
	}

	/** The path of the downloaded file; null before download. */
	public String getPath() {
		return path;
	}
}
