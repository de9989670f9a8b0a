/*
 * Writes the three objects behind a Definition (option, parameter and ausschnitt) as a text of
 * header lines and indented "name: value" lines, found by reflecting over their non-static
 * declared fields, and reads such text back into the same objects. Export and import share the
 * field datei, which each sets only after it succeeded and which the export dialog offers as its
 * preselected file.
 */
package milelix.oberflaeche;

import milelix.Main.Definition;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Die {@code Definitionsoperation} schreibt die Definition (Option, Parameter
 * und Ausschnitt) als Textdatei im YAML-Format und liest sie daraus zurück.
 */
public class Definitionsoperation {
	public static final String SUFFIX = ".yaml";

	private static final String[] KOMPONENTEN = { "option", "parameter", "ausschnitt" };

	/**
	 * A header is a word, a colon and only whitespace, such as "option:"; an entry needs leading
	 * whitespace and a value without inner whitespace, so "  feld: 42" matches. Both accept
	 * trailing whitespace, including the carriage return left when CRLF text is split at "\n".
	 */
	private static final Pattern KOPF = Pattern.compile("(\\w+):\\s*");
	private static final Pattern EINTRAG = Pattern.compile("\\s+(\\w+): *(\\S+)\\s*");

	private final Definition definition;

	private File datei;

	public Definitionsoperation(Definition definition) {
		this.definition = definition;
	}

	/** Gibt die Datei der letzten Operation an, anfangs null. */
	public File datei() {
		return datei;
	}

	/**
	 * Schreibt je Komponente eine Zeile {@code feld: wert} für jedes ihrer
	 * Instanzfelder und gibt den Namen der Definition zurück.
	 */
	public String exportiere(File datei) throws IOException, IllegalAccessException {
		StringBuilder text = new StringBuilder();
		for (String name : KOMPONENTEN) {
			Object objekt = komponente(name);
			text.append(name).append(":\n");
			for (Field feld : objekt.getClass().getDeclaredFields()) {
				if (Modifier.isStatic(feld.getModifiers()))
					continue;
				feld.setAccessible(true);
				Object wert = feld.get(objekt);
				// Enums are written by name, since Modell.Modus overrides toString.
				text.append("  ").append(feld.getName()).append(": ")
						.append(wert instanceof Enum<?> e ? e.name() : wert).append('\n');
			}
		}
		Files.writeString(datei.toPath(), text);
		this.datei = datei;
		return name(datei);
	}

	/**
	 * Liest die Datei ganz und setzt erst danach die Felder der Definition,
	 * sodass eine abgewiesene Datei nichts verändert.
	 */
	public String importiere(File datei) throws ParseException,
			NoSuchFieldException, IllegalAccessException {
		String text;
		try {
			text = Files.readString(datei.toPath());
		} catch (IOException ausnahme) {
			// A read failure surfaces as a ParseException at offset 0 carrying the IOException as
			// its cause, so callers only handle parse failures.
			throw (ParseException) new ParseException(ausnahme.toString(), 0).initCause(ausnahme);
		}
		record Zuweisung(Object objekt, Field feld, Object wert) {
		}
		List<Zuweisung> zuweisungen = new ArrayList<>();
		Object objekt = null;
		// Offset of the current line's first character, advanced by the line length plus the
		// removed newline: after "option:" the next line starts at 8.
		int versatz = 0;
		for (String zeile : text.split("\n")) {
			Matcher kopf = KOPF.matcher(zeile);
			Matcher eintrag = EINTRAG.matcher(zeile);
			// A header with an unknown name, an entry before any header and any other non-blank
			// line all end in a ParseException.
			if (kopf.matches() && komponente(kopf.group(1)) != null)
				objekt = komponente(kopf.group(1));
			else if (eintrag.matches() && objekt != null) {
				Field feld = objekt.getClass().getDeclaredField(eintrag.group(1));
				if (Modifier.isStatic(feld.getModifiers()))
					throw new NoSuchFieldException(feld.getName());
				feld.setAccessible(true);
				try {
					zuweisungen.add(new Zuweisung(objekt, feld, wert(feld.getType(), eintrag.group(2))));
				} catch (IllegalArgumentException ausnahme) {
					throw new ParseException(zeile, versatz);
				}
			} else if (!zeile.isBlank())
				throw new ParseException(zeile, versatz);
			versatz += zeile.length() + 1;
		}
		// Assignments run in file order, so a field listed twice ends with its later value.
		for (Zuweisung zuweisung : zuweisungen)
			zuweisung.feld().set(zuweisung.objekt(), zuweisung.wert());
		this.datei = datei;
		return name(datei);
	}

	private Object komponente(String name) {
		return switch (name) {
		case "option" -> definition.option();
		case "parameter" -> definition.parameter();
		case "ausschnitt" -> definition.ausschnitt();
		default -> null;
		};
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object wert(Class<?> typ, String text) {
		// Booleans accept only the exact words "true" and "false"; any other text or field type
		// raises IllegalArgumentException, which importiere turns into a ParseException, as it
		// does for the NumberFormatException of the number parsers.
		if (typ == boolean.class && (text.equals("true") || text.equals("false")))
			return Boolean.valueOf(text);
		if (typ == int.class)
			return Integer.valueOf(text);
		if (typ == float.class)
			return Float.valueOf(text);
		if (typ == double.class)
			return Double.valueOf(text);
		if (typ.isEnum())
			return Enum.valueOf((Class) typ, text);
		throw new IllegalArgumentException(text);
	}

	private static String name(File datei) {
		String name = datei.getName();
		return name.substring(0, name.length() - SUFFIX.length());
	}
}
