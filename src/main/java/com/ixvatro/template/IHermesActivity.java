package com.ixvatro.template;

/**
 * Marks the trip guidance screen (HERMES), so that views shared with the trip screens can tell
 * where they are shown.
 */
public interface IHermesActivity {
}
