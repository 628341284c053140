/*
 * Stand-in for the platform's UrlService: the site's base url (system property domain.contextUrl,
 * default http://127.0.0.1:8080/ierp) and the download url of a stored attachment, whose path
 * parameter is encoded twice as the platform's is.
 */
package kd.bos.url;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UrlService {
    public static String getDomainContextUrl() {
        return System.getProperty("domain.contextUrl", "http://127.0.0.1:8080/ierp");
    }

    public static String getAttachmentFullUrl(String path) {
        try {
            String once = URLEncoder.encode(path, "UTF-8");
            return getDomainContextUrl() + "/attachment/download.do?path=" + URLEncoder.encode(once, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
