/*
 * Asks for a target file in a save dialog and hands it to the shared Definitionsoperation, which
 * writes the definition; on success the main window's title takes the file's base name.
 */
package milelix.oberflaeche;

import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Der {@code Definitionsexport} fragt nach einer YAML-Datei und schreibt die
 * Definition hinein.
 */
public class Definitionsexport extends JFileChooser {
	private static final long serialVersionUID = 2387946254128396627L;

	private final Fenster fenster;

	private final Definitionsoperation definitionsoperation;

	public Definitionsexport(Fenster fenster,
			Definitionsoperation definitionsoperation) {
		this.fenster = fenster;
		this.definitionsoperation = definitionsoperation;

		setDialogTitle("Ebflmännle: Definitionsexport in Textdatei im YAML-Format");
		setFileFilter(new FileNameExtensionFilter("Definitionsdatei im YAML-Format", "yaml"));
	}

	public void vollfuehre() {
		setSelectedFile(definitionsoperation.datei());
		if (showSaveDialog(fenster) != APPROVE_OPTION)
			return;
		File datei = getSelectedFile();
		// The suffix test ignores case, so "Spirale.YAML" is kept while "spirale" becomes
		// "spirale.yaml"; an IOException or IllegalAccessException is only printed and leaves the
		// title unchanged.
		if (!datei.getName().toLowerCase().endsWith(Definitionsoperation.SUFFIX))
			datei = new File(datei.getAbsolutePath() + Definitionsoperation.SUFFIX);
		try {
			fenster.setTitle("Ebflmännle - " + definitionsoperation.exportiere(datei));
		} catch (IOException | IllegalAccessException ausnahme) {
			ausnahme.printStackTrace();
		}
	}
}
