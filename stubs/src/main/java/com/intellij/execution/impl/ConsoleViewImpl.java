// Stand-in for the IntelliJ Platform API: a console view panel.
package com.intellij.execution.impl;

import javax.swing.JPanel;

public class ConsoleViewImpl extends JPanel {
}
