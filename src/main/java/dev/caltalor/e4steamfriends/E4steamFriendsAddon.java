/*
 * Declares the addon to the host API and keeps the shared runtime snapshot current. descriptor()
 * builds the addon identity, the accepted API range and the requested capabilities. initialize()
 * stores the snapshot available right away, then subscribes so that each runtime-ready event
 * replaces it in E4steamFriendsState.
 */
package dev.caltalor.e4steamfriends;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import link.e4steam.api.ApiResult;
import link.e4steam.api.ApiVersion;
import link.e4steam.api.ApiVersionRange;
import link.e4steam.api.Subscription;
import link.e4steam.api.addon.AddonContext;
import link.e4steam.api.addon.AddonDescriptor;
import link.e4steam.api.addon.AddonId;
import link.e4steam.api.addon.E4steamAddonEntrypoint;
import link.e4steam.api.capability.Capabilities;
import link.e4steam.api.capability.CapabilityId;
import link.e4steam.api.event.RuntimeReadyEvent;

public final class E4steamFriendsAddon implements E4steamAddonEntrypoint {

    @Override
    public AddonDescriptor descriptor() {
        // The LinkedHashSet keeps the capabilities in insertion order and drops duplicates.
        Set<CapabilityId> requested = new LinkedHashSet<>();
        requested.add(Capabilities.SESSION_OBSERVE);
        requested.add(Capabilities.IDENTITY_STEAM_PROFILE_READ);
        requested.add(Capabilities.STEAM_PROFILE_READ);
        requested.add(Capabilities.UI_CONTRIBUTE);
        return new AddonDescriptor(
                new AddonId("e4steam:friends"),
                "e4steam Friends",
                ApiVersion.parse("0.1.1"),
                new ApiVersionRange(ApiVersion.parse("1.0.0"), ApiVersion.parse("2.0.0")),
                Collections.emptyList(),
                requested,
                Collections.singleton(Capabilities.SESSION_OBSERVE));
    }

    @Override
    public void initialize(AddonContext context) {
        // The snapshot is read first so the state holds a value before any event arrives.
        E4steamFriendsState.runtime(context.api().runtime().snapshot());
        ApiResult<Subscription> subscription = context.api().events().subscribe(
                RuntimeReadyEvent.TYPE,
                event -> E4steamFriendsState.runtime(event.snapshot()));
        // The subscription is handed to the context's resources only on success. A failed
        // subscribe is ignored, so the first snapshot is then never replaced.
        if (subscription.isSuccess()) {
            context.resources().own(subscription.value().orElseThrow());
        }
    }
}
