/*
 * Plain data holder: two public strings, Serializable so an Intent can carry it.
 */
package com.telvetor;

import java.io.Serializable;

/**
 * A device that a scan found. It goes out as the "DeviceInfo" extra of a cmd-2 broadcast.
 */
public class DeviceInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public String name;
	public String address;
}
