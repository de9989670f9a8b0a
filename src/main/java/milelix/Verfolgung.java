package milelix;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.Action;

/**
 * Eine {@code Verfolgung} lässt einen Beobachter die "Parameter"-Ereignisse
 * einer Quelle empfangen, solange eine Aktion ausgewählt ist.
 *
 * @param <T> der Typ des Beobachters
 */
public final class Verfolgung<T extends PropertyChangeListener> {
    private final T beobachter;

    public Verfolgung(T beobachter) {
        this.beobachter = beobachter;
    }

    /**
     * Jede Aktion fügt ihre eigene Anmeldung hinzu und entfernt sie wieder.
     */
    public void registriere(Action aktivierung, PropertyChangeSupport quelle) {
        // Covers an action that is already selected at registration, since the listener below
        // reacts only to later changes of SELECTED_KEY.
        if (Boolean.TRUE.equals(aktivierung.getValue(Action.SELECTED_KEY)))
            quelle.addPropertyChangeListener("Parameter", beobachter);
        // Each call adds one more listener to the action. Selection subscribes the observer to
        // "Parameter" events of quelle and deselection unsubscribes it. Other properties are
        // ignored.
        aktivierung.addPropertyChangeListener(ereignis -> {
            if (Action.SELECTED_KEY.equals(ereignis.getPropertyName())) {
                if (Boolean.TRUE.equals(ereignis.getNewValue()))
                    quelle.addPropertyChangeListener("Parameter", beobachter);
                else
                    quelle.removePropertyChangeListener("Parameter", beobachter);
            }
        });
    }
}
