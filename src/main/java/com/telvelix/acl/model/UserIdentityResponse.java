/*
 * Identity response carrying a status and message, then first and last name, identity type and
 * number, country, and a list of file names.
 */
package com.telvelix.acl.model;

import java.util.List;

public class UserIdentityResponse {

    private Status status;
    private String message;
    private String firstName;
    private String lastName;
    private IdentityType identityType;
    private String identityNumber;
    private Country country;
    private List<String> files;

    /**
     * Outcome of the request. INVALID_FILE_TYPE is kept separate from the general ERROR.
     */
    public enum Status {
        OK, ERROR, INVALID_FILE_TYPE
    }

    /**
     * @return the message
     */
    public String getMessage() {
        return message;
    }

    /**
     * @return the Status
     */
    public Status getStatus() {
        return status;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public IdentityType getIdentityType() {
        return identityType;
    }

    public String getIdentityNumber() {
        return identityNumber;
    }

    public Country getCountry() {
        return country;
    }

    public List<String> getFiles() {
        return files;
    }

}
