/*
 * Staff account bean used in two stages: the two-argument constructor carries only what was typed
 * on the login screen, and the nine-argument constructor carries the session data returned after
 * login. Each constructor leaves the other stage's fields null, so code must know which kind of
 * instance it holds before reading a field.
 */
package com.dorreno.pos.bean;

/**
 * A staff account: the typed credentials before login, the session data after it.
 */
public class User {

    private String account;
    private String password;
    private String userName;
    private String id;
    private String jobNo;
    private String ownerId;
    private String cookie;
    private String parkingLotId;
    private String parkingLotName;
    private String location;
    /**
     * signStatus is set by neither constructor; it is null until setSignStatus is called.
     */
    private String signStatus;

    /**
     * Only account and password are set; every session field, cookie included, stays null.
     */
    public User(String account, String password) {
        this.account = account;
        this.password = password;
    }

    /**
     * password is not among the parameters, so an instance built here has a null password. account
     * is the one field both constructors set.
     */
    public User(String account, String userName, String id, String jobNo, String ownerId, String cookie,
                String parkingLotId, String parkingLotName, String location) {
        this.account = account;
        this.userName = userName;
        this.id = id;
        this.jobNo = jobNo;
        this.ownerId = ownerId;
        this.cookie = cookie;
        this.parkingLotId = parkingLotId;
        this.parkingLotName = parkingLotName;
        this.location = location;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getJobNo() {
        return jobNo;
    }

    public void setJobNo(String jobNo) {
        this.jobNo = jobNo;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getCookie() {
        return cookie;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    public String getParkingLotId() {
        return parkingLotId;
    }

    public void setParkingLotId(String parkingLotId) {
        this.parkingLotId = parkingLotId;
    }

    public String getParkingLotName() {
        return parkingLotName;
    }

    public void setParkingLotName(String parkingLotName) {
        this.parkingLotName = parkingLotName;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getSignStatus() {
        return signStatus;
    }

    public void setSignStatus(String signStatus) {
        this.signStatus = signStatus;
    }
}
