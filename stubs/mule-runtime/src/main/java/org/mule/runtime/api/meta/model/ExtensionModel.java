package org.mule.runtime.api.meta.model;

import org.mule.runtime.api.meta.Category;
import org.mule.runtime.api.meta.MuleVersion;
import org.mule.runtime.api.meta.model.operation.HasOperationModels;
import org.mule.runtime.api.meta.model.source.HasSourceModels;

/** Stand-in for the host's description of an extension, as build tools read it. */
public interface ExtensionModel extends HasOperationModels, HasSourceModels {

  String getName();

  String getVendor();

  Category getCategory();

  MuleVersion getMinMuleVersion();

  XmlDslModel getXmlDslModel();
}
