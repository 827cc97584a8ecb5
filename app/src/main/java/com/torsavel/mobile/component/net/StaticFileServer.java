/*
 * Serves files under a root folder over HTTP with NanoHTTPD on the port
 * UdpService.HTTP_MEDIA_PORT. serve logs the request, strips any query, and resolves the URI
 * against rootDir. It answers 403 when the path leaves the root and 404 when the file is absent,
 * and otherwise picks a MIME type from the extension. serveFile then handles one byte range plus
 * ETag, If-Range and If-None-Match checks. setRootDir may swap the root while the server runs, and
 * serve reads the field once per request.
 */
package com.torsavel.mobile.component.net;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

/**
 * A http server for static files.
 */
public final class StaticFileServer extends NanoHTTPD {

	protected File rootDir;

	static {
		// Load the MIME type table up front
		mimeTypes();
	}

	private static Response serveFile(Map<String, String> header, File file, String mime) {
		Response res;
		try {
			// Calculate etag
			String etag = Integer.toHexString((file.getAbsolutePath() + file.lastModified() + "" + file.length()).hashCode());

			// Support (simple) skipping:
			long startFrom = 0;
			// -1 means "through the end of the file" and is clamped to fileLen - 1 below.
			long endAt = -1;
			String range = header.get("range");
			if (range != null) {
				if (range.startsWith("bytes=")) {
					range = range.substring("bytes=".length());
					int minus = range.indexOf('-');
					try {
						// For "bytes=500-", startFrom becomes 500, then parsing "" throws, so
						// endAt stays -1. For "bytes=-500", minus is 0, so both keep their
						// defaults and bytes 0 to the end are sent as a partial response.
						if (minus > 0) {
							startFrom = Long.parseLong(range.substring(0, minus));
							endAt = Long.parseLong(range.substring(minus + 1));
						}
					} catch (NumberFormatException ignored) {
					}
				}
			}

			// 判断文件是否被篡改
			String IF_RANGE = header.get("if-range");
			// This is false only when If-Range is sent and differs from the current ETag. In that
			// case the range is ignored and the whole file is sent.
			boolean isSameFile = !(IF_RANGE != null && !etag.equals(IF_RANGE));

			// 判断文件是否被修改
			String IF_NONE_MATCH = header.get("if-none-match");
			// This is false when If-None-Match is "*" or equals the ETag.
			boolean modified = !(IF_NONE_MATCH != null && ("*".equals(IF_NONE_MATCH) ||
					 IF_NONE_MATCH.equals(etag)));

			long fileLen = file.length();
			if (isSameFile && range != null && startFrom >= 0 && startFrom < fileLen) {
				// 请求片段数据
				if (!modified) {
					res = newFixedLengthResponse(Response.Status.NOT_MODIFIED, mime, "");
					res.addHeader("ETag", etag);
				} else {
					if (endAt < 0 || endAt >= fileLen) {
						// With fileLen 1000 and "bytes=500-", endAt becomes 999, newLen is 500,
						// and Content-Range is "bytes 500-999/1000".
						endAt = fileLen - 1;
					}
					long newLen = endAt - startFrom + 1;
					if (newLen < 0) {
						newLen = 0;
					}
					FileInputStream fis = new FileInputStream(file);
					// The stream is moved to startFrom so that the response's newLen bytes start
					// at the requested offset.
					fis.skip(startFrom);

					res = newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, mime, fis, newLen);
					res.addHeader("Accept-Ranges", "bytes");
					res.addHeader("Content-Length", String.valueOf(newLen));
					res.addHeader("Content-Range", "bytes " + startFrom + "-" + endAt + "/" + fileLen);
					res.addHeader("ETag", etag);
				}
			} else {
				// A start at or past the end, such as "bytes=1000-" on a 1000-byte file, gives 416
				// with the real size.
				if (isSameFile && range != null && startFrom >= fileLen) {
					// return the size of the file
					res = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, "text/plain", "");
					res.addHeader("Content-Range", "bytes */" + fileLen);
					res.addHeader("ETag", etag);
				} else if (range == null && !modified) {
					// 请求全文,但未修改
					res = newFixedLengthResponse(Response.Status.NOT_MODIFIED, mime, "");
					res.addHeader("ETag", etag);
				} else if (!isSameFile && !modified) {
					// 请求全文,篡改
					res = newFixedLengthResponse(Response.Status.NOT_MODIFIED, mime, "");
					res.addHeader("ETag", etag);
				} else {
					// 2xx请求全文返回
					res = newFixedLengthResponse(Response.Status.OK, mime, new FileInputStream(file), fileLen);
					res.addHeader("Accept-Ranges", "bytes");
					res.addHeader("Content-Length", String.valueOf(fileLen));
					res.addHeader("ETag", etag);
				}
			}
		} catch (IOException ioe) {
			// Any IOException while opening the file becomes a 403 with a text body.
			res = newFixedLengthResponse(Response.Status.FORBIDDEN, "text/plain", "Reading file failed. ");
		}

		return res;
	}

	public final void setRootDir(File rootDir) {
		this.rootDir = rootDir;
	}

	private static boolean isInsideDir(File dir, File file) {
		if (dir == null) {
			return false;
		}
		try {
			String base = dir.getCanonicalPath();
			String path = file.getCanonicalPath();
			// Canonical paths resolve ".." and links. The trailing separator stops "/data/v" from
			// matching "/data/video". A null root always fails, which leads to a 403.
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return path.equals(base) || path.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	public StaticFileServer(File rootDir) {
		super(UdpService.HTTP_MEDIA_PORT);
		this.rootDir = rootDir;
	}

	@Override
	public final Response serve(IHTTPSession session) {
		Map<String,String> header = session.getHeaders();
		Map<String, String> parms = session.getParms();
		String uri = session.getUri();

		System.out.println(session.getMethod() + " '" + uri + "' ");

		Iterator<String> e = header.keySet().iterator();
		while (e.hasNext()) {
			String value = e.next();
			System.out.println("  header: '" + value + "' = '" + header.get(value) + "'");
		}
		e = parms.keySet().iterator();
		while (e.hasNext()) {
			String value = e.next();
			System.out.println("  parms: '" + value + "' = '" + parms.get(value) + "'");
		}

		// serveFile gets a read-only view and looks up lowercase names, which matches how
		// NanoHTTPD stores header keys.
		header = Collections.unmodifiableMap(header);

		Response res;
		// Remove URL arguments
		uri = uri.trim().replace(File.separatorChar, '/');
		if (uri.indexOf('?') >= 0) {
			uri = uri.substring(0, uri.indexOf('?'));
		}

		// Prohibit getting out of current directory
		File root = rootDir;
		File f = new File(root, uri);
		if (uri.contains("../") || !isInsideDir(root, f)) {
			res = newFixedLengthResponse(Response.Status.FORBIDDEN, "text/plain", "FORBIDDEN: ");
		} else {
			if (f.exists()) {
				String mimeTypeForFile;
				int dot = uri.lastIndexOf('.');
				// "/clip.MP4" looks up "mp4". "/v.1/file" looks up "1/file", finds nothing, and
				// falls back to application/octet-stream.
				mimeTypeForFile = dot >= 0 ? mimeTypes().get(uri.substring(dot + 1).toLowerCase()) : null;
				if (mimeTypeForFile == null) {
					mimeTypeForFile = "application/octet-stream";
				}
				res = serveFile(header, f, mimeTypeForFile);
				if (res == null) {
					res = newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Error 404, file not found.");
				}
			} else {
				res = newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Error 404, file not found.");
			}
		}
		return res;
	}
}
