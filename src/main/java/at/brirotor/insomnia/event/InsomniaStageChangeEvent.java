/*
 * Carries one player's change from a previous to a current insomnia stage as a Bukkit event. The
 * firing code sets all three values once, and listeners only read them.
 */
package at.brirotor.insomnia.event;

import at.brirotor.insomnia.api.InsomniaStage;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Feuert, sobald ein Spieler eine andere Schlafdeprivations-Stufe erreicht.
 */
public final class InsomniaStageChangeEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final InsomniaStage previous;
    private final InsomniaStage current;

    public InsomniaStageChangeEvent(Player player, InsomniaStage previous, InsomniaStage current) {
        this.player = player;
        this.previous = previous;
        this.current = current;
    }

    public Player player() {
        return player;
    }

    public InsomniaStage previous() {
        return previous;
    }

    public InsomniaStage current() {
        return current;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    /**
     * Bukkit looks up this static method by name when listeners register, so it must return the
     * same list as getHandlers.
     */
    public static @NotNull HandlerList getHandlerList() {
        return HANDLERS;
    }
}
