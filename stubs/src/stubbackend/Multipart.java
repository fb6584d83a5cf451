/*
 * Splits a multipart/form-data body into parts. boundary reads the boundary parameter from
 * Content-Type. parse walks the body from delimiter to delimiter, reads each part's header block
 * and takes its bytes up to the next CRLF-prefixed delimiter. params supplies both the boundary
 * and the Content-Disposition name and filename.
 */
package stubbackend;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A small multipart/form-data parser for the stub backend: splits a request body on its boundary
 * and gives each part's name, file name, content type and bytes.
 */
final class Multipart {

    /** One part of a multipart body. fileName is null for a plain field. */
    static final class Part {
        final String name;
        final String fileName;
        final String contentType;
        final byte[] data;

        Part(String name, String fileName, String contentType, byte[] data) {
            this.name = name;
            this.fileName = fileName;
            this.contentType = contentType;
            this.data = data;
        }

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }

        boolean isFile() {
            return fileName != null;
        }
    }

    private static final Pattern PARAM =
            Pattern.compile(";\\s*([A-Za-z0-9_*-]+)\\s*=\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[^;]*)");

    private Multipart() {
    }

    /** The boundary parameter of a multipart Content-Type header, or null. */
    static String boundary(String contentType) {
        if (contentType == null) {
            return null;
        }
        String b = params(contentType).get("boundary");
        return b == null || b.isEmpty() ? null : b;
    }

    /** Parses the body; a body without the boundary gives no parts. */
    static List<Part> parse(byte[] body, String boundary) {
        List<Part> parts = new ArrayList<Part>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] nextDelimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);

        int pos = indexOf(body, delimiter, 0);
        if (pos < 0) {
            return parts;
        }
        pos += delimiter.length;
        while (pos + 1 < body.length) {
            // "--" right after a delimiter closes the body
            if (body[pos] == '-' && body[pos + 1] == '-') {
                break;
            }
            // skip the line end (and any transport padding) after the delimiter
            int lineEnd = indexOf(body, new byte[] {'\r', '\n'}, pos);
            if (lineEnd < 0) {
                break;
            }
            int headersStart = lineEnd + 2;
            int headersEnd;
            if (body.length >= headersStart + 2 && body[headersStart] == '\r' && body[headersStart + 1] == '\n') {
                headersEnd = headersStart; // a part with no headers
            } else {
                headersEnd = indexOf(body, headerEnd, headersStart);
                if (headersEnd < 0) {
                    break;
                }
            }
            String headerText = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            int contentStart = headersEnd + (headersEnd == headersStart ? 2 : 4);
            int contentEnd = indexOf(body, nextDelimiter, contentStart);
            if (contentEnd < 0) {
                break;
            }
            byte[] data = new byte[contentEnd - contentStart];
            System.arraycopy(body, contentStart, data, 0, data.length);

            String name = null;
            String fileName = null;
            String contentType = null;
            for (String line : headerText.split("\r\n")) {
                int colon = line.indexOf(':');
                if (colon < 0) {
                    continue;
                }
                String key = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
                String value = line.substring(colon + 1).trim();
                if (key.equals("content-disposition")) {
                    Map<String, String> p = params(value);
                    name = p.get("name");
                    fileName = p.get("filename");
                } else if (key.equals("content-type")) {
                    contentType = value;
                }
            }
            // A part whose Content-Disposition has no name parameter is kept under the empty name
            // instead of being rejected, although RFC 7578 requires every part to have one.
            parts.add(new Part(name == null ? "" : name, fileName, contentType, data));
            pos = contentEnd + nextDelimiter.length;
        }
        return parts;
    }

    /** The ";key=value" parameters of a header value, keys lower-cased, quotes removed. */
    static Map<String, String> params(String headerValue) {
        Map<String, String> out = new LinkedHashMap<String, String>();
        Matcher m = PARAM.matcher(headerValue);
        while (m.find()) {
            String value = m.group(3) != null ? m.group(3).replaceAll("\\\\(.)", "$1") : m.group(2).trim();
            out.put(m.group(1).toLowerCase(Locale.ROOT), value);
        }
        return out;
    }

    private static int indexOf(byte[] haystack, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= haystack.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (haystack[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
