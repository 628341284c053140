/*
 * Stand-in for the platform's attachment service: attachment paths are encrypted when the system
 * property attachment.encryptpath is "true" (a run sets it to try that mode).
 */
package kd.bos.service.attachment;

import kd.bos.mservice.attachment.IAttachmentService;

public class AttachmentServiceImpl implements IAttachmentService {
    @Override
    public boolean isEncrptyPath() {
        return Boolean.getBoolean("attachment.encryptpath");
    }
}
