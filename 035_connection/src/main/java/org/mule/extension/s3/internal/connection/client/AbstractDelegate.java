/*
 * Retries asynchronous SDK calls once role credentials are refreshed after an expired-token
 * failure. Each invokeFuture overload, for zero, one or two arguments, starts the call and, on
 * failure, either refreshes and re-invokes itself, waiting for the retry, or rethrows the failure
 * wrapped in CompletionException. A refresh happens only when the configured provider is a
 * RoleCredentialsProvider.
 */
package org.mule.extension.s3.internal.connection.client;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

import org.mule.extension.s3.internal.connection.provider.sts.RoleCredentialsProvider;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;

public class AbstractDelegate {

  /**
   * Matched as a substring of the failure's message, not by exception type.
   */
  private static final String SECURITY_TOKEN_EXPIRED = "The provided token has expired.";

  private final AwsCredentialsProvider credentialsProvider;

  public AbstractDelegate(AwsCredentialsProvider awsCredentialsProvider) {
    this.credentialsProvider = awsCredentialsProvider;
  }

  protected <T, R> CompletableFuture<R> invokeFuture(Function<T, CompletableFuture<R>> function,
                                                     T param) {
    return function.apply(param)
        .exceptionally(t -> {
          if (refreshRoleCredentials(t)) {
            // join blocks the thread running this handler until the retry finishes; another
            // expired-token failure triggers a further refresh and retry.
            return invokeFuture(function, param).join();
          }
          throw new CompletionException(t);
        });
  }

  protected <T, U, R> CompletableFuture<R> invokeFuture(BiFunction<T, U, CompletableFuture<R>> function,
                                                        T param, U param2) {
    return function.apply(param, param2)
        .exceptionally(t -> {
          if (refreshRoleCredentials(t)) {
            return invokeFuture(function, param, param2).join();
          }
          throw new CompletionException(t);
        });
  }

  protected <T> CompletableFuture<T> invokeFuture(Supplier<CompletableFuture<T>> function) {
    return function.get()
        .exceptionally(t -> {
          if (refreshRoleCredentials(t)) {
            return invokeFuture(function).join();
          }
          throw new CompletionException(t);
        });
  }

  /**
   * Returns true only for a non-null failure whose message contains the marker while a role
   * provider is in use, refreshing credentials as a side effect; otherwise false with no refresh.
   */
  private boolean refreshRoleCredentials(Throwable t) {
    return Optional.ofNullable(t)
        .filter(ex -> ex.getMessage() != null && ex.getMessage().contains(SECURITY_TOKEN_EXPIRED)
            && credentialsProvider instanceof RoleCredentialsProvider)
        .map(ex -> {
          ((RoleCredentialsProvider) credentialsProvider).refreshCredentials();
          return true;
        }).orElse(false);
  }

}
