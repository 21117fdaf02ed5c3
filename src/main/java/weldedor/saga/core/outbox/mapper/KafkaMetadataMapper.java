/*
 * Converts between messages and Kafka record headers. The message id, and the saga id when
 * present, are written as UTF-8 bytes, and any headers read back become a map of strings.
 */
package weldedor.saga.core.outbox.mapper;

import weldedor.saga.core.message.Message;

import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.header.Headers;
import org.apache.kafka.common.header.internals.RecordHeaders;

import static java.nio.charset.StandardCharsets.UTF_8;

public class KafkaMetadataMapper implements MessageBrokerMetadataMapper<Headers> {

    @Override
    public Headers toMetadata(Message message) {
        Headers headers = new RecordHeaders();
        headers.add(MESSAGE_ID, message.id().getBytes(UTF_8));
        // A message without a saga id gets no saga_id header, which is how the reply template can
        // tell the two kinds apart.
        if (message.sagaId() != null) {
            headers.add(SAGA_ID, message.sagaId().getBytes(UTF_8));
        }
        return headers;
    }

    @Override
    public Map<String, String> fromMetadata(Headers headers) {
        Map<String, String> metadata = new HashMap<>();
        for (Header header : headers) {
            // Every header is decoded as UTF-8 text; when a key repeats, the later value replaces
            // the earlier one in the map.
            metadata.put(header.key(), new String(header.value(), UTF_8));
        }
        return metadata;
    }
}
