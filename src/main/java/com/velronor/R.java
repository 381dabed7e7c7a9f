package com.velronor;

public final class R {
    private R(){}
}
