/*
 * Stand-in for the game's payment service, a billing service outside this library. It reads each
 * "ts|userId|roomId" request on the request topic (UPDATEVERSION records are skipped) and answers
 * unpaid, "ts|userId|false|<version>", on "<gameId>Response", on the request's partition, keyed by
 * the game id that keys the request. Settings: -Dbrokers (127.0.0.1:9092), -DrequestTopic
 * (request), -Dpayment.version (1). It prints "ready" once it reads, and runs until stopped.
 */

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;

public class PaymentService {
    public static void main(String[] args) {
        Map<String, Object> kafka = Map.of("bootstrap.servers", System.getProperty("brokers", "127.0.0.1:9092"));
        String topic = System.getProperty("requestTopic", "request");
        String version = System.getProperty("payment.version", "1");
        try (KafkaConsumer<String, String> requests = new KafkaConsumer<>(kafka, new StringDeserializer(),
                new StringDeserializer());
                KafkaProducer<String, String> answers = new KafkaProducer<>(kafka, new StringSerializer(),
                        new StringSerializer())) {
            List<TopicPartition> partitions = List.of();
            while (partitions.isEmpty())
                partitions = requests.partitionsFor(topic).stream()
                        .map(p -> new TopicPartition(topic, p.partition())).collect(Collectors.toList());
            requests.assign(partitions);
            requests.seekToEnd(partitions);
            partitions.forEach(requests::position);
            System.out.println("ready");
            while (true) {
                for (ConsumerRecord<String, String> request : requests.poll(Duration.ofMillis(500))) {
                    String[] fields = request.value().split("\\|");
                    if (request.key() == null || fields.length != 3 || fields[1].equals("UPDATEVERSION"))
                        continue;
                    String answer = System.currentTimeMillis() + "|" + fields[1] + "|false|" + version;
                    answers.send(new ProducerRecord<>(request.key() + "Response", request.partition(), request.key(),
                            answer));
                    System.out.println("answered " + request.key() + ": " + answer);
                }
                answers.flush();
            }
        }
    }
}
