/*
 * Plain holder for one user's fields parsed from the users API response.
 */
package com.dornevia.jchavez17.smarttrack;

public class UserElement {
    int userId;
    String userName;
    String fullName;
    String roleName;
    Integer devicesCount;
}
