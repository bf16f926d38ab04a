package link.e4steam.api.addon;

/** Stand-in for the e4steam addon entrypoint, found by the core through ServiceLoader. */
public interface E4steamAddonEntrypoint {
    AddonDescriptor descriptor();

    void initialize(AddonContext context);
}
