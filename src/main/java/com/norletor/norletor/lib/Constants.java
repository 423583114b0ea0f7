/*
 * Request code that the store's buy screen is started with and matched against.
 */
package com.norletor.norletor.lib;

public class Constants {
    public static final int CODE_PURCHASES_ACTIVITY = 10001;
}
