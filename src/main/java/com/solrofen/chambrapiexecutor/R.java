package com.solrofen.chambrapiexecutor;

public final class R {
    private R() {}
}
