package com.mivorio.dev805483.app912635;

/**
 * Another name of NetworkState used by some screens; its checks are NetworkState's.
 */
public class DeviceState extends NetworkState {
    private DeviceState() {
    }
}
