package org.mule.extension.dynamodb.api.model;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.Objects;

/**
 * DTO equivalent in Mule of the {@link software.amazon.awssdk.services.dynamodb.model.ProvisionedThroughputDescription} AWS
 * DyanmoDB DTO.
 * <p>
 * Please, read the documentation of the AWS DyanmoDB DTO since it may include valuable for understanding this one.
 *
 */
public class ProvisionedThroughputDescription implements Serializable {

  /**
   * Fixed so that instances serialized earlier still deserialize. Changing it breaks reading them
   * back.
   */
  private static final long serialVersionUID = -3444203571611763625L;

  /**
   * LocalDateTime carries no zone or offset. Values compare by their local date and time fields
   * alone, so the same wall-clock time taken in two zones is equal.
   */
  private LocalDateTime lastIncreaseDateTime;
  private LocalDateTime lastDecreaseDateTime;
  /**
   * Boxed, so null is distinct from 0L. equals treats a null count and a zero count as different.
   */
  private Long numberOfDecreasesToday;
  /**
   * Capacity units are Long wrappers and may be null. equals compares their values, not their
   * references.
   */
  private Long readCapacityUnits;
  private Long writeCapacityUnits;

  public ProvisionedThroughputDescription() {}

  /**
   * @param lastIncreaseDateTime         the last increase date time
   * @param lastDecreaseDateTime         the last decrease date time
   * @param numberOfDecreasesToday       the number of decreases today
   * @param readCapacityUnits            the read capacity units
   * @param writeCapacityUnits           the write capacity units
   */
  public ProvisionedThroughputDescription(LocalDateTime lastIncreaseDateTime, LocalDateTime lastDecreaseDateTime,
                                          Long numberOfDecreasesToday, Long readCapacityUnits, Long writeCapacityUnits) {
    this.lastIncreaseDateTime = lastIncreaseDateTime;
    this.lastDecreaseDateTime = lastDecreaseDateTime;
    this.numberOfDecreasesToday = numberOfDecreasesToday;
    this.readCapacityUnits = readCapacityUnits;
    this.writeCapacityUnits = writeCapacityUnits;
  }

  /**
   * @return the last increase date time
   */
  public LocalDateTime getLastIncreaseDateTime() {
    return lastIncreaseDateTime;
  }

  /**
   * @return the last decrease date time
   */
  public LocalDateTime getLastDecreaseDateTime() {
    return lastDecreaseDateTime;
  }

  /**
   * @return the number of decreases today
   */
  public Long getNumberOfDecreasesToday() {
    return numberOfDecreasesToday;
  }

  /**
   * @return the read capacity units
   */
  public Long getReadCapacityUnits() {
    return readCapacityUnits;
  }

  /**
   * @return the write capacity units
   */
  public Long getWriteCapacityUnits() {
    return writeCapacityUnits;
  }

  /**
   * @param lastIncreaseDateTime the last increase date time
   */
  public void setLastIncreaseDateTime(LocalDateTime lastIncreaseDateTime) {
    this.lastIncreaseDateTime = lastIncreaseDateTime;
  }

  /**
   * @param lastDecreaseDateTime the last decrease date time
   */
  public void setLastDecreaseDateTime(LocalDateTime lastDecreaseDateTime) {
    this.lastDecreaseDateTime = lastDecreaseDateTime;
  }

  /**
   * @param numberOfDecreasesToday the number of decreases today
   */
  public void setNumberOfDecreasesToday(Long numberOfDecreasesToday) {
    this.numberOfDecreasesToday = numberOfDecreasesToday;
  }

  /**
   * @param readCapacityUnits the read capacity units
   */
  public void setReadCapacityUnits(Long readCapacityUnits) {
    this.readCapacityUnits = readCapacityUnits;
  }

  /**
   * @param writeCapacityUnits the write capacity units
   */
  public void setWriteCapacityUnits(Long writeCapacityUnits) {
    this.writeCapacityUnits = writeCapacityUnits;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ProvisionedThroughputDescription that = (ProvisionedThroughputDescription) o;
    // Every field must match, and two nulls match each other.
    return Objects.equals(lastIncreaseDateTime, that.lastIncreaseDateTime) &&
        Objects.equals(lastDecreaseDateTime, that.lastDecreaseDateTime) &&
        Objects.equals(numberOfDecreasesToday, that.numberOfDecreasesToday) &&
        Objects.equals(readCapacityUnits, that.readCapacityUnits) &&
        Objects.equals(writeCapacityUnits, that.writeCapacityUnits);
  }

  @Override
  public int hashCode() {
    // Covers the same five fields as equals. Keep the two in step when fields change.
    return Objects
        .hash(lastIncreaseDateTime, lastDecreaseDateTime, numberOfDecreasesToday, readCapacityUnits, writeCapacityUnits);
  }

}
