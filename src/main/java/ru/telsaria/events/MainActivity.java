/*
 * Runs the Capacitor web bridge, inheriting all behavior from BridgeActivity.
 */
package ru.telsaria.events;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {}
