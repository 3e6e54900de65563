// Stand-in for the IntelliJ Platform API: shows hints over editors and keeps the shown ones until hidden.
package com.intellij.codeInsight.hint;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.VisualPosition;
import com.intellij.ui.LightweightHint;

import java.awt.Point;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.swing.Timer;

public class HintManagerImpl {
    public static final short ABOVE = 1;
    public static final short UNDER = 2;

    private static final HintManagerImpl INSTANCE = new HintManagerImpl();

    private final List<LightweightHint> myHints = new CopyOnWriteArrayList<>();

    public static HintManagerImpl getInstance() {
        return INSTANCE;
    }

    /** Where a hint goes in the editor's content component: above or under the given position. */
    public static Point getHintPosition(LightweightHint hint, Editor editor, VisualPosition position, short constraint) {
        Point p = editor.visualPositionToXY(position);
        if (constraint == ABOVE) {
            return new Point(p.x, p.y - hint.getComponent().getPreferredSize().height);
        }
        return new Point(p.x, p.y + editor.getLineHeight());
    }

    /**
     * The flags, reviveOnEditorChange and position arguments are ignored here, so only the
     * timeout, hideHint or hideAllHints close the hint; in IntelliJ the flags also hide it on key
     * presses, caret moves or scrolling.
     */
    public void showEditorHint(LightweightHint hint, Editor editor, Point p, int flags, int timeout, boolean reviveOnEditorChange, short position) {
        hint.show(editor.getContentComponent(), p.x, p.y);
        myHints.add(hint);
        if (timeout > 0) {
            Timer timer = new Timer(timeout, e -> hideHint(hint));
            timer.setRepeats(false);
            timer.start();
        }
    }

    public void hideHint(LightweightHint hint) {
        myHints.remove(hint);
        hint.hide();
    }

    public void hideAllHints() {
        for (LightweightHint hint : myHints) {
            hideHint(hint);
        }
    }
}
