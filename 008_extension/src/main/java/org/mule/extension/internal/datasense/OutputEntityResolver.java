/*
 * Reports the Entity category and its resolver name; resolution itself is inherited.
 */
package org.mule.extension.internal.datasense;

public class OutputEntityResolver extends BaseOutputResolver {

  @Override
  public String getCategoryName() {
    return "Entity";
  }

  @Override
  public String getResolverName() {
    return "OutputEntityResolver";
  }
}
