package com.symevan.emv;

/**
 * Parameters for SwipeHandler.kernelInit; the contact card reset it starts takes none.
 */
public class EMVParam {
}
