package uts.sdk.modules.utsCopyUri;

public final class R {
    private R() {}
}
