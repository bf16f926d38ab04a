/*
 * Four capability ids, each holding its dotted name.
 */
package link.e4steam.api.capability;

/** Stand-in for the e4steam core's capabilities. */
public final class Capabilities {
    public static final CapabilityId SESSION_OBSERVE = new CapabilityId("session.observe");
    public static final CapabilityId IDENTITY_STEAM_PROFILE_READ = new CapabilityId("identity.steam_profile.read");
    public static final CapabilityId STEAM_PROFILE_READ = new CapabilityId("steam.profile.read");
    public static final CapabilityId UI_CONTRIBUTE = new CapabilityId("ui.contribute");
}
