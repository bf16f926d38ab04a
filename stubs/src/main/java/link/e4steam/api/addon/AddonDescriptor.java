package link.e4steam.api.addon;

import java.util.List;
import java.util.Set;

import link.e4steam.api.ApiVersion;
import link.e4steam.api.ApiVersionRange;
import link.e4steam.api.capability.CapabilityId;

/** Stand-in for an e4steam addon's descriptor. */
public record AddonDescriptor(AddonId id, String name, ApiVersion version, ApiVersionRange apiRange,
                              List<AddonId> dependencies, Set<CapabilityId> requested, Set<CapabilityId> required) {
}
