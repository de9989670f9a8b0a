/*
 * Holds a complex value x+iy with cached squares and |·|². Each step multiplies it by 2·z from the
 * z it was built with, and it can be reset to 0, 1, 2z or twice a given point.
 */
package milelix.berechnung;

final class Dz {

	private final Z z;
	double x;
	double y;
	double xq;
	double yq;
	double absq;

	Dz(Z z) {
		this.z = z;
	}

	private void quadriere() {
		xq = x * x;
		yq = y * y;
		absq = xq + yq;
	}

	void iteriere() {
		iteriere(z.x + z.y);
	}

	/**
	 * Forms 2·z·(x+iy) with three products: k1-k2 expands to x·z.x - y·z.y and k1+k3 expands to
	 * x·z.y + y·z.x.
	 */
	void iteriere(double zspur) {
		var k1 = x * zspur;
		var k2 = z.y * (x + y);
		var k3 = z.x * (y - x);
		x = 2 * (k1 - k2);
		y = 2 * (k1 + k3);
		quadriere();
	}

	void beginne() {
		x = 0;
		y = 0;
	}

	void starte0() {
		x = 1;
		y = 0;
		quadriere();
	}

	void starte1(double x, double y) {
		this.x = 2 * x;
		this.y = 2 * y;
		quadriere();
	}

	void starte1() {
		this.x = 2 * z.x;
		this.y = 2 * z.y;
		quadriere();
	}
}
