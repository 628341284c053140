/* Stand-in for the platform's FileServiceExtFactory: the attachment file service, whose getRealPath decodes an encrypted path. */
package kd.bos.fileservice.extension;

import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;

public class FileServiceExtFactory {
    public static FileService getAttachFileServiceExt() {
        return FileServiceFactory.getAttachmentFileService();
    }
}
