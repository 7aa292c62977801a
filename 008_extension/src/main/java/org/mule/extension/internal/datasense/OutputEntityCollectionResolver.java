/*
 * Reports the EntityCollection category and its resolver name; output resolution itself is
 * inherited from the parent class.
 */
package org.mule.extension.internal.datasense;

public class OutputEntityCollectionResolver extends BaseOutputResolver {

  @Override
  public String getCategoryName() {
    return "EntityCollection";
  }

  @Override
  public String getResolverName() {
    return "OutputEntityCollectionResolver";
  }
}
