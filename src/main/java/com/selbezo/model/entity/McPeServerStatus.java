/*
 * Declares no fields or methods and serves only as a Serializable type.
 */
package com.selbezo.model.entity;

import java.io.Serializable;

public class McPeServerStatus implements Serializable {
}
