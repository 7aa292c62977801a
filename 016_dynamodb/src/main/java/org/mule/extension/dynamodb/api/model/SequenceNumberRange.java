package org.mule.extension.dynamodb.api.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * <p>
 * The beginning and ending sequence numbers for the stream records contained within a shard.
 * </p>
 */
public class SequenceNumberRange implements Serializable {


  /**
   * <p>
   * The first sequence number corresponding to a record in the shard. Sequence numbers always grow larger with time, but they are
   * not necessarily contiguous; it is always possible for an application to request a sequence number one less than the current
   * sequence number.
   * </p>
   */
  private String startingSequenceNumber;

  /**
   * <p>
   * The final sequence number corresponding to a record in a closed shard. This parameter is not set for open shards.
   * </p>
   * <p>
   * Sequence numbers always grow larger with time, but they are not necessarily contiguous; it is always possible for an
   * application to request a sequence number one less than the current sequence number.
   * </p>
   */
  private String endingSequenceNumber;

  public SequenceNumberRange() {}

  public SequenceNumberRange(String startingSequenceNumber, String endingSequenceNumber) {
    this.startingSequenceNumber = startingSequenceNumber;
    this.endingSequenceNumber = endingSequenceNumber;
  }

  /**
   * Sequence numbers are Strings, so text order is not numeric order: "100" sorts before "99".
   * Compare them as numbers when ordering.
   */
  public String getStartingSequenceNumber() {
    return startingSequenceNumber;
  }

  public void setStartingSequenceNumber(String startingSequenceNumber) {
    this.startingSequenceNumber = startingSequenceNumber;
  }

  /**
   * Null for an open shard, as the field comment says, so null here is not an error.
   */
  public String getEndingSequenceNumber() {
    return endingSequenceNumber;
  }

  public void setEndingSequenceNumber(String endingSequenceNumber) {
    this.endingSequenceNumber = endingSequenceNumber;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    SequenceNumberRange that = (SequenceNumberRange) o;
    return Objects.equals(startingSequenceNumber, that.startingSequenceNumber) &&
        Objects.equals(endingSequenceNumber, that.endingSequenceNumber);
  }

  @Override
  public int hashCode() {
    return Objects.hash(startingSequenceNumber, endingSequenceNumber);
  }

}
