package com.lorsalix.coopnovels.bean;

import java.io.Serializable;

/**
 * Common base of the beans. Serializable, so a bean can travel between screens as an Intent extra.
 */
public class BaseBean implements Serializable {
}
