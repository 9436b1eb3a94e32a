package net.telreza.android.localnotificationplugin;

public final class R {
    private R() {
    }
}
