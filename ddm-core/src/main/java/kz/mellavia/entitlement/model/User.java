/*
 * Holds the name of a user, fixed at construction.
 */
package kz.mellavia.entitlement.model;

/**
 * The user signed in on the current request.
 */
public class User {

    private final String name;

    public User(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
