/*
 * Mutable order fields filled by the caller; pay shows product_name and amount and quotes
 * extendsinfo in its result text.
 */
package com.quavizo.sdk.model;

public class PayParams {
    public String gameid;
    public String extendsinfo;
    public String username;
    public String token;
    public float amount;
    public String product_name;
    public String role_id;
    public String role_name;
    public String servername;
}
