/*
 * Holds one status record as a mutable, serializable value made of a status type, a normal flag, a
 * status string and a message. Each with-method calls the matching setter and returns the same
 * instance, so several fields can be set in one chained expression. Equality, hashing and the
 * string form all cover the same four fields.
 */
package org.mule.extension.rds.api.model;

import java.io.Serializable;
import java.util.Objects;

public class DBInstanceStatusInfo implements Serializable {

    private static final long serialVersionUID = -8562565665895637571L;

    private String statusType;
    private boolean normal;
    private String status;
    private String message;

    public String getStatusType() {
        return statusType;
    }

    public void setStatusType(String statusType) {
        this.statusType = statusType;
    }

    public DBInstanceStatusInfo withStatusType(String statusType) {
        setStatusType(statusType);
        return this;
    }

    public boolean getNormal() {
        return normal;
    }

    public void setNormal(boolean normal) {
        this.normal = normal;
    }

    /**
     * The argument is a boxed Boolean, so passing null throws NullPointerException when setNormal
     * unboxes it.
     */
    public DBInstanceStatusInfo withNormal(Boolean normal) {
        setNormal(normal);
        return this;
    }

    /**
     * Boxes the same primitive that getNormal returns, so it never returns null and is false until
     * set.
     */
    public Boolean isNormal() {
        return normal;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public DBInstanceStatusInfo withStatus(String status) {
        setStatus(status);
        return this;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public DBInstanceStatusInfo withMessage(String message) {
        setMessage(message);
        return this;
    }

    @Override
    public String toString() {
        return "DBInstanceStatusInfo{" +
                "statusType='" + statusType + '\'' +
                ", normal=" + normal +
                ", status='" + status + '\'' +
                ", message='" + message + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        DBInstanceStatusInfo that = (DBInstanceStatusInfo) o;
        // Objects.equals treats two null strings as equal, so records with unset fields can still
        // match.
        return normal == that.normal &&
                Objects.equals(statusType, that.statusType) &&
                Objects.equals(status, that.status) &&
                Objects.equals(message, that.message);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal records always share a hash
        // code.
        return Objects.hash(statusType, normal, status, message);
    }

}
