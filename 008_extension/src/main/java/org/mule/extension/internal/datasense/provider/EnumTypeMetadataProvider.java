/*
 * Describes an EDM enumeration as a Mule string type: the member names become its enum labels, and
 * the members' values become the allowed strings.
 */
package org.mule.extension.internal.datasense.provider;

import java.util.ArrayList;
import java.util.List;

import org.apache.olingo.commons.api.edm.EdmElement;
import org.apache.olingo.commons.api.edm.EdmEnumType;
import org.mule.metadata.api.builder.StringTypeBuilder;
import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataResolvingException;

public class EnumTypeMetadataProvider extends AbstractMetadataProvider {
  private EdmEnumType enumType;

  protected EnumTypeMetadataProvider(EdmEnumType enumType, EdmElement parentElement, MetadataContext metadataContext) {
    super(parentElement, metadataContext);
    this.enumType = enumType;
  }

  @Override
  public MetadataType getMetadataType() throws MetadataResolvingException {
    final StringTypeBuilder stringTypeBuilder = typeBuilder.stringType();

    // Labels and values come from the same name list in the same order, so position i in both
    // arrays refers to the same member.
    List<String> memberNames = enumType.getMemberNames();
    List<String> memberValues = new ArrayList<>();
    for (String memberName : memberNames) {
      memberValues.add(enumType.getMember(memberName).getValue());
    }

    // An enumeration with no members yields two empty arrays, because the loop never runs.
    return stringTypeBuilder
        .enumLabelsOf(memberNames.toArray(new String[memberNames.size()]))
        .enumOf(memberValues.toArray(new String[memberValues.size()]))
        .build();
  }
}
