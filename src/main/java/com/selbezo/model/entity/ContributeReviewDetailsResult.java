/*
 * Serializable wrapper whose single public field holds the review details entity.
 */
package com.selbezo.model.entity;

import java.io.Serializable;

public class ContributeReviewDetailsResult implements Serializable {
    public ContributeReviewDetailsEntity resources;
}
