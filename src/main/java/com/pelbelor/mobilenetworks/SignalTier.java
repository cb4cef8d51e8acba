package com.pelbelor.mobilenetworks;

/**
 * Signal levels a network can broadcast at. EMERGENCY_ONLY is never configured: it is what a
 * phone shows while connected to a network that does not allow its player.
 */
public enum SignalTier {
    EMERGENCY_ONLY("Solo emergencias", 0, 0, 0.0),
    G2("2G", 1, 80, 0.35),
    G3("3G", 2, 40, 0.15),
    G4("4G", 3, 20, 0.0),
    G5("5G", 4, 5, 0.0);

    /**
     * Shown before the first scan, and where new antennas and networks start.
     */
    public static final SignalTier DEFAULT = G4;

    private final String label;
    private final int phoneBarCount;
    private final int connectionTicks;
    private final double interruptionChance;

    SignalTier(String label, int phoneBarCount, int connectionTicks, double interruptionChance) {
        this.label = label;
        this.phoneBarCount = phoneBarCount;
        this.connectionTicks = connectionTicks;
        this.interruptionChance = interruptionChance;
    }

    public String label() {
        return label;
    }

    public int phoneBarCount() {
        return phoneBarCount;
    }

    public int connectionTicks() {
        return connectionTicks;
    }

    public double interruptionChance() {
        return interruptionChance;
    }

    /**
     * Cycles weakest to strongest and wraps; EMERGENCY_ONLY is skipped.
     */
    public static SignalTier nextConfigurable(SignalTier tier) {
        SignalTier[] all = values();
        SignalTier next = all[(tier.ordinal() + 1) % all.length];
        return next == EMERGENCY_ONLY ? all[1] : next;
    }

    /**
     * Takes the constant's name or its label, which is how ConfigNetwork shows tiers. Unknown
     * names fall back to DEFAULT, so a bad value from a client cannot break a network.
     */
    public static SignalTier byName(String name) {
        for (SignalTier tier : values()) {
            if (tier.name().equalsIgnoreCase(name) || tier.label.equalsIgnoreCase(name)) return tier;
        }
        return DEFAULT;
    }
}
