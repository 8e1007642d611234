/*
 * Carries one player's move from a previous to a current sleep stage as a Bukkit event, with the
 * values fixed at construction and read through the accessors. The constructor does not check that
 * the two stages differ.
 */
package at.brirotor.insomnia.event;

import at.brirotor.insomnia.api.SleepStage;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Feuert, wenn ein Spieler in eine andere Schlaf-Stufe wechselt.
 */
public final class PlayerSleepStageChangeEvent extends Event {

    /**
     * Every instance of this event class shares this one list, so all listeners for the event sit
     * together in it.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final SleepStage previous;
    private final SleepStage current;

    public PlayerSleepStageChangeEvent(Player player, SleepStage previous, SleepStage current) {
        this.player = player;
        this.previous = previous;
        this.current = current;
    }

    public Player player() {
        return player;
    }

    public SleepStage previous() {
        return previous;
    }

    public SleepStage current() {
        return current;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static @NotNull HandlerList getHandlerList() {
        return HANDLERS;
    }
}
