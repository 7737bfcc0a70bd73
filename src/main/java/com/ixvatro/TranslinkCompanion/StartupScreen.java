/*
 * Registers TranslinkActivity as the main class for the inherited template startup screen.
 */
package com.ixvatro.TranslinkCompanion;

public class StartupScreen extends com.ixvatro.template.StartupScreen {
    public StartupScreen() {
        setMainClass(TranslinkActivity.class);
    }
}
