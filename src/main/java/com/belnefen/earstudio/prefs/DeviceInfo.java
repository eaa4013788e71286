/*
 * Holds a bonded device's name and address exactly as given. The address is also a public field,
 * so it can be changed after construction.
 */
package com.belnefen.earstudio.prefs;

/**
 * Name and Bluetooth address of a bonded device.
 */
public class DeviceInfo {

    private String name;
    public String address;

    public DeviceInfo(String name, String address) {
        this.name = name;
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }
}
