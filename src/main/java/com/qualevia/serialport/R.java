package com.qualevia.serialport;

public final class R {
}
