package com.zennotec.cp.sys.dpe;

/**
 * Stand-in for the gateway's datapoint engine: the value of a colour datapoint.
 */
public class DPColor {

	private int red;
	private int green;
	private int blue;

	public DPColor(int red, int green, int blue) {
		this.red = red;
		this.green = green;
		this.blue = blue;
	}

	public int getRed() {
		return red;
	}

	public int getGreen() {
		return green;
	}

	public int getBlue() {
		return blue;
	}

	public String toString() {
		return red + "," + green + "," + blue;
	}
}
