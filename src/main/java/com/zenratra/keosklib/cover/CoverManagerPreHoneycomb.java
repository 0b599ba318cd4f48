package com.zenratra.keosklib.cover;

/**
 * The cover manager before Honeycomb: the same as CoverManagerActionBar, whose base gives the
 * action bar there.
 */
public class CoverManagerPreHoneycomb extends CoverManagerActionBar {
}
