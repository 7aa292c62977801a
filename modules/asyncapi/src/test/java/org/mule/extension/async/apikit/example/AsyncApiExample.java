package org.mule.extension.async.apikit.example;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import host.Runner;
import org.mule.extension.async.apikit.api.PublishResponse;
import org.mule.extension.async.apikit.api.attributes.AsyncMessageAttributes;
import org.mule.extension.async.apikit.internal.AsyncKitExtension;
import org.mule.runtime.extension.api.runtime.operation.Result;

/**
 * Plays an app with one flow behind the router's message listener: starts the listener on a channel of a server,
 * publishes each given payload through the router to a runtime channel of that server, and prints what reaches the
 * flow (messages that break the channel's schema are dropped by the listener).
 *
 * <pre>AsyncApiExample CONFIG.properties LISTENED-CHANNEL SERVER PUBLISHED-CHANNEL PAYLOAD...</pre>
 */
public final class AsyncApiExample {

  public static void main(String[] args) throws Exception {
    BlockingQueue<Result<?, ?>> received = new LinkedBlockingQueue<>();
    try (Runner runner = new Runner(AsyncKitExtension.class, Runner.load(Path.of(args[0])))) {
      runner.startFlow("MessageListener", Map.of("channelName", args[1], "servers", Set.of(args[2])), message -> {
        received.add(message);
        return null;
      });
      for (int i = 4; i < args.length; i++) {
        // validation is left to the listener, so that an invalid payload reaches the broker
        Object sent = runner.call("publish", Map.of("channelName", args[3], "serverName", args[2], "content", args[i],
                                                    "disableContentValidation", true));
        System.out.println("published " + args[i] + ": " + ((PublishResponse) ((Result<?, ?>) sent).getOutput())
            .getMetadata());
      }
      for (Result<?, ?> message = received.poll(2, TimeUnit.SECONDS); message != null;
           message = received.poll(1, TimeUnit.SECONDS)) {
        System.out.println("flow received " + new String(((InputStream) message.getOutput()).readAllBytes(),
                                                          StandardCharsets.UTF_8)
            + " " + describe((AsyncMessageAttributes) message.getAttributes().get()));
      }
    }
  }

  private static String describe(AsyncMessageAttributes attributes) {
    return "(" + attributes.getClass().getSimpleName() + ": channel " + attributes.getChannelName() + ", server "
        + attributes.getServerName() + ", protocol " + attributes.getProtocol() + ")";
  }
}
