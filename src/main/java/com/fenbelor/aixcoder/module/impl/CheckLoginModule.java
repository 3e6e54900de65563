package com.fenbelor.aixcoder.module.impl;

import java.awt.GraphicsEnvironment;

import javax.swing.JDialog;

/**
 * Holds the sign-in dialog; JSWebView.login hides it once the page reports a signed-in user.
 * No dialog exists in a headless JVM.
 */
public class CheckLoginModule {

    public static final JDialog jDialog = GraphicsEnvironment.isHeadless() ? null : new JDialog((JDialog) null, "aiXcoder", false);
}
