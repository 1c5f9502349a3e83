/*
 * Stand-in for the phone maker's UI API (com.nokia.mid.ui), which no registry serves: a small
 * working replacement over MIDP 2.0 with only the members the game calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * A plain MIDP Canvas; the game sets full-screen mode itself.
 */
public abstract class FullCanvas extends Canvas {
}
