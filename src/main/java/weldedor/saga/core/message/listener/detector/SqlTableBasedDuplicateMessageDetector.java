/*
 * Detects repeat deliveries by trying to insert the message id and treating a duplicate-key
 * rejection as a repeat.
 */
package weldedor.saga.core.message.listener.detector;

import weldedor.saga.core.message.listener.repository.MessageRepository;

import org.springframework.dao.DuplicateKeyException;

public class SqlTableBasedDuplicateMessageDetector implements DuplicateMessageDetector {

    private final MessageRepository messageRepository;

    public SqlTableBasedDuplicateMessageDetector(MessageRepository messageRepository) {
        this.messageRepository = messageRepository;
    }

    @Override
    public boolean isDuplicate(String messageId) {
        try {
            // The insert records the id and checks it in one step; the first call for an id
            // returns false, and any later call for the same id returns true.
            messageRepository.save(messageId);
            return false;
        } catch (DuplicateKeyException e) {
            return true;
        }
    }
}
