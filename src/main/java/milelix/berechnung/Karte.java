/*
 * Holds one preallocated Charakteristik per pixel for the largest image size. Before each
 * computation it clears the leading m·n entries in parallel, row by row with row width m.
 */
package milelix.berechnung;

import java.awt.Dimension;
import java.util.Arrays;
import java.util.concurrent.RecursiveAction;

public final class Karte {

	private final class Leerer extends RecursiveAction {

		private static final long serialVersionUID = -8323195792953569323L;
		private final int j1, j2;
		final Charakteristik[] charakteristiken;

		Leerer(Charakteristik[] charakteristiken, int j1, int j2) {
			this.charakteristiken = charakteristiken;
			this.j1 = j1;
			this.j2 = j2;
		}

		@Override
		protected void compute() {
			// Halves the row range with fork/join until one row is left, then clears that row's m
			// entries starting at j1·m. A range of zero rows (n = 0) still clears row 0.
			if (j2 - j1 <= 1) {
				var p = j1 * m;
				for (var i = 0; i < m; i++)
					charakteristiken[p++].leere();
				return;
			}
			var mitte = (j1 + j2) / 2;
			var b1 = new Leerer(charakteristiken, j1, mitte);
			b1.fork();
			var b2 = new Leerer(charakteristiken, mitte, j2);
			b2.compute();
			b1.join();
		}
	}

	public static long speicherdatenbedarf(int maximum) {
		var spunktobjekt = 32;
		var sfeldobjekt = 16;
		var sfeldelement = 4;
		// Estimated bytes per point plus one array header: 1000 points give 1000·36 + 16 = 36016.
		return (long) maximum * (spunktobjekt + sfeldelement) + sfeldobjekt;
	}

	private int m;
	public final Charakteristik[] charakteristiken;

	public Karte(Dimension maximum) {
		var laenge = maximum.width * maximum.height;
		charakteristiken = new Charakteristik[laenge];
		Arrays.setAll(charakteristiken, index -> new Charakteristik());
	}

	void leere(int m, int n) {
		this.m = m;
		new Leerer(charakteristiken, 0, n).invoke();
	}
}
