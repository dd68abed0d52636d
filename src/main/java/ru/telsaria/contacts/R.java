package ru.telsaria.contacts;

public final class R {
    private R() {}
}
