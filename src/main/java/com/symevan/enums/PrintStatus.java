/*
 * Lists three print states, ENTER, EXIT and IMAGES, as enum constants.
 */
package com.symevan.enums;

public enum PrintStatus {
	ENTER,
	EXIT,
	IMAGES
}
