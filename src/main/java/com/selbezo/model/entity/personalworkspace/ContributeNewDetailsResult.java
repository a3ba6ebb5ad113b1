/*
 * Wraps one ContributeStateDetailItem in apiPerwResourcesProgress.
 */
package com.selbezo.model.entity.personalworkspace;

import java.io.Serializable;

public class ContributeNewDetailsResult implements Serializable {
    public ContributeStateDetailItem apiPerwResourcesProgress;
}
