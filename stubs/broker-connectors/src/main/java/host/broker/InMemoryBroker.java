package host.broker;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Stand-in for the brokers behind the connectors (a Kafka cluster, Anypoint MQ, a Solace broker, Salesforce's event
 * bus): one broker per connector, with named destinations; each record published to a destination gets the next
 * offset there and goes, in order and on the subscriber's own thread, to every subscriber of that destination.
 */
public final class InMemoryBroker {

  /** One published record. */
  public record Record(String destination, long offset, String id, long timestamp, byte[] body, Object value,
                       String mediaType, byte[] key, Map<String, Object> properties) {
  }

  /** A subscriber's hold on a broker; closing it stops the deliveries. */
  public final class Subscription implements AutoCloseable {

    private final Predicate<String> destinations;
    private final Consumer<Record> consumer;
    private final ExecutorService delivery = Executors.newSingleThreadExecutor(runnable -> {
      Thread thread = new Thread(runnable, name + "-delivery");
      thread.setDaemon(true);
      return thread;
    });

    private Subscription(Predicate<String> destinations, Consumer<Record> consumer) {
      this.destinations = destinations;
      this.consumer = consumer;
    }

    private void offer(Record record) {
      if (destinations.test(record.destination())) {
        delivery.execute(() -> consumer.accept(record));
      }
    }

    @Override
    public void close() {
      subscriptions.remove(this);
      delivery.shutdown();
    }
  }

  private static final Map<String, InMemoryBroker> BROKERS = new ConcurrentHashMap<>();

  private final String name;
  private final Map<String, AtomicLong> offsets = new ConcurrentHashMap<>();
  private final List<Subscription> subscriptions = new CopyOnWriteArrayList<>();

  private InMemoryBroker(String name) {
    this.name = name;
  }

  /** The broker of the named connector. */
  public static InMemoryBroker of(String name) {
    return BROKERS.computeIfAbsent(name, InMemoryBroker::new);
  }

  public Record publish(String destination, byte[] body, Object value, String mediaType, byte[] key,
                        Map<String, Object> properties) {
    long offset = offsets.computeIfAbsent(destination, d -> new AtomicLong()).getAndIncrement();
    Record record = new Record(destination, offset, UUID.randomUUID().toString(), System.currentTimeMillis(), body, value,
                               mediaType, key, properties);
    subscriptions.forEach(subscription -> subscription.offer(record));
    return record;
  }

  /** Receives from now on every record of the destinations that the predicate accepts. */
  public Subscription subscribe(Predicate<String> destinations, Consumer<Record> consumer) {
    Subscription subscription = new Subscription(destinations, consumer);
    subscriptions.add(subscription);
    return subscription;
  }
}
