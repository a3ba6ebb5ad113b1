/*
 * Has no fields; ApiService's submit calls use it as their body type.
 */
package com.selbezo.model.result;

import java.io.Serializable;

public class ContributeSubmitResult implements Serializable {
}
