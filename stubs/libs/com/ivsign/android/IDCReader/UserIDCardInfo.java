/*
 * Stand-in for the ID card reader library's holder of card fields; the project only creates it.
 */
package com.ivsign.android.IDCReader;

public class UserIDCardInfo {
}
