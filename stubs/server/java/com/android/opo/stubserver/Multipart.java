// Stand-in for the Qiniu upload host: reads its multipart/form-data bodies (part of the test-only stand-in server).
package com.android.opo.stubserver;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A small multipart/form-data reader: field name -> content bytes. */
final class Multipart {
	private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
	private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");

	private Multipart() {
	}

	/** The parts of the request body, or null when it is not multipart. */
	static Map<String, byte[]> parse(Req req) {
		Matcher bm = BOUNDARY.matcher(req.contentType());
		if (!req.contentType().startsWith("multipart/") || !bm.find()) {
			return null;
		}
		byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		byte[] body = req.body;
		Map<String, byte[]> parts = new HashMap<String, byte[]>();
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			start += 2; // CRLF after the delimiter
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int next = indexOf(body, delim, start);
			if (headerEnd < 0 || next < 0) {
				break;
			}
			String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
			Matcher nm = NAME.matcher(headers);
			int contentEnd = next - 2; // CRLF before the next delimiter
			if (nm.find() && contentEnd >= headerEnd + 4) {
				parts.put(nm.group(1), Arrays.copyOfRange(body, headerEnd + 4, contentEnd));
			}
			pos = next;
		}
		return parts;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
