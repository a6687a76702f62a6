// Base of the login request bodies; Gson serializes the subclass's fields.
package com.draviza.sdk.model;

import java.io.Serializable;

public class LoginType implements Serializable {
    private static final long serialVersionUID = 1L;
}
