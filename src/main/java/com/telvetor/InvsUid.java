/*
 * Constants only: each numbered set gives a module's service, the characteristic that notifies and
 * the one that takes writes, and UUID_CCC is the descriptor written to turn those notifications
 * on.
 */
package com.telvetor;

import java.util.UUID;

/**
 * UUIDs of the reader's links: the serial port profile for classic Bluetooth, and four serial-over-LE
 * module profiles, each a read (notify) and a write characteristic with their services.
 */
public class InvsUid {
	/**
	 * The 16-bit Serial Port Profile UUID 0x1101 on the Bluetooth base UUID, the usual UUID for an
	 * RFCOMM serial socket to a classic device.
	 */
	public static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	// Client characteristic configuration descriptor
	public static final UUID UUID_CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	// FFE0 module: one characteristic reads and writes
	public static final UUID UUID_READ_SRV1 = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
	public static final UUID UUID_READ_CHA1 = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
	/**
	 * Each write service equals its read service, since both characteristics of a module sit under
	 * one service.
	 */
	public static final UUID UUID_WRITE_SRV1 = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
	public static final UUID UUID_WRITE_CHA1 = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");

	// FFF0 module
	public static final UUID UUID_READ_SRV2 = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	/**
	 * FFF1 notifies and FFF2 takes writes, so unlike FFE0 this module uses two characteristics.
	 */
	public static final UUID UUID_READ_CHA2 = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
	public static final UUID UUID_WRITE_SRV2 = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	public static final UUID UUID_WRITE_CHA2 = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");

	// Nordic UART service
	public static final UUID UUID_READ_SRV3 = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
	/**
	 * The Nordic TX characteristic 6e400003 notifies, and RX 6e400002 takes writes.
	 */
	public static final UUID UUID_READ_CHA3 = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
	public static final UUID UUID_WRITE_SRV3 = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
	public static final UUID UUID_WRITE_CHA3 = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");

	// Microchip transparent UART service
	public static final UUID UUID_READ_SRV4 = UUID.fromString("49535343-fe7d-4ae5-8fa9-9fafd205e455");
	/**
	 * Here the 1e4d characteristic notifies and the 8841 one takes writes.
	 */
	public static final UUID UUID_READ_CHA4 = UUID.fromString("49535343-1e4d-4bd9-ba61-23c647249616");
	public static final UUID UUID_WRITE_SRV4 = UUID.fromString("49535343-fe7d-4ae5-8fa9-9fafd205e455");
	public static final UUID UUID_WRITE_CHA4 = UUID.fromString("49535343-8841-43f4-a8d4-ecbe34729bb3");
}
