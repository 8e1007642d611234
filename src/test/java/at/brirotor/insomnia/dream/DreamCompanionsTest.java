package at.brirotor.insomnia.dream;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Invitations last their time to live (60 s in the game; too long to wait for on a server). */
class DreamCompanionsTest {
    @Test
    void invitesExpireAndAnExpiredOneCanBeRenewed() {
        DreamCompanions c = new DreamCompanions();
        UUID host = UUID.randomUUID(), guest = UUID.randomUUID();
        assertEquals("ok", c.invite(host, guest, 1_000, 60_000, 3));
        assertEquals("pending", c.invite(host, guest, 61_000, 60_000, 3));
        assertEquals(List.of(), c.invitesFor(guest, 61_001));
        assertEquals("no-invite", c.accept(guest, host, 61_001, 3));
        assertEquals("ok", c.invite(host, guest, 70_000, 60_000, 3));
        assertEquals("ok", c.accept(guest, host, 130_000, 3));
        assertEquals(host, c.hostOf(guest).orElseThrow());
    }
}
