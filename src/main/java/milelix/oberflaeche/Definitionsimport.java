/*
 * File dialog for importing a YAML definition file. It shows directories and files ending in the
 * definition suffix, and preselects the operation's current file. On approval it passes the chosen
 * file to the import and puts the returned name into the window title.
 */
package milelix.oberflaeche;

import java.io.File;
import java.text.ParseException;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

public class Definitionsimport extends JFileChooser {
	private static final long serialVersionUID = -4771843063747193181L;

	private Fenster fenster;

	private final Definitionsoperation definitionsoperation;

	public Definitionsimport(Fenster fenster,
			Definitionsoperation definitionsoperation) {
		this.fenster = fenster;
		this.definitionsoperation = definitionsoperation;

		setDialogTitle("Ebflmännle: Definitionsimport von Textdatei im YAML-Format");
		FileFilter filter = new FileFilter(){
			@Override
            public boolean accept(File datei) {
				// Directories must be accepted so the user can navigate folders. Only the file
				// name is lowercased before the suffix test.
				if (datei.isDirectory()
						|| datei.getName().toLowerCase()
								.endsWith(Definitionsoperation.SUFFIX))
					return true;
				return false;
			}

			@Override
            public String getDescription() {
				return "Definitionsdatei im YAML-Format";
			}
		};
		addChoosableFileFilter(filter);
		setFileFilter(filter);
	}

	public boolean vollfuehre() throws ParseException, NoSuchFieldException,
			IllegalAccessException {
		setSelectedFile(definitionsoperation.datei());
		// Cancelling or a dialog error returns false without importing.
		if (showOpenDialog(fenster) != APPROVE_OPTION)
			return false;
		File datei;
		// A name typed without the suffix gets it appended, so "neu" becomes "neu" plus SUFFIX in
		// the same folder.
		if (getSelectedFile().getName().toLowerCase()
				.endsWith(Definitionsoperation.SUFFIX))
			datei = getSelectedFile();
		else
			datei = new File(getSelectedFile().getAbsolutePath()
					+ Definitionsoperation.SUFFIX);

		String name = definitionsoperation.importiere(datei);
		fenster.setTitle("Ebflmännle - " + name);
		return true;
	}
}
