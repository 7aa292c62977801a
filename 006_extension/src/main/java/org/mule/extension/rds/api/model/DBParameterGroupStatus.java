/*
 * Serializable value object for a DB parameter group name and its apply status. Its equals and
 * hashCode compare by value and treat two null fields as equal, and its toString omits null
 * fields.
 */
package org.mule.extension.rds.api.model;

import java.io.Serializable;

public class DBParameterGroupStatus implements Serializable
{
    /**
     * Fixed version id checked on deserialization; changing it makes previously serialized
     * instances fail to load.
     */
    private static final long serialVersionUID = -3682119467706151153L;

    private String dBParameterGroupName;

    private String parameterApplyStatus;

    public void setDBParameterGroupName(String dBParameterGroupName) {
        this.dBParameterGroupName = dBParameterGroupName;
    }

    public String getDBParameterGroupName() {
        return this.dBParameterGroupName;
    }

    public void setParameterApplyStatus(String parameterApplyStatus) {
        this.parameterApplyStatus = parameterApplyStatus;
    }

    public String getParameterApplyStatus() {
        return this.parameterApplyStatus;
    }

    /**
     * A comma follows the name even when the status is null: the name "default" alone gives
     * {DBParameterGroupName: default,}, and both fields null give {}.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        if (getDBParameterGroupName() != null) {
            sb.append("DBParameterGroupName: ").append(getDBParameterGroupName()).append(",");
        }
        if (getParameterApplyStatus() != null) {
            sb.append("ParameterApplyStatus: ").append(getParameterApplyStatus());
        }
        sb.append("}");
        return sb.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof DBParameterGroupStatus)) {
            return false;
        }
        DBParameterGroupStatus other = (DBParameterGroupStatus) obj;
        // XOR is true when exactly one side is null, so a null and a non-null name are unequal;
        // when both are null, the next check is skipped.
        if ((other.getDBParameterGroupName() == null ^ this.getDBParameterGroupName() == null)) {
            return false;
        }
        if (other.getDBParameterGroupName() != null && other.getDBParameterGroupName().equals(this.getDBParameterGroupName()) == false) {
            return false;
        }
        if ((other.getParameterApplyStatus() == null ^ this.getParameterApplyStatus() == null)) {
            return false;
        }
        if (other.getParameterApplyStatus() != null && other.getParameterApplyStatus().equals(this.getParameterApplyStatus()) == false) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Combines both fields with multiplier 31, using 0 for null. With both fields null the
        // result is 31 * (31 * 1 + 0) + 0 = 961, and equal fields always give equal hashes, as
        // equals requires.
        final int prime = 31;
        int hashCode = 1;

        hashCode = prime * hashCode + ((getDBParameterGroupName() == null) ? 0 : getDBParameterGroupName().hashCode());
        hashCode = prime * hashCode + ((getParameterApplyStatus() == null) ? 0 : getParameterApplyStatus().hashCode());
        return hashCode;
    }

}
