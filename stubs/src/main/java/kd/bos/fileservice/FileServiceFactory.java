/* Stand-in for the platform's FileServiceFactory: hands out the attachment file service (files under the system temp directory). */
package kd.bos.fileservice;

public class FileServiceFactory {
    private static final FileService ATTACHMENT = new FileService("attach");

    public static FileService getAttachmentFileService() {
        return ATTACHMENT;
    }
}
