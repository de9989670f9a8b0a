package milelix.oberflaeche;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Ein {@code Formatierer} ist ein Zahlenformat für die Anzeige von Messwerten,
 * unabhängig von der Spracheinstellung mit Dezimalpunkt.
 */
class Formatierer extends DecimalFormat {
	/**
	 * Eindeutige Versionsnummer dieser Klasse für die
	 * Implementierung des Interfaces {@code java.io.Serializable}.
	 */
	private static final long serialVersionUID = 6260871390531517147L;

	/** Format des Exponenten zur Basis 2 des Iterationslimits. */
	static final Formatierer FORMAT_LIMIT_STUFE = new Formatierer("00");

	/** Format des Iterationslimits. */
	static final Formatierer FORMAT_LIMIT_EXP = new Formatierer("0.0E00");

	/** Format einer Koordinate mit Vorzeichen. */
	static final Formatierer FORMAT_KOORDINATE = new Formatierer("+0.000000000000000E00;-0.000000000000000E00");

	/**
	 * A pattern with a literal "+" prefix needs an explicit negative subpattern, as
	 * FORMAT_KOORDINATE has. Without it, negatives would show as "-+".
	 */
	Formatierer(String muster) {
		// Locale.ROOT fixes '.' as the decimal separator and "E" for the exponent, whatever the
		// default locale.
		super(muster, DecimalFormatSymbols.getInstance(Locale.ROOT));
	}

	String formatiere(double zahl) {
		return format(zahl);
	}
}
