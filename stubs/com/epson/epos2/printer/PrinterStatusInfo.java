/*
 * Stand-in for the Epson ePOS2 SDK printer status (a device).
 */
package com.epson.epos2.printer;

public class PrinterStatusInfo {
	private final int connection;
	private final int online;

	PrinterStatusInfo(int connection, int online) {
		this.connection = connection;
		this.online = online;
	}

	public int getConnection() {
		return connection;
	}

	public int getOnline() {
		return online;
	}

	/** A network printer here always has paper. */
	public int getPaper() {
		return 0;
	}

	/** A network printer here has no battery. */
	public int getBatteryLevel() {
		return Printer.PARAM_DEFAULT;
	}
}
