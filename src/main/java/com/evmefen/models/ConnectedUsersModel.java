/*
 * Holds one client as the list screen shows it: name, MAC, IP, remaining lease, status and type as
 * text, plus a new-user flag. The fields are filled through setters, and a shared comparator
 * orders the models.
 */
package com.evmefen.models;

import java.util.Comparator;

public class ConnectedUsersModel {

    String name, mac, ip, leasetime, status, type;
    boolean newUser;

    /**
     * Orders by name ignoring case, so android-phone sorts before HOME-PC; a null name on either
     * side throws.
     */
    public static Comparator<ConnectedUsersModel> ConnectedUsersComparator = new Comparator<ConnectedUsersModel>() {
        @Override
        public int compare(ConnectedUsersModel user1, ConnectedUsersModel user2) {
            return user1.getName().compareToIgnoreCase(user2.getName());
        }
    };

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getLeasetime() {
        return leasetime;
    }

    public void setLeasetime(String leasetime) {
        this.leasetime = leasetime;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isNewUser() {
        return newUser;
    }

    public void setNewUser(boolean newUser) {
        this.newUser = newUser;
    }
}
