/*
 * Holds content either in memory as a byte array or as a reference to a file, which also serves as
 * the destination when one is set. Content arrives by copying from a file, an HTTP connection or a
 * stream, or by handing over a finished temporary file. copyContent writes into the file when one
 * is set and otherwise keeps the bytes in memory. The readers turn whatever is present into bytes,
 * a string, a JSON map or a Bitmap, checking memory before disk. setBytes and setFile each clear
 * the other field, so only one source is active after either call.
 */
package com.ixbevo.util;

import android.graphics.Bitmap;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Map;

public class Data {

	File file;
	byte[] bytes;

	public Data() {
	}

	public Data(byte[] bytes) {
		this.bytes = bytes;
	}

	public Data(File file) {
		this.file = file;
	}

	/**
	 * A null file is ignored. The stream is closed in every case, and close errors are swallowed
	 * so they cannot replace the copy's own exception.
	 */
	public void copyContent(File file, IoUtil.ProgressCallback callback) throws IOException {
		if (file == null)
			return;

		FileInputStream stream = null;
		try {
			stream = new FileInputStream(file);
			this.copyContent(stream, callback);
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (Exception e) {
				}
			}
		}
	}

	public void copyContent(HttpURLConnection conn, IoUtil.ProgressCallback callback) throws IOException {
		InputStream inputStream = null;
		try {
			inputStream = conn.getInputStream();
			// HttpURLConnection reports -1 when the server sends no length, and the callback
			// receives that value unchanged.
			long length = conn.getContentLength();
			if (callback != null)
				callback.onStart(length);

			this.copyContent(inputStream, callback);

		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * With a file set, the stream is written to that file and the bytes field is left as it is;
	 * otherwise the bytes are read into memory through setBytes.
	 */
	public void copyContent(InputStream stream, IoUtil.ProgressCallback callback) throws IOException {
		if (stream == null)
			return;

		if (this.file != null)
			IoUtil.write(this.file, stream, callback);
		else
			this.setBytes(IoUtil.toBytes(stream, callback));
	}

	public byte[] getBytes() {
		return this.bytes;
	}

	/**
	 * Returns 0 when there is no content, which cannot be told apart from an empty array.
	 */
	public long getContentLength() {
		if (this.inMemory())
			return this.bytes.length;
		if (this.onDisk())
			return this.file.length();
		return 0;
	}

	public InputStream getInputStream() {
		// Bytes take precedence over the file; a path that is not an existing regular file yields
		// null.
		if (this.bytes != null) {
			return new ByteArrayInputStream(this.bytes);
		} else if (this.file == null || !this.file.isFile())
			return null;
		try {
			return new FileInputStream(this.file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Moves a finished temporary file into place: an existing destination is deleted, the parent
	 * folders are created, and a rename is tried. If the rename fails (for example across file
	 * systems), the content is copied and the temporary file deleted. With no destination file,
	 * the temporary file's bytes are loaded into memory instead.
	 */
	public void handOverFrom(File tmpFile) throws IOException {
		if (tmpFile == null)
			return;
		if (this.file != null) {
			if (this.file.isFile()) {
				if (!this.file.delete())
					throw new IOException("Destination file cannot be overwritten");
			}

			File dir = this.file.getParentFile();
			// mkdirs returns false when the folder already exists, so isDirectory is checked
			// before giving up.
			if (!dir.mkdirs() && !dir.isDirectory())
				throw new IOException("Destination folder cannot be created");

			if (!tmpFile.renameTo(this.file)) {
				IoUtil.copyFileOrDir(tmpFile, this.file);
				tmpFile.delete();
			}
		} else {
			this.bytes = IoUtil.read(tmpFile);
			tmpFile.delete();
		}
	}

	public boolean hasContent() {
		return this.inMemory() || this.onDisk();
	}

	public boolean inMemory() {
		return this.bytes != null;
	}

	public boolean isImage() {
		if (this.inMemory())
			return ImageUtil.isImage(this.bytes);
		else if (this.onDisk())
			return ImageUtil.isImage(this.file);
		return false;
	}

	public boolean onDisk() {
		return this.file != null && this.file.isFile();
	}

	/**
	 * A read error is printed and yields null, as does having no content at all.
	 */
	public byte[] readBytes() {
		InputStream inputStream = null;
		byte[] data = null;
		try {
			inputStream = this.getInputStream();
			if (inputStream != null) {
				data = IoUtil.toBytes(inputStream);
			}

		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return data;
	}

	public Bitmap readImage() {
		if (this.inMemory()) {
			return ImageUtil.decodeData(this.bytes, true);
		} else if (this.onDisk()) {
			return ImageUtil.decodeImage(this.file, true);
		} else
			return null;
	}

	/**
	 * Parse and read errors are printed and yield null.
	 */
	public Map<String, Object> readJson() {
		InputStream inputStream = null;
		Map<String, Object> data = null;
		try {
			inputStream = this.getInputStream();
			if (inputStream != null) {
				data = GsonUtil.toMap(inputStream);
			}

		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return data;
	}

	public String readString() {
		InputStream inputStream = null;
		String data = null;
		try {
			inputStream = this.getInputStream();
			if (inputStream != null) {
				data = IoUtil.read(inputStream);
			}

		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return data;
	}

	/**
	 * Switching to memory drops the file reference, so later copies go to memory and the readers
	 * ignore the file.
	 */
	public void setBytes(byte[] bytes) {
		this.bytes = bytes;
		this.file = null;
	}

	public void setFile(File file) {
		this.file = file;
		this.bytes = null;
	}

}
