package com.solrofen.nativeaudioplayer;

public final class R {
    private R() {}
}
