package com.landatro.mobilemrb.home.vo;

import java.io.Serializable;

/**
 * The answer of /app/token: the token every request carries.
 */
public class TokenVo implements Serializable {

    private String token;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
