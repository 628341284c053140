/*
 * Stand-in for the platform's FilePathUtil: brings a file path to the form the file service stores
 * it under: forward slashes, one leading slash, no empty, "." or ".." segments. The type names the
 * file service (here only "attach"); every type is normalized the same way.
 */
package kd.bos.web.actions.utils;

public class FilePathUtil {
    public static String dealPath(String path, String type) {
        StringBuilder result = new StringBuilder();
        for (String segment : path.replace('\\', '/').split("/")) {
            if (segment.isEmpty() || ".".equals(segment) || "..".equals(segment)) {
                continue;
            }
            result.append('/').append(segment);
        }
        return result.length() == 0 ? "/" : result.toString();
    }
}
