/* Stand-in for the Tuya cloud SDK (not served; its cloud cannot be reached here): the signed-in account. */
package com.tuya.smart.android.user.bean;

public class User {
    private final String email;

    public User(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }
}
