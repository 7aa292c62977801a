package org.mule.extension.dynamodb.api.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * DTO equivalent in Mule of the {@link software.amazon.awssdk.services.dynamodb.model.GlobalSecondaryIndexUpdate} AWS DyanmoDB
 * DTO.
 * <p>
 * Please, read the documentation of the AWS DyanmoDB DTO since it may include valuable for understanding this one.
 *
 */
public class GlobalSecondaryIndexUpdate implements Serializable {

  /**
   * Fixed so that instances serialized earlier still deserialize. Changing it breaks reading them
   * back.
   */
  private static final long serialVersionUID = 9033141729047490266L;

  /**
   * The three fields are independent and any of them may be null. Nothing here limits how many are
   * set, and equals compares all three.
   */
  private UpdateGlobalSecondaryIndexAction update;
  private CreateGlobalSecondaryIndexAction create;
  /**
   * Held as a plain String, unlike the other two, which are action objects.
   */
  private String delete;

  public GlobalSecondaryIndexUpdate() {}

  /**
   * @param update the update action
   * @param create the create action
   * @param delete the delete action
   */
  public GlobalSecondaryIndexUpdate(UpdateGlobalSecondaryIndexAction update,
                                    CreateGlobalSecondaryIndexAction create,
                                    String delete) {
    this.update = update;
    this.create = create;
    this.delete = delete;
  }

  /**
   * @return the update action
   */
  public UpdateGlobalSecondaryIndexAction getUpdate() {
    return update;
  }

  /**
   * @return the create action
   */
  public CreateGlobalSecondaryIndexAction getCreate() {
    return create;
  }

  /**
   * @return the delete action
   */
  public String getDelete() {
    return delete;
  }

  /**
   * @param update the update action
   */
  public void setUpdate(UpdateGlobalSecondaryIndexAction update) {
    this.update = update;
  }

  /**
   * @param create the create action
   */
  public void setCreate(CreateGlobalSecondaryIndexAction create) {
    this.create = create;
  }

  /**
   * @param delete the delete action
   */
  public void setDelete(String delete) {
    this.delete = delete;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    GlobalSecondaryIndexUpdate that = (GlobalSecondaryIndexUpdate) o;
    return Objects.equals(update, that.update) &&
        Objects.equals(create, that.create) &&
        Objects.equals(delete, that.delete);
  }

  @Override
  public int hashCode() {
    // Hashes the same three fields equals compares, in a null-safe way.
    return Objects.hash(update, create, delete);
  }

}
