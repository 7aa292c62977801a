package org.mule.extension.s3.api.model;

import java.io.Serializable;

/**
 * This class describes the web site routing rules set on an S3 bucket.
 */
public class RoutingRule implements Serializable {
    /**
     * Fixed for serialization compatibility. Changing it makes earlier serialized rules
     * unreadable.
     */
    private static final long serialVersionUID = 5092805089662940069L;

    /**
     * Both parts start null. A rule built without a condition or a redirect carries null for that
     * part.
     */
    private RoutingRuleCondition condition;
    private RedirectRule redirect;

    /**
     * Gets the condition in this routing rule.
     *
     * @return The condition in this routing rule.
     */
    public RoutingRuleCondition getCondition() {
        return condition;
    }

    /**
     * Sets the condition in this routing rule.
     *
     * @param condition The condition in this routing rule.
     */
    public void setCondition(RoutingRuleCondition condition) {
        this.condition = condition;
    }

    /**
     * Gets the redirect behavior in this routing rule.
     *
     * @return The redirect behavior in this routing rule.
     */
    public RedirectRule getRedirect() {
        return redirect;
    }

    /**
     * Sets the redirect behavior in this routing rule.
     *
     * @param redirect The redirect behavior in this routing rule.
     */
    public void setRedirect(RedirectRule redirect) {
        this.redirect = redirect;
    }
}
