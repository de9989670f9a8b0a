/*
 * Checks the file operations of the menu: an exported definition comes back intact on import, a
 * faulty file is rejected without changing anything, and the photo matches the canvas image pixel
 * for pixel. waehle triggers a menu command from a queued task, polls for the file chooser, then
 * selects and approves a file. werte flattens Option, Parameter and Ausschnitt into one map of
 * non-static field values, so two states can be compared with one equals.
 */
package milelix.oberflaeche;

import static milelix.Programm.edt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import milelix.Main.Definition;
import milelix.Programm;
import milelix.berechnung.Ausschnitt;
import milelix.berechnung.Option;
import milelix.farbe.Modell;
import milelix.farbe.Parameter;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The limit applies to each test and bounds the dialog polling loops, which have no limit of their
 * own.
 */
@Timeout(180)
class DateienTest {
	@TempDir
	Path ordner;

	@Test
	void exportierteDefinitionKehrtBeimImportZurueck() throws Exception {
		Programm programm = Programm.starte();
		Object exportiertesSichtfenster = programm.sichtfenster();

		JFileChooser ausfuhr = waehle(programm, "Export", ordner.resolve("ansicht").toFile());
		// The export adds ".yaml" to the chosen name, as the later import of "ansicht.yaml" relies
		// on, and the window title shows the name.
		assertTrue(programm.fenster.getTitle().startsWith("Ebflmännle - ansicht"));
		// The Definition is reached through the chooser's operation. The test expects it to follow
		// the program's later changes, which the inequality check confirms.
		Definition definition = (Definition) feld(feld(ausfuhr, "definitionsoperation"), "definition");
		Map<String, Object> exportiert = edt(() -> werte(definition));

		programm.klicke("+");
		// These commands together with the mode change alter the option, parameter and view;
		// waiting lets the recomputation settle.
		programm.klicke(">");
		programm.klicke("Multiplikatoren");
		edt(() -> definition.parameter().modus = Modell.Modus.RETRO);
		programm.warte();
		assertNotEquals(exportiert, edt(() -> werte(definition)));
		assertNotEquals(exportiertesSichtfenster, programm.sichtfenster());

		waehle(programm, "Import", ordner.resolve("ansicht.yaml").toFile());
		programm.warte();
		// Import must restore every non-static field and the visible window of the export.
		assertEquals(exportiert, edt(() -> werte(definition)));
		assertEquals(exportiertesSichtfenster, programm.sichtfenster());
	}

	@Test
	void fehlerhafteDateiWirdGanzAbgewiesen() throws Exception {
		Option option = new Option();
		Definitionsoperation operation = new Definitionsoperation(new Definition(option, new Parameter(), new Ausschnitt()));

		ParseException fehler = assertThrows(ParseException.class,
				() -> operation.importiere(datei("option:\n  multiplikatoren: false\n  qualitaet OPTIMUM\n")));
		// The colon is missing after "qualitaet". The first two lines take 8 + 25 = 33 characters,
		// so offset 33 is the start of the faulty line.
		assertEquals(33, fehler.getErrorOffset());
		assertThrows(ParseException.class, () -> operation.importiere(datei("option:\n  multiplikatoren: false\n  qualitaet: BESTE\n")));
		// An unknown key raises NoSuchFieldException rather than ParseException.
		assertThrows(NoSuchFieldException.class, () -> operation.importiere(datei("option:\n  multiplikatoren: false\n  farbe: 3\n")));
		// Even though every file sets multiplikatoren to false, the option keeps true, so no line
		// of a rejected file is applied.
		assertTrue(option.multiplikatoren);
	}

	@Test
	void fotoSpeichertLeinwandbildAlsPng() throws Exception {
		Programm programm = Programm.starte();
		// The export adds ".png" to the chosen name.
		waehle(programm, "Foto", ordner.resolve("bild").toFile());

		BufferedImage gelesen = ImageIO.read(ordner.resolve("bild.png").toFile());
		BufferedImage bild = programm.leinwand.bild();
		int b = bild.getWidth(), h = bild.getHeight();
		assertEquals(b, gelesen.getWidth());
		assertEquals(h, gelesen.getHeight());
		// The pixels are compared in the event thread, where the canvas image is used.
		assertTrue(edt(() -> Arrays.equals(bild.getRGB(0, 0, b, h, null, 0, b), gelesen.getRGB(0, 0, b, h, null, 0, b))));
	}

	/** Löst den Menüpunkt aus und bestätigt im erscheinenden Dateiwähler die Datei. */
	private static JFileChooser waehle(Programm programm, String kommando, File datei) throws Exception {
		SwingUtilities.invokeLater(() -> programm.punkt(kommando).doClick(0));
		JFileChooser waehler;
		// Polls until a showing dialog contains a file chooser.
		while ((waehler = edt(DateienTest::waehler)) == null)
			Thread.sleep(50);
		JFileChooser gefunden = waehler;
		edt(() -> {
			gefunden.setSelectedFile(datei);
			gefunden.approveSelection();
			return null;
		});
		// An empty task returns only after the events queued before it have been handled, so the
		// follow-up work of the approval runs before the caller checks results.
		edt(() -> null);
		return gefunden;
	}

	private static JFileChooser waehler() {
		for (Window fenster : Window.getWindows())
			if (fenster.isShowing() && fenster instanceof JDialog dialog) {
				List<JFileChooser> waehler = Programm.komponenten(dialog, JFileChooser.class);
				if (!waehler.isEmpty())
					return waehler.get(0);
			}
		return null;
	}

	private File datei(String text) throws Exception {
		// Each text goes into its own temporary file with the definition suffix inside the test
		// folder.
		return Files.writeString(Files.createTempFile(ordner, "definition", Definitionsoperation.SUFFIX), text).toFile();
	}

	private static Map<String, Object> werte(Definition definition) throws IllegalAccessException {
		// A LinkedHashMap keyed as "Class.field" keeps the order of the fields, and equals
		// compares the values with their own equals.
		Map<String, Object> werte = new LinkedHashMap<>();
		for (Object objekt : List.of(definition.option(), definition.parameter(), definition.ausschnitt()))
			for (Field feld : objekt.getClass().getDeclaredFields())
				if (!Modifier.isStatic(feld.getModifiers())) {
					feld.setAccessible(true);
					werte.put(objekt.getClass().getSimpleName() + "." + feld.getName(), feld.get(objekt));
				}
		return werte;
	}

	private static Object feld(Object objekt, String name) throws ReflectiveOperationException {
		Field feld = objekt.getClass().getDeclaredField(name);
		feld.setAccessible(true);
		return feld.get(objekt);
	}
}
