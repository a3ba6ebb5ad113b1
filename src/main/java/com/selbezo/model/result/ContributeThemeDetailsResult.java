/*
 * Wraps one ContributeThemeResource in a public field that is read and set directly.
 */
package com.selbezo.model.result;

import com.selbezo.model.entity.ContributeThemeResource;
import java.io.Serializable;

public class ContributeThemeDetailsResult implements Serializable {
    public ContributeThemeResource resources;
}
