/*
 * Holds a blocked device's name and MAC address, set in the constructor and read only through
 * getters.
 */
package com.evmefen.models;

public class BlockUsersModel {

    String name, macAddress;

    public BlockUsersModel(String name, String macAddress) {
        this.name = name;
        this.macAddress = macAddress;
    }

    public String getName() {
        return name;
    }

    public String getMacAddress() {
        return macAddress;
    }
}
