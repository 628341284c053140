/* Stand-in for the platform's downloadable temp-file cache: reads back a file saved in the temp-file cache by the configKey and id of its url. */
package kd.bos.cache.tempfile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

public interface TempFileCacheDownloadable {
    Content get(String configKey, String id);

    /** One cached file; getInputStream opens its bytes. */
    class Content {
        private final File file;

        public Content(File file) {
            this.file = file;
        }

        public InputStream getInputStream() {
            try {
                return new FileInputStream(file);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
