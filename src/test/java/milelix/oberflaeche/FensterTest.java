/*
 * Checks that the main window starts with its base title and a close operation that does nothing
 * by default, and that a title set while a computation runs gets " (Berechnung)" appended until
 * programm.warte returns.
 */
package milelix.oberflaeche;

import static milelix.Programm.edt;
import static org.junit.jupiter.api.Assertions.assertEquals;

import milelix.Programm;

import javax.swing.WindowConstants;

import org.junit.jupiter.api.Test;

class FensterTest {
	@Test
	void titelZeigtDieBerechnungUndBehaeltDenGrundtitel() throws Exception {
		Programm programm = Programm.starte();
		Fenster fenster = programm.fenster;
		assertEquals("Ebflmännle", edt(fenster::getTitle));
		assertEquals(WindowConstants.DO_NOTHING_ON_CLOSE, fenster.getDefaultCloseOperation());

		// Wie Definitionsimport setzt der Test den Titel, hier während einer Berechnung.
		String waehrend = edt(() -> {
			// The click starts a computation before setTitle, so the suffix is added to the new
			// title; reading the title in the same edt block sees it before that run can finish.
			programm.punkt("Anpassung").doClick(0);
			fenster.setTitle("Ebflmännle - Test");
			return fenster.getTitle();
		});
		assertEquals("Ebflmännle - Test (Berechnung)", waehrend);
		programm.warte();
		// Once the run is over, only the suffix is removed and the custom title stays.
		assertEquals("Ebflmännle - Test", edt(fenster::getTitle));
	}
}
