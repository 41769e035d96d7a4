/*
 * Holds the signed-in account's id, names and email; with no setters, fields are filled by a JSON
 * mapper set to see private fields, as MivetecApi's is.
 */
package com.mivetec.api.model;

/**
 * The signed-in user's account details.
 */
public class AccountDetails {
    private int id;
    private String first_name;
    private String surname;
    private String email;

    public AccountDetails() {
    }

    public int getId() {
        return id;
    }

    public String getFirst_name() {
        return first_name;
    }

    public String getSurname() {
        return surname;
    }

    public String getEmail() {
        return email;
    }
}
