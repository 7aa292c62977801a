package org.mule.extension.salesforce.internal.operation.util.cmd.query;

import com.sforce.soap.partner.QueryResult;

import java.util.Map;

import org.mule.extension.salesforce.api.param.ReadTimeoutParams;
import org.mule.extension.salesforce.internal.service.CoreService;

/**
 * Interface created to generalize the query operation depending on the version of the API used.
 */
public interface IQueryCmd {

  /**
   * Runs the query through the given core service and returns the partner-API result. The two maps
   * carry result and query header options.
   */
  QueryResult query(CoreService coreService, String query,
                    Map<String, String> resultHeaderOptionsParam,
                    Map<String, Object> queryHeaderOptionsParam,
                    ReadTimeoutParams readTimeout);
}
