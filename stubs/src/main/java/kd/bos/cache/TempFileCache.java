/*
 * Stand-in for the platform's temp-file cache: saveAsUrl keeps the bytes in a folder under the
 * system temp directory (standin-files/tempfile/<id>/<name>) until the timeout passes and returns a
 * download url whose query carries configKey and id; get reads the file back by those two.
 */
package kd.bos.cache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.url.UrlService;

public class TempFileCache implements TempFileCacheDownloadable {
    private static final String CONFIG_KEY = "tempfile";
    private static final File ROOT = new File(System.getProperty("java.io.tmpdir"), "standin-files" + File.separator + CONFIG_KEY);
    private static final Map<String, Long> EXPIRES = new ConcurrentHashMap<>();

    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        String id = UUID.randomUUID().toString().replace("-", "");
        File file = new File(new File(ROOT, id), name);
        file.getParentFile().mkdirs();
        try {
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        EXPIRES.put(id, System.currentTimeMillis() + timeoutSeconds * 1000L);
        return UrlService.getDomainContextUrl() + "/tempfile/download.do?configKey=" + CONFIG_KEY + "&id=" + id;
    }

    @Override
    public Content get(String configKey, String id) {
        Long expires = EXPIRES.get(id);
        File[] files = new File(new File(ROOT.getParentFile(), configKey), id).listFiles();
        if (expires == null || expires < System.currentTimeMillis() || files == null || files.length == 0) {
            throw new IllegalStateException("temp file " + id + " is not in the cache (never saved or expired)");
        }
        return new Content(files[0]);
    }
}
