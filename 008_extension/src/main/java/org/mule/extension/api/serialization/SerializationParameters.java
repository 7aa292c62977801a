/*
 * Carries the total count and the pagination choice for a serialized collection. pageSize turns on
 * page-based paging, and token is used to build the next link. None of the argument constructors
 * sets both pageSize and token, which keeps them mutually exclusive when built in code. The
 * no-argument constructor leaves all three null for the runtime to fill.
 */
package org.mule.extension.api.serialization;

import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

public class SerializationParameters {

  /**
   * Null unless $count was requested.
   */
  @Parameter
  @Optional
  @Summary("Total count of elements of the collection set when $count is requested")
  private Integer count;

  /**
   * Expressions are not supported, so this must be a fixed value rather than one computed per
   * request.
   */
  @Parameter
  @Optional
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @Summary("Page size. Mutual exclusive with token. If provided, page-based pagination will be enabled.")
  private Integer pageSize;

  @Parameter
  @Optional
  @Summary("Token used for building next link. Mutual exclusive with page size.")
  private String token;

  public SerializationParameters() {
  }

  public SerializationParameters(Integer count, Integer pageSize) {
    this.count = count;
    this.pageSize = pageSize;
  }

  public SerializationParameters(Integer count, String token) {
    this.count = count;
    this.token = token;
  }

  /**
   * Leaves count and pageSize null, for a next-link token without a requested count.
   */
  public SerializationParameters(String token) {
    this.token = token;
  }

  public Integer getCount() {
    return count;
  }

  public Integer getPageSize() {
    return pageSize;
  }

  public String getToken() {
    return token;
  }

}
