/* Stand-in for the platform's FileItemExt: a FileItem that also carries its source, app and digest flag. */
package kd.bos.service.attachment;

import java.io.InputStream;

import kd.bos.fileservice.FileItem;

public class FileItemExt extends FileItem {
    private FileSource source;
    private boolean computeDigest;
    private String appId;

    public FileItemExt(String fileName, String path, InputStream inputStream) {
        super(fileName, path, inputStream);
    }

    public void setSource(FileSource source) {
        this.source = source;
    }

    public void setComputeDigest(boolean computeDigest) {
        this.computeDigest = computeDigest;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
