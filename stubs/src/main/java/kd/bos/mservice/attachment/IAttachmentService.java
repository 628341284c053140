/* Stand-in for the platform's attachment service interface: whether attachment paths are handed out encrypted. */
package kd.bos.mservice.attachment;

public interface IAttachmentService {
    boolean isEncrptyPath();
}
