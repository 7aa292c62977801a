package org.mule.extension.s3.api.model;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * This class wraps the Bucket Life Cycle Rule and describes the
 * configurations necessary to configure this service.
 */
public class BLCRule implements Serializable {
    /**
     * Fixed so that serialized rules stay readable after this class changes. Altering it makes
     * earlier serialized forms fail to deserialize.
     */
    private static final long serialVersionUID = -5089237963250170L;

    private String id;
    private String prefix;
    private String status;
    /**
     * -1 marks unset for both day counts, which keeps 0 as a distinct value. Callers must test for
     * -1 rather than for 0.
     */
    private int expirationInDays = -1;
    private int noncurrentVersionExpirationInDays = -1;
    /**
     * Null when no fixed expiration date is set. Nothing here stops the date and the day count
     * from both being set.
     */
    private LocalDateTime expirationDate;
    /**
     * Each transition field stays null when the rule has no transition of that kind.
     */
    private Transition transition;
    private NoncurrentVersionTransition noncurrentVersionTransition;

    /**
     * A unique identifier for this rule.
     *
     * @return A unique identifier for this rule.
     */
    public String getId() {
        return id;
    }

    /**
     * A unique identifier for this rule.
     *
     * @param id A unique identifier for this rule.
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * An object key prefix specifying that objects matching this prefix must
     * have this BucketLifecycleConfiguration rule applied to them.
     *
     * @return The object key prefix specifying the objects covered by this blc
     * rule.
     */
    public String getPrefix() {
        return prefix;
    }

    /**
     * An object key prefix specifying that objects matching this prefix must
     * have this BucketLifecycleConfiguration rule applied to them.
     *
     * @param prefix The object key prefix specifying the objects covered by this blc
     *               rule.
     */
    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    /**
     * The status of this configuration rule.
     *
     * @return The status of this configuration rule.
     */
    public String getStatus() {
        return status;
    }

    /**
     * The status of this configuration rule.
     *
     * @param status The status of this configuration rule.
     */
    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * The number of days from now after which objects affected by this rule
     * should be deleted.
     * Returns -1 if the expiration period is unset, in which case this rule
     * does not automatically delete entire objects.
     *
     * @return The number of days from now after which objects affected by this
     * rule should be deleted.
     */
    public int getExpirationInDays() {
        return expirationInDays;
    }

    /**
     * Sets the number of days from now after which objects affected by this rule
     * should be deleted.
     *
     * @param expirationInDays The number of days from now after which objects affected
     *                         by this rule should be deleted.
     */
    public void setExpirationInDays(int expirationInDays) {
        // Any int is stored without a range check. Passing -1 returns the field to unset.
        this.expirationInDays = expirationInDays;
    }

    /**
     * The number of days from now after which noncurrent objects (previous
     * versions of current objects) affected by this rule should be deleted.
     * Returns -1 if the expiration period is unset, in which case this rule
     * does not automatically permanently delete noncurrent versions of objects.
     *
     * @return The number of days from now (since the object became a previous
     * version of the current object) after which objects affected by
     * this rule should be deleted.
     */
    public int getNoncurrentVersionExpirationInDays() {
        return noncurrentVersionExpirationInDays;
    }

    /**
     * Sets the number of days from now (since the object became a previous
     * version of the current object) after which objects affected by this rule
     * should be deleted.
     *
     * @param noncurrentVersionExpirationInDays The number of days from now (since the object became a previous version
     *                                          of the current object) after which objects affected by this rule should be
     *                                          deleted.
     */
    public void setNoncurrentVersionExpirationInDays(int noncurrentVersionExpirationInDays) {
        // As with setExpirationInDays, -1 means unset and the value is not checked.
        this.noncurrentVersionExpirationInDays = noncurrentVersionExpirationInDays;
    }

    /**
     * Returns the date when the (noncurrent) object will expire
     *
     * @return a datetime object which represents the date when the object will expire
     */
    public LocalDateTime getExpirationDate() {
        return expirationDate;
    }

    /**
     * Sets the date when the (noncurrent) object will expire
     *
     * @param expirationDate a date to set
     */
    public void setExpirationDate(LocalDateTime expirationDate) {
        this.expirationDate = expirationDate;
    }

    /**
     * Gets the {@link Transition} rule.
     *
     * @return The {@link Transition} rule.
     */
    public Transition getTransition() {
        return transition;
    }

    /**
     * Sets the {@link Transition} rule for the current bucket
     *
     * @param transition The {@link Transition} rule to be set.
     */
    public void setTransition(Transition transition) {
        this.transition = transition;
    }

    /**
     * Returns the {@link NoncurrentVersionTransition} rule governing the current object.
     *
     * @return The {@link NoncurrentVersionTransition} rule governing the current object.
     */
    public NoncurrentVersionTransition getNoncurrentVersionTransition() {
        return noncurrentVersionTransition;
    }

    /**
     * Sets the {@link NoncurrentVersionTransition} rule governing the current object.
     *
     * @param noncurrentVersionTransition The {@link NoncurrentVersionTransition} rule to be set.
     */
    public void setNoncurrentVersionTransition(NoncurrentVersionTransition noncurrentVersionTransition) {
        this.noncurrentVersionTransition = noncurrentVersionTransition;
    }
}
