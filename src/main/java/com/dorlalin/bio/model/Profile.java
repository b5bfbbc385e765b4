/*
 * Holds one user's profile as twelve String fields, each with a get/set pair and nothing else, so
 * every value, dates and flags included, is stored and read back as text. The empty public
 * constructor lets an instance exist before any setter runs, and every field starts null. The
 * login test expects signing in to write this device's id into loggedDevice. The bundle tests set
 * userActive to "Verified", which makes the seller's name show a mark.
 */
package com.dorlalin.bio.model;

/**
 * A user profile under profiles/<uid>. regDate is epoch milliseconds as text.
 */
public class Profile {

    /**
     * Because regDate is a String, it must be parsed before any date arithmetic. A field that was
     * never set reads back as null, not as an empty string.
     */
    private String userId, userName, userEmail, userPhone, userPhoto, userDescription, userLocation,
            userInstitution, userActive, disputeStatus, loggedDevice, regDate;

    public Profile() {
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public String getUserPhone() {
        return userPhone;
    }

    public void setUserPhone(String userPhone) {
        this.userPhone = userPhone;
    }

    public String getUserPhoto() {
        return userPhoto;
    }

    public void setUserPhoto(String userPhoto) {
        this.userPhoto = userPhoto;
    }

    public String getUserDescription() {
        return userDescription;
    }

    public void setUserDescription(String userDescription) {
        this.userDescription = userDescription;
    }

    public String getUserLocation() {
        return userLocation;
    }

    public void setUserLocation(String userLocation) {
        this.userLocation = userLocation;
    }

    public String getUserInstitution() {
        return userInstitution;
    }

    public void setUserInstitution(String userInstitution) {
        this.userInstitution = userInstitution;
    }

    public String getUserActive() {
        return userActive;
    }

    public void setUserActive(String userActive) {
        this.userActive = userActive;
    }

    public String getDisputeStatus() {
        return disputeStatus;
    }

    public void setDisputeStatus(String disputeStatus) {
        this.disputeStatus = disputeStatus;
    }

    public String getLoggedDevice() {
        return loggedDevice;
    }

    public void setLoggedDevice(String loggedDevice) {
        this.loggedDevice = loggedDevice;
    }

    public String getRegDate() {
        return regDate;
    }

    public void setRegDate(String regDate) {
        this.regDate = regDate;
    }
}
