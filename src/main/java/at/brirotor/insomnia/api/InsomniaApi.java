/*
 * Declares per-player queries for fatigue, sleep debt, stage and sleeping state, plus fatigue
 * adjustments, all keyed by UUID.
 */
package at.brirotor.insomnia.api;

import java.util.UUID;

public interface InsomniaApi {
    double fatigue(UUID player);
    double sleepDebt(UUID player);
    InsomniaStage stage(UUID player);
    boolean isSleeping(UUID player);

    void addFatigue(UUID player, double delta);
    void reduceFatigue(UUID player, double delta);
}
