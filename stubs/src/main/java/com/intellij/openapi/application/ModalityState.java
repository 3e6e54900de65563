// Stand-in for the IntelliJ Platform API: modality of a Swing-thread request (one state here).
package com.intellij.openapi.application;

public class ModalityState {
    public static final ModalityState NON_MODAL = new ModalityState();
}
