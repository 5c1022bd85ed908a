/*
 * Extracts a zip archive from a raw resource or a file into a directory on a background AsyncTask,
 * and reports progress, errors and the finished ZipArchive through a Callback. The clone overloads
 * open a stream and hand it to unzip. unzip skips extraction when the destination already has
 * files; otherwise it cancels any extraction in flight, because all callers share one static task
 * slot. A resulting ZipArchive only remembers its output directory and rewrites zip: URLs into
 * file: URLs under it.
 */
package com.talbenia.library;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.RawRes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipArchive {
	/**
	 * This is the single extraction slot shared by all callers; each new extraction cancels the
	 * one held here.
	 */
	private static ExtractTask currentTask = null;

	private File output;

	private ZipArchive(File output) {
		this.output = output;
	}

	private static void unzip(Context context, String id, InputStream stream, File destination, Callback callback) {
		int length = 0;
		try {
			length = stream.available();
		} catch (IOException e) {
			callback.onError(e);
			return;
		}

		// The default directory name joins id with the stream's available() count. Example: entry
		// "site" reporting 5000 bytes gives filesDir/site.5000, so an archive of a different size
		// lands in a new directory.
		File file = new File(context.getFilesDir(), id + "." + length);
		if (destination == null) destination = file;
        String[] list = destination.list();
		// A destination with any contents counts as already extracted. A missing or empty one
		// starts a new extraction.
		if (list == null || list.length <= 0) {
			if (currentTask != null) {
				// Cancelling asks the old task to stop. It deletes its own destination at the next
				// entry boundary.
				currentTask.cancel(true);
				currentTask = null;
			}
			currentTask = new ExtractTask(stream, destination, callback);
			currentTask.execute(new Void[0]);
		} else {
			// Already extracted earlier
			try { stream.close(); } catch (IOException ignored) {}
			// Here the callbacks run synchronously on the caller's thread, unlike the task path,
			// where they arrive through AsyncTask.
			callback.onProgress(100);
			callback.onSuccess(new ZipArchive(destination));
		}
	}

	public static void clone(Context context, @RawRes int resId, Callback callback) {
		clone(context, resId, null, callback);
	}

	public static void clone(Context context, @RawRes int resId, File destination, Callback callback) {
		// The resource entry name becomes the id that keys the default output directory.
		String id = context.getResources().getResourceEntryName(resId);
		InputStream stream = new RawStream(context, resId);
		unzip(context, id, stream, destination, callback);
	}

	public static void clone(Context context, File zipFile, Callback callback) {
		clone(context, zipFile, null, callback);
	}

	public static void clone(Context context, File zipFile, File destination, Callback callback) {
		InputStream stream = null;
		// The file name becomes the id that keys the default output directory.
		String id = zipFile.getName();
		try {
			stream = new FileInputStream(zipFile);
		} catch (FileNotFoundException e) {
			callback.onError(e);
			return;
		}
		unzip(context, id, stream, destination, callback);
	}

	public static boolean isZipUrl(String url) {
		try {
			// The check is case-insensitive. A null url throws inside and yields false.
			return url.toLowerCase().startsWith("zip:");
		} catch (NullPointerException npe) {
			return false;
		}
	}

	public File getOutput() {
		return output;
	}

	public String getOutputPath() {
		return output.getAbsolutePath();
	}

	public String translateZipUrl(String url) {
		try {
			if (url.toLowerCase().startsWith("zip:///")) {
				return "file://" + getOutputPath() + "/" + url.substring(7);
			} else if (url.toLowerCase().startsWith("zip://")) {
				return "file://" + getOutputPath() + "/" + url.substring(6);
			}
		} catch (NullPointerException ignored) {}
		return null;
	}

	public interface Callback {
		void onError(Exception exception);
		void onProgress(int percent);
		void onSuccess(ZipArchive zipArchive);
	}

	/**
	 * This is a raw AsyncTask, so both Integer percents and a thrown Exception travel through
	 * publishProgress, and onProgressUpdate tells them apart by type.
	 */
	private static class ExtractTask extends AsyncTask {
		private final File destination;
		private final InputStream source;
		private final Callback callback;

		private int progress;

		ExtractTask(InputStream source, File destination, Callback callback) {
			this.source = source;
			this.destination = destination;
			this.callback = callback;
		}

		// Progress is derived from how many bytes of the source are left to read
		private void reportProgress(int available, int initialAvailable) {
			// Example: initialAvailable 2000 with 500 bytes left gives (1500*100)/2000 = 75.
			int progress = (initialAvailable - available) * 100 / initialAvailable;
			// Only changes in the whole-number percent are published, which limits callbacks to at
			// most 101.
			if (progress != this.progress) {
				this.progress = progress;
				publishProgress(this.progress);
			}
		}

		protected ZipArchive extractEntries(Void... params) {
			try {
				// The stream is initialised before available() is taken as the total size in
				// count.
				if (source instanceof RawStream) {
					((RawStream) source).initialize();
				}
				int count = source.available();
				ZipInputStream stream = new ZipInputStream(source);
				ZipEntry entry = stream.getNextEntry();
				byte[] buffer = new byte[4096];
				// The trailing separator keeps a sibling such as "out2" from passing the prefix
				// test for "out".
				String destinationPath = destination.getCanonicalPath() + File.separator;
				while (entry != null) {
					File file = new File(destination, entry.getName());
					// Rejects any entry whose canonical path falls outside destination, such as a
					// name "../x". This aborts the whole extraction.
					if (!file.getCanonicalPath().startsWith(destinationPath)) {
						throw new IOException("Zip entry outside of target directory: " + entry.getName());
					}
					if (!entry.isDirectory()) {
						// Parent directories are created because an entry may arrive without a
						// preceding directory entry.
						file.getParentFile().mkdirs();
						FileOutputStream output = new FileOutputStream(file);
						int read;
						while ((read = stream.read(buffer)) > 0) {
							output.write(buffer, 0, read);
						}
						output.close();
					}
					stream.closeEntry();
					reportProgress(source.available(), count);
					// Cancellation is checked between entries, so the entry being written finishes
					// first. AsyncTask then calls onCancelled instead of onPostExecute, so
					// onSuccess is never delivered.
					if (isCancelled()) {
						FileUtils.delete(destination);
						break;
					}
					entry = stream.getNextEntry();
				}
				stream.closeEntry();
				stream.close();
				// No bytes left of the full size reports 100 when the loop finishes.
				reportProgress(0, count);
				return new ZipArchive(destination);
			} catch (Exception exception) {
				// Any failure removes the partial output and reports the exception through the
				// progress channel, so onError comes before onPostExecute receives null.
				FileUtils.delete(destination);
				publishProgress(exception);
				exception.printStackTrace();
				return null;
			}
		}

		protected void deliverResult(ZipArchive result) {
			super.onPostExecute(result);
			// A null result means the failure was already reported, so only a real archive reaches
			// onSuccess.
			if (result != null) callback.onSuccess(result);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return this.extractEntries((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			this.deliverResult((ZipArchive) result);
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			super.onProgressUpdate(values);
			if (values[0] instanceof Exception) {
				callback.onError((Exception) values[0]);
			} else {
				callback.onProgress((Integer) values[0]);
			}
		}
	}
}
