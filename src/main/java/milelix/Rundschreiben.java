package milelix;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Ein {@code Rundschreiben} benachrichtigt seine Beobachter über eine
 * Änderung ihrer Quelle.
 *
 * @param <T> der Typ der Quelle
 */
public final class Rundschreiben<T> {
    private final List<ChangeListener> beobachter = new ArrayList<>();
    /**
     * Built once; every firing passes this same event, whose source is the quelle given to the
     * constructor.
     */
    private final ChangeEvent ereignis;

    public Rundschreiben(T quelle) {
        ereignis = new ChangeEvent(quelle);
    }

    public void addChangeListener(ChangeListener beobachter) {
        this.beobachter.add(beobachter);
    }

    public void fireStateChanged() {
        // Listeners run in the order they were added, on the calling thread.
        for (ChangeListener beobachter : this.beobachter)
            beobachter.stateChanged(ereignis);
    }
}
