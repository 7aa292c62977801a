/*
 * Base for client wrappers that run asynchronous AWS SDK calls through invokeFuture. If a call
 * fails with an expired-token message while role credentials are in use, the wrapper refreshes
 * those credentials and runs the same call again with the same arguments, blocking on its result
 * inside the failure handler. Any other failure propagates.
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
   * Matched as a substring of the exception message, not by an error code.
   */
  private static final String SECURITY_TOKEN_EXPIRED = "The provided token has expired.";
  private final AwsCredentialsProvider credentialsProvider;

  public AbstractDelegate(AwsCredentialsProvider awsCredentialsProvider) {
    this.credentialsProvider = awsCredentialsProvider;
  }

  /**
   * On retry the function is applied again to the same param, so it must be safe to call more than
   * once. join waits for the new future, and its value replaces the failed result.
   */
  protected <T, R> CompletableFuture<R> invokeFuture(Function<T, CompletableFuture<R>> function, T param) {
    return function.apply(param).exceptionally((t) -> {
      if (refreshRoleCredentials(t)) {
        return invokeFuture(function, param).join();
      } else {
        // Wrapping keeps the original failure as the cause, so the returned future still completes
        // exceptionally.
        throw new CompletionException(t);
      }
    });
  }

  protected <T, U, R> CompletableFuture<R> invokeFuture(BiFunction<T, U, CompletableFuture<R>> function, T param, U param2) {
    return function.apply(param, param2).exceptionally((t) -> {
      if (refreshRoleCredentials(t)) {
        return invokeFuture(function, param, param2).join();
      } else {
        throw new CompletionException(t);
      }
    });
  }

  protected <T> CompletableFuture<T> invokeFuture(Supplier<CompletableFuture<T>> function) {
    return function.get().exceptionally(t -> {
      if (refreshRoleCredentials(t)) {
        return invokeFuture(function).join();
      } else {
        throw new CompletionException(t);
      }
    });
  }

  // Refreshes assumed-role credentials when the failure was caused by an expired token; returns whether a retry is due
  private boolean refreshRoleCredentials(Throwable t) {
    // A null throwable or message yields false. The refresh is done only for a
    // RoleCredentialsProvider, so other providers never trigger a retry.
    return Optional.ofNullable(t)
        .filter(ex -> ex.getMessage() != null && ex.getMessage().contains(SECURITY_TOKEN_EXPIRED)
            && credentialsProvider instanceof RoleCredentialsProvider)
        .map(ex -> {
          ((RoleCredentialsProvider) credentialsProvider).refreshCredentials();
          return true;
        }).orElse(false);
  }
}
