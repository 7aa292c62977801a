/*
 * Bundles one request's OData attributes, its HTTP attributes and the entity set name into a
 * holder for flows. The fields are set only by the three-argument constructor and then only read
 * through getters, as there are no setters.
 */
package org.mule.extension.api.routing;

/**
 * Represents all the attributes available in the flows.
 */
public class ListenerRequestAttributes {

  private ODataRequestAttributes odataRequestAttributes;

  private ODataHttpAttributes odataHttpAttributes;

  private String entitySetName;

  /**
   * Leaves all three fields null; since no setters exist, every getter returns null on such an
   * instance.
   */
  public ListenerRequestAttributes() {}

  public ListenerRequestAttributes(ODataRequestAttributes odataRequestAttributes, ODataHttpAttributes odataHttpAttributes, String entitySetName) {
    this.odataRequestAttributes = odataRequestAttributes;
    this.odataHttpAttributes = odataHttpAttributes;
    this.entitySetName = entitySetName;
  }

  public ODataRequestAttributes getOdataRequestAttributes() {
    return odataRequestAttributes;
  }

  public ODataHttpAttributes getOdataHttpAttributes() {
    return odataHttpAttributes;
  }

  public String getEntitySetName() {
    return entitySetName;
  }
}
