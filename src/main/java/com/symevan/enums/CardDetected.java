package com.symevan.enums;

/**
 * Card presence states; only the constant names are defined here.
 */
public enum CardDetected {
	INSERTED,
	REMOVED
}
