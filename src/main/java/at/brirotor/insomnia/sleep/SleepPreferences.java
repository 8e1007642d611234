package at.brirotor.insomnia.sleep;

import java.util.List;
import java.util.Locale;

/** How one player sleeps: whether the dialog opens at all, and what it remembers.
 *
 *  It reads and writes preference values through a {@link Store}. */
public final class SleepPreferences {

    /** Preference key: what the dialog does when a player lies down. */
    public static final String MODE = "sleep_dialog";

    /** Preference key: the decision the dialog remembers. */
    public static final String CHOICE = "sleep_choice";

    /** Preference key: the remembered wake-up hour ("custom"). */
    public static final String CUSTOM_HOUR = "sleep_custom_hour";

    /** What choosing this means: dream rather than wake up at a set time. */
    public static final String DREAM = "dream";

    /** The decision that wakes at the hour the player last picked. */
    public static final String CUSTOM = "custom";

    /** Wake-up presets, in the order the dialog lists them. */
    public static final List<String> PRESETS = List.of("morning", "noon", "evening", "night");

    /** Everything a choice can persist: the presets, a picked hour, or dreaming. */
    public static final List<String> CHOICES = List.of("morning", "noon", "evening", "night", "custom", "dream");

    /** The choice used when none valid is stored. */
    public static final String DEFAULT_CHOICE = "morning";

    /** The default hour offered for the custom time. */
    public static final int DEFAULT_CUSTOM_HOUR = 7;

    /** How "you just lay down to sleep" is answered. */
    public enum Mode {
        /** Show the dialog; the chat prompt is the fallback where dialogs are unsupported. */
        ASK,
        /** Follow the remembered choice without asking. */
        AUTO,
        /** Ask over chat instead of a dialog. */
        CHAT;

        public String id() { return name().toLowerCase(Locale.ROOT); }

        /**
         * Matching is trimmed and ignores case; null or an unknown value gives ASK.
         */
        static Mode parse(String value) {
            if (value != null) {
                for (Mode mode : values()) {
                    if (mode.id().equalsIgnoreCase(value.trim())) {
                        return mode;
                    }
                }
            }
            return ASK;
        }
    }

    /** The sleep decision a player keeps choosing. */
    public record Choice(String id, int customHour) {

        public boolean dream() {
            return DREAM.equals(id);
        }

        public boolean custom() {
            return CUSTOM.equals(id);
        }
    }

    /** The storage behind one player's preferences. */
    public interface Store {

        String text(String key, String fallback);

        void setText(String key, String value);

        double number(String key, double fallback);

        void setNumber(String key, double value);
    }

    private final Store store;

    public SleepPreferences(Store store) {
        this.store = store;
    }

    public Mode mode() {
        return Mode.parse(store.text(MODE, Mode.ASK.id()));
    }

    public void mode(Mode mode) {
        store.setText(MODE, mode.id());
    }

    /** The remembered choice (defaulting to morning), with the stored custom hour
     *  attached. */
    public Choice choice() {
        String id = store.text(CHOICE, DEFAULT_CHOICE);
        // Normalised before validation; a null stored value becomes the default.
        id = id == null ? DEFAULT_CHOICE : id.trim().toLowerCase(Locale.ROOT);
        // Any unknown id falls back to morning instead of failing.
        if (!CHOICES.contains(id)) {
            id = DEFAULT_CHOICE;
        }
        return new Choice(id, customHour());
    }

    public int customHour() {
        double stored = store.number(CUSTOM_HOUR, DEFAULT_CUSTOM_HOUR);
        // NaN or infinity falls back to 7.
        if (!Double.isFinite(stored)) {
            return DEFAULT_CUSTOM_HOUR;
        }
        // Rounded, then clamped: 7.6 gives 8, 30 gives 23, -2 gives 0.
        return (int) Math.max(0, Math.min(23, Math.round(stored)));
    }

    /** Remembers a choice. The hour is stored whenever the choice is custom, and the
     *  automatic mode whenever the player elected to be asked no more. */
    public void remember(Choice choice, boolean always) {
        // Rejected before anything is written, so an unknown id leaves the store untouched.
        if (!CHOICES.contains(choice.id())) {
            throw new IllegalArgumentException("unknown sleep choice " + choice.id());
        }
        store.setText(CHOICE, choice.id());
        if (choice.custom()) {
            // The hour is only written for custom, so a preset choice keeps the previously stored
            // hour.
            store.setNumber(CUSTOM_HOUR, Math.max(0, Math.min(23, choice.customHour())));
        }
        if (always) {
            // This only ever switches to AUTO; nothing here switches back.
            mode(Mode.AUTO);
        }
    }
}
