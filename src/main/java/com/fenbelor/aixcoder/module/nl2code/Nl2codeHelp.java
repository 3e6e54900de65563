/*
 * Shows a small popup near the caret with an image that accepts the suggestion when clicked and a
 * checkbox that turns the hint off. showHelp returns null and shows nothing when ConfigState says
 * the hint should not be shown. Otherwise it builds the panel from getJPanel and places it below
 * the suggestion, moving it above the caret when that point would fall below the editor's bottom
 * edge. The image click goes to RemoteView through the registered EditorHelper, and the checkbox
 * writes back into ConfigState.
 */
package com.fenbelor.aixcoder.module.nl2code;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.ui.popup.ComponentPopupBuilder;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.wm.impl.IdeFrameImpl;
import com.intellij.ui.awt.RelativePoint;
import com.intellij.ui.components.JBBox;
import com.fenbelor.aixcoder.completionContributor.online.view.RemoteView;
import com.fenbelor.aixcoder.config.ApplicationConfig;
import com.fenbelor.aixcoder.config.ConfigState;
import com.fenbelor.aixcoder.core.CurrentEditorImpl;
import com.fenbelor.aixcoder.core.EditorHelper;
import com.fenbelor.aixcoder.lib.CommonUtil;
import com.fenbelor.aixcoder.toolWindow.AiXcoderWindow;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Locale;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class Nl2codeHelp {
    public static JBPopup showHelp(Editor editor, String completion) {
        if(!ConfigState.getInstance().shouldShowShadeHint()){
            return null;
        }
        JBPopupFactory popupFactory = JBPopupFactory.getInstance();
        ComponentPopupBuilder componentPopupBuilder = popupFactory.createComponentPopupBuilder(getJPanel(), null);
        JBPopup popup = componentPopupBuilder.createPopup();
        // Adds the completion's line count to the caret's character offset; for example, a
        // three-line completion gives caret + 3.
        int offset = editor.getCaretModel().getOffset()+completion.trim().split("\n").length;
        Point cursor = CurrentEditorImpl.getCursor(offset, editor, popup);
        Window activeFrame=IdeFrameImpl.getActiveFrame();
        // The flip check runs only when there is an active IDE frame; otherwise the first computed
        // point is used as it is.
        if (activeFrame!=null){
            Point point = editor.getComponent().getLocationOnScreen();
            Dimension size = editor.getComponent().getSize();
            int bottom = point.y + size .height;
            // Both values are screen coordinates: the cursor point against the editor component's
            // on-screen top plus its height.
            if (cursor.y>bottom)
                cursor = CurrentEditorImpl.getCursorAbove(editor.getCaretModel().getOffset(), editor, popup);
        }
        popup.show(new RelativePoint(cursor));
        return popup;
    }

    public static JPanel getJPanel(){
        JPanel root = new JPanel();
        JBBox jbBox = JBBox.createVerticalBox();
        //插入代码
        JLabel insertCode = new JLabel();
        String imagePrefix="acceptTips";
        // Builds the icon file name from locale and theme; for example, a Chinese locale with a
        // dark background gives "acceptTips_zh_dark", and any other language gives "_en".
        if (Locale.getDefault().getLanguage().equals("zh")){
            imagePrefix+="_zh";
        }else
            imagePrefix+="_en";
        if (AiXcoderWindow.isBgDark())
            imagePrefix+="_dark";
        insertCode.setIcon(CommonUtil.findIcon("/icons/8.18/acceptTips/"+imagePrefix+".png"));

        insertCode.addMouseListener(new AIXMouseListener() {
            @Override
            public void mouseClicked(MouseEvent e) {
                EditorHelper editorHelper = ApplicationConfig.getInstance().getEditorHelper();
                // Nothing happens on click when no EditorHelper is registered.
                if (editorHelper!=null) {
                    RemoteView.clearOrInsertInlay(editorHelper,39 ,false);
                }
            }
        });


        //动作事件
        JCheckBox notTips = new JCheckBox(ApplicationConfig.getInstance().getGlobalization().getString("notTipsCheckBox"));
        // Stores the inverse of the checkbox state, so ticking "don't show" sets isShowShadeHint
        // to false.
        notTips.addActionListener(it->ConfigState.getInstance().isShowShadeHint=!notTips.isSelected());


        jbBox.add(insertCode);
        jbBox.add(notTips);
        root.add(jbBox);
        return root;
    }

    /**
     * Empty implementation of every MouseListener method, so the anonymous listener above only has
     * to override mouseClicked.
     */
    static class AIXMouseListener implements MouseListener {

        @Override
        public void mouseClicked(MouseEvent e) {

        }
        @Override
        public void mousePressed(MouseEvent e) {
        }
        @Override
        public void mouseReleased(MouseEvent e) {
        }
        @Override
        public void mouseEntered(MouseEvent e) {

        }
        @Override
        public void mouseExited(MouseEvent e) {

        }
    }


}
