/*
 * Fixes, per origin of a back office command, the two flags that callers read through the getters,
 * and resolve maps a stored name back to its constant. Each constant sets both flags in its
 * constructor call, so a new source has to choose both.
 */
package se.tortevio.esl.backoffice;

/**
 * Where a back office command came from. The constant name is what the database stores.
 * Interactive sources wait for their result, so their label updates get the higher update
 * priority; file imports run as batches. Sources that always update send an item's labels even
 * when the item data did not change: an image sent through the image API, or an update asked for
 * in the store.
 */
public enum BackOfficeCommandSource {

    API(true, false),
    IMAGE_API(true, true),
    WEBINSTORE(true, true),
    PFI(false, false),
    TEXT_ADAPTER(false, false);

    private final boolean interactive;
    private final boolean alwaysUpdate;

    BackOfficeCommandSource(boolean interactive, boolean alwaysUpdate) {
        this.interactive = interactive;
        this.alwaysUpdate = alwaysUpdate;
    }

    public boolean isInteractive() {
        return interactive;
    }

    public boolean isAlwaysUpdate() {
        return alwaysUpdate;
    }

    /**
     * @return the source stored under this name, or null when the name is null or unknown
     */
    public static BackOfficeCommandSource resolve(String name) {
        // The match is on the exact constant name and is case sensitive: "API" resolves but "api"
        // gives null. A null name never matches, because name() is never null.
        for (BackOfficeCommandSource source : values()) {
            if (source.name().equals(name)) {
                return source;
            }
        }
        return null;
    }
}
