/*
 * Stand-in for the sibling module's reminder sender: sending records each message (its channel
 * type and number, receivers and text are on the MessageContentDO) in a static list, in the order
 * sent, where a run reads them with getSentMessages and empties the list with clearSentMessages.
 */
package kd.sihc.soebs.business.domain.message;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sihc.soebs.common.constants.dto.message.MessageContentDO;

public class ReminderMessageService {
    private static final Log LOG = LogFactory.getLog(ReminderMessageService.class);
    private static final List<MessageContentDO> SENT = new ArrayList<>();

    public static void batchSendMessage(List<MessageContentDO> messages) {
        synchronized (SENT) {
            for (MessageContentDO message : messages) {
                LOG.info("send {} message \"{}\" to email={} phone={} user={}", message.getChannelType(),
                        message.getMessageTitle(), message.getReceiverEmail(), message.getReceiverPhone(), message.getSystemId());
                SENT.add(message);
            }
        }
    }

    public static List<MessageContentDO> getSentMessages() {
        synchronized (SENT) {
            return new ArrayList<>(SENT);
        }
    }

    public static void clearSentMessages() {
        synchronized (SENT) {
            SENT.clear();
        }
    }
}
