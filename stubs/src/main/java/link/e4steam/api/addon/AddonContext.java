package link.e4steam.api.addon;

import link.e4steam.api.E4steamApi;

/** Stand-in for what the e4steam core hands an addon: the API and the resources it owns for the addon. */
public interface AddonContext {
    E4steamApi api();

    Resources resources();

    interface Resources {
        void own(AutoCloseable resource);
    }
}
