/*
 * Stand-in for the Nokia UI API's DeviceControl, which no package registry serves. It takes the
 * place of the phone's vibration motor and prints one line with its two arguments.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    public static void startVibra(int frequency, long duration) {
        System.out.println("Vibra " + frequency + " " + duration);
    }
}
