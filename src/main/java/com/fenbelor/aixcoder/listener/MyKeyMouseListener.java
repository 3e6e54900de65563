/*
 * Reacts to key, mouse and input-method events in the editor by cancelling, discarding or
 * restarting remote code predictions. A key press that is not an accept key marks the pending
 * predictions stored under OnlinePredict_KEY as overridden, cancels the natural-language-to-code
 * task and clears the inline hints. Releasing Up or Down while a lookup is open calls predict for
 * the newly highlighted item. predict rejects unsuitable items and caret contexts, then builds a
 * type 9 OnlinePredict and puts it at the front of the editor's list. Static helpers read the text
 * around the caret inside a read action.
 */
package com.fenbelor.aixcoder.listener;

import com.google.common.collect.Sets;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupManager;
import com.intellij.codeInsight.lookup.impl.LookupImpl;
import com.intellij.codeInsight.template.impl.LiveTemplateLookupElement;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.KeyboardShortcut;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.impl.EditorImpl;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.TextRange;
import com.fenbelor.aixcoder.completionContributor.AnyLastCompletionContributor;
import com.fenbelor.aixcoder.completionContributor.online.predict.OnlinePredict;
import com.fenbelor.aixcoder.completionContributor.online.view.RemoteView;
import com.fenbelor.aixcoder.config.AixAppServiceConfig;
import com.fenbelor.aixcoder.config.ApplicationConfig;
import com.fenbelor.aixcoder.config.ConfigState;
import com.fenbelor.aixcoder.core.CurrentEditorImpl;
import com.fenbelor.aixcoder.core.EditorHelper;
import com.fenbelor.aixcoder.eventBus.adopt.AdoptLookupListener;
import com.fenbelor.aixcoder.lib.CommonUtil;
import com.fenbelor.aixcoder.module.common.bus.AnalysisBus;
import com.fenbelor.aixcoder.module.common.bus.BusFindAnyLastPackage;
import com.fenbelor.aixcoder.module.console.ConsoleWindow;
import com.fenbelor.aixcoder.module.nl2code.GenerateTasks;
import com.fenbelor.aixcoder.module.nl2code.Nl2codeHandler;
import com.fenbelor.aixcoder.module.stat.RemotePredictionExitCode;
import com.fenbelor.aixcoder.module.stat.RemotePredictionTracker;
import com.fenbelor.aixcoder.module.stat.RemoteType;
import com.fenbelor.aixcoder.predict.CommonPredict;
import com.fenbelor.aixcoder.core.FillElement;

import java.awt.event.InputMethodEvent;
import java.awt.event.InputMethodListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import javax.swing.KeyStroke;

import org.apache.commons.lang3.StringUtils;

public class MyKeyMouseListener implements KeyListener, MouseListener, InputMethodListener {

    /**
     * Per-editor list of OnlinePredict. predict creates and attaches it the first time it is
     * needed and keeps the newest entry at index 0. Key presses and lookup navigation empty the
     * list but leave the same list object attached to the editor.
     */
    public static final Key<List<OnlinePredict>> OnlinePredict_KEY = new Key<>("OnlinePredict_KEY");

    /**
     * Code of the last key pressed, shared by every instance because it is static. It stays -1
     * until the first press, and keyPressed skips the update while the plugin is disabled.
     */
    public static int keyCode = -1;

    @Override
    public void keyTyped(KeyEvent e) {
    }

    /**
     * Meta, Control, Tab and Right always count as accept keys. Any other key counts only when the
     * "custom_ack_tips_key" shortcut is registered and the key is either in COMP_KEYS or matches
     * one of that shortcut's keystrokes.
     */
    private boolean isInsertKey(KeyEvent e, EditorImpl editor) {
        boolean res = false;
        switch (e.getKeyCode()) {
            case KeyEvent.VK_META: // command
            case KeyEvent.VK_CONTROL:
            case KeyEvent.VK_TAB:
            case KeyEvent.VK_RIGHT:
                res = true;
                break;
            default:
                KeyboardShortcut insertKeyboardShortcut =
                        (KeyboardShortcut) ActionManager.getInstance().getKeyboardShortcut("custom_ack_tips_key");
                if (Objects.nonNull(insertKeyboardShortcut)) {
                    if (COMP_KEYS.contains(e.getKeyCode())) {
                        System.out.println("comp_keys : " + e.getKeyCode());
                        res = true;
                        break;
                    }
                    KeyStroke keyStroke = insertKeyboardShortcut.getFirstKeyStroke();
                    System.out.println("keyStore keycode : " + keyStroke.getKeyCode() + " event keycode : " + e.getKeyCode() + " event modifiersex " + e.getModifiersEx());
                    // Only the key codes are compared; the shortcut's own modifiers are not. Any
                    // held modifier satisfies the check, so with a keystroke on K, both Ctrl+K and
                    // Shift+K match.
                    if (keyStroke.getKeyCode() == e.getKeyCode() && e.getModifiersEx() != 0) {
                        res = true;
                        break;
                    }
                    keyStroke = insertKeyboardShortcut.getSecondKeyStroke();
                    if (Objects.nonNull(keyStroke)) {
                        System.out.println("keyStore keycode : " + keyStroke.getKeyCode() + " event keycode : " + e.getKeyCode() + " event modifiersex " + e.getModifiersEx());
                        if (keyStroke.getKeyCode() == e.getKeyCode() && e.getModifiersEx() != 0) {
                            res = true;
                            break;
                        }
                    }

                }
        }
        return res;
    }

    @Override
    public void keyPressed(KeyEvent e) {
        if (!ConfigState.getInstance().enabled) {
            return;
        }
        keyCode = e.getKeyCode();
        EditorHelper editorHelper = ApplicationConfig.getInstance().getEditorHelper();
        if (editorHelper == null || !(editorHelper.getEditor() instanceof EditorImpl)) {
            return;
        }
        EditorImpl e1 = (EditorImpl) editorHelper.getEditor();
        // Saved before the accept-key check, so accept keys also update it.
        modifiersEx = e.getModifiersEx();
        CommonUtil.first.clear(); // 初始化
        // Accept keys return here, so Tab or Right neither marks the predictions overridden nor
        // clears the inlays on screen.
        if (isInsertKey(e, e1)) {
            return;
        }

        // The predictions are marked before the list is cleared, so none drops out untracked. The
        // list object remains on the editor and predict adds to it again.
        List<OnlinePredict> onlinePredicts = OnlinePredict_KEY.get(editorHelper.getEditor());
        if (onlinePredicts != null) {
            onlinePredicts.forEach(CommonPredict::markOverrode);
            onlinePredicts.clear();
        }

        // Enter stops here when the editor has no nl2CodeHelpKey data: predictions are already
        // discarded, but the generation task keeps running and the inlays stay.
        if (KeyEvent.VK_ENTER==e.getKeyCode() && e1.getUserData(Nl2codeHandler.nl2CodeHelpKey)==null){
            return;
        }

        Nl2codeHandler.cancelTask(editorHelper.getEditor(), GenerateTasks.StopCode.KEY_DOWN);
        RemoteView.clearInlays(e1);

    }

    /**
     * Extended modifier mask of the last key press seen while enabled; -1 before that.
     */
    int modifiersEx = -1;
    public static int lastKeyChar;

    @Override
    public void keyReleased(KeyEvent e) {
        // Recorded before the enabled check, so it follows every release even when the plugin is
        // off.
        lastKeyChar = e.getKeyChar();
        if (!ConfigState.getInstance().enabled) {
            return;
        }
        EditorHelper editorHelper = ApplicationConfig.getInstance().getEditorHelper();
        if (editorHelper == null || !(editorHelper.getEditor() instanceof EditorImpl)) {
            return;
        }
        EditorImpl e1 = (EditorImpl) editorHelper.getEditor();
        // Only Up and Down re-predict, and IsActiveLookup is false when the highlighted item is a
        // FillElement of type 3. The old status, predictions and inlays are reset before the new
        // request.
        if (IsActiveLookup(e1) && (e.getKeyCode() == KeyEvent.VK_DOWN || e.getKeyCode() == KeyEvent.VK_UP)) {
            e1.putUserData(RemoteView.PREDICT_STATUS, null);
            List<OnlinePredict> onlinePredicts = OnlinePredict_KEY.get(e1);
            if (onlinePredicts != null) {
                onlinePredicts.forEach(CommonPredict::markOverrode);
                onlinePredicts.clear();
            }
            RemoteView.clearInlays(e1);

            LookupImpl lookup = (LookupImpl) LookupManager.getActiveLookup(e1);
            // This may be null when nothing is highlighted; predict treats a null item as an exit
            // case.
            LookupElement lookupElement = lookup.getList().getSelectedValue();
            predict(lookupElement, "", e1, lookup);
        }
    }

    final boolean keyPressedLookupEx = false;


    /**
     * Opens a tracker of type L, and each early return reports its own exit code. When
     * itemSelected equals "itemSelected", the prefix work is skipped and prefix and select stay
     * "". keyReleased passes "", so prefix matching runs.
     */
    public void predict(LookupElement item, String itemSelected, EditorImpl editor, LookupImpl lookup) {
        RemotePredictionTracker tracker = RemotePredictionTracker.track(editor, RemoteType.L);
        if (item == null || (item instanceof LiveTemplateLookupElement)) {
            tracker.exit(RemotePredictionExitCode.CHOSE_LIVE_TEMPLATE);
            return;
        }
        if (item.getObject() instanceof FillElement) {
            int type1 = ((FillElement) item.getObject()).getType();
            // FillElement types 3 and 0 never start a prediction.
            if (3 == type1 || 0 == type1) {
                tracker.exit(RemotePredictionExitCode.LONG_FILL_OR_FORCE_SORTED);
                return;
            }
        }
        String text = item.getLookupString();
        try {
            String prefix = "";
            String select = "";
            if (!"itemSelected".equals(itemSelected)) {
                prefix = AdoptLookupListener.prefix(lookup, item);
                if (prefix == null) {
                    ConsoleWindow.consoleLog(lookup.getProject(), "无法获取prefix不重新发起预测");
                    tracker.exit(RemotePredictionExitCode.CANNOT_GET_PREFIX);
                    return;
                }
                // Round-trips the lookup string through UTF-8 bytes and the platform default
                // charset. An UnsupportedEncodingException would land in the outer catch.
                String s = new String(text.getBytes("UTF-8"));
                if (!s.toLowerCase(Locale.ROOT).startsWith(prefix.toLowerCase(Locale.ROOT))) {
                    tracker.exit(RemotePredictionExitCode.PREFIX_NOT_MATCH);
                    return;
                }
                // Splits the lookup string into the part already typed and the rest. For example,
                // text "toString" with prefix "tos" gives select "ring".
                if (prefix.length() < text.length()) {
                    select = text.substring(prefix.length());
                    if (!item.getClass().getName().contains("AutoCompletionPolicy$PolicyDecorator")) {
                        // Takes the item's casing for the typed part, so "tos" becomes "toS".
                        // Items whose class name contains PolicyDecorator keep the prefix as
                        // typed.
                        prefix = text.substring(0, prefix.length());
                    }
                }
            }
            // Any one of these aborts the prediction. They cover the caret inside a word, a letter
            // right after the caret, a blank remainder, a remainder ending in ";", an item ending
            // in ".", a ";" before the caret, or AnyLastCompletionContributor.extracted.
            // Evaluation short-circuits left to right.
            if (isCharBetween(editor)
                    || isAfterCharAZ(editor)
                    || (select.length() > 0 && StringUtils.isBlank(select))
                    || select.endsWith(";")
                    || text.endsWith(".")
                    || ";".equals(beforeChar(editor, 1))
                    || isCharBetween(editor)
                    || isAfterCharAZ(editor)
                    || AnyLastCompletionContributor.extracted(editor)
            ) {
                tracker.exit(RemotePredictionExitCode.L_CONDITIONS_NOT_MET);
                return;
            }

            // Stays null when the analysis bus is off and is still sent as tempAddImport.
            String qualifiedName = null;
            if (AnalysisBus.getInstance().isEnable()) {
                BusFindAnyLastPackage loopElement = new BusFindAnyLastPackage(item);
                AnalysisBus.getInstance().getBus().post(loopElement);
                qualifiedName = loopElement.getQualifiedName();
            }
            if (AixAppServiceConfig.getInstance().isEnterpriseOrPro(editor)) {
                CurrentEditorImpl currentEditor = new CurrentEditorImpl(editor);

                // Builds the request as if the remainder were already typed. With "s.toS" before
                // the caret and select "ring", the text sent is "s.toSring".
                if (!"itemSelected".equals(itemSelected)) {
                    currentEditor.setSelectText(select);
                    currentEditor.setPrefix(prefix);
                    currentEditor.setBeforeCursorText(currentEditor.getBeforeCursorText() + select);
                }
                OnlinePredict onlinePredict = new OnlinePredict(currentEditor);
                onlinePredict.setType(9);
                onlinePredict.addParameter("noCurrent", "true");
                onlinePredict.addParameter("tempAddImport", qualifiedName);
                OnlinePredict.predict(editor, onlinePredict, false);

                List<OnlinePredict> onlinePredicts = OnlinePredict_KEY.get(editor);
                if (onlinePredicts == null) {
                    onlinePredicts = new ArrayList<>();
                    OnlinePredict_KEY.set(editor, onlinePredicts);
                }
                // Index 0 keeps the list newest-first.
                onlinePredicts.add(0, onlinePredict);
            }
        } catch (Exception e) {
            // Any exception, including from the encoding step, is only printed and no tracker exit
            // is recorded.
            e.printStackTrace();
        }
    }

    @Override
    public void mouseClicked(MouseEvent awtEvent) {
        EditorHelper editorHelper = ApplicationConfig.getInstance().getEditorHelper();
        if (editorHelper == null) {
            return;
        }
        if (OnlinePredict_KEY.get(editorHelper.getEditor()) != null) {
            OnlinePredict_KEY.get(editorHelper.getEditor()).forEach(CommonPredict::markOverrode);
        }
        if (editorHelper.getEditor() instanceof EditorImpl) {
            Nl2codeHandler.cancelTask(editorHelper.getEditor(), GenerateTasks.StopCode.CLICK);
            // Clicks whose source class name contains HeavyWeightWindow leave the inlays in place;
            // every other click clears them with the false flag.
            if (!awtEvent.getSource().getClass().getName().contains("HeavyWeightWindow")) {
                RemoteView.clearInlays((EditorImpl) editorHelper.getEditor(), false);
            }
        }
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

    /**
     * False when the caret is at the start or end of the document, or right after ".". Otherwise
     * it is true when the next character is "." or "|", or when the next character is an ASCII
     * letter and the previous one is not blank. Examples: "a|b" gives true, "a.|b" gives false, "
     * |b" gives false.
     */
    public static boolean isCharBetween(EditorImpl editor) {
        return ApplicationManager.getApplication().runReadAction((Computable<Boolean>) () -> {
            String text = editor.getDocument().getText();
            int offset = editor.getCaretModel().getOffset();
            if (text.length() > offset && offset != 0) {
                String s = text.substring(offset - 1, offset);
                String s1 = text.substring(offset, offset + 1);
                if (s.equals(".")) {
                    return false;
                }
                if (!s1.equals(".") && !s1.equals("|")) {
                    if (!s1.matches("[a-zA-Z]")) {
                        return false;
                    }
                    return StringUtils.isNotBlank(s) && StringUtils.isNotBlank(s1);
                }
                return true;
            }
            return false;
        });
    }

    /**
     * True only when the character at the caret is an ASCII letter; false at the end of the
     * document.
     */
    public static boolean isAfterCharAZ(EditorImpl editor) {
        return ApplicationManager.getApplication().runReadAction((Computable<Boolean>) () -> {
            String text = editor.getDocument().getText();
            int offset = editor.getCaretModel().getOffset();
            if (text.length() <= offset) {
                return false;
            }
            String s1 = text.substring(offset, offset + 1);
            return s1.matches("[a-zA-Z]");
        });
    }

    /**
     * Returns the size characters before the caret. It gives "" at offset 0 or on an empty
     * document. When fewer than size characters precede the caret, substring throws and the catch
     * also gives "".
     */
    public static String beforeChar(EditorImpl editor, int size) {
        return ApplicationManager.getApplication().runReadAction((Computable<String>) () -> {
            try {
                String text = editor.getDocument().getText();
                int offset = editor.getCaretModel().getOffset();
                if (offset == 0 || text.length() == 0) {
                    return "";
                }
                return text.substring(offset - size, offset);
            } catch (Exception e) {
                return "";
            }
        });
    }

    public static String afterChar(EditorImpl editor, int size) {
        return ApplicationManager.getApplication().runReadAction((Computable<String>) () -> {
            try {
                String text = editor.getDocument().getText();
                int offset = editor.getCaretModel().getOffset();
                // Gives "" unless more than size characters follow the caret. With length 5,
                // offset 3 and size 2, the check 5 <= 5 yields "" even though two characters
                // remain.
                if (text.length() <= (offset + size)) {
                    return "";
                }
                return text.substring(offset, offset + size);
            } catch (Exception e) {
                return "";
            }
        });
    }

    /**
     * True when the text between the last line break before the caret and the caret is whitespace
     * only; the break itself counts as blank.
     */
    private boolean isNullLine(EditorImpl editor) {
        return ApplicationManager.getApplication().runReadAction((Computable<Boolean>) () -> {
            String text = editor.getDocument().getText(new TextRange(0, editor.getCaretModel().getOffset()));
            String substring = text.substring(text.lastIndexOf("\n"));

            return StringUtils.isBlank(substring);
        });
    }

    /**
     * True when the typed character is ";", "/", ":", "'" or "}".
     */
    public boolean notPredictChar(KeyEvent keyEvent) {
        List<String> strings = Arrays.asList(";", "/", ":", "'", "}");
        return strings.contains(String.valueOf(keyEvent.getKeyChar()));
    }

    /**
     * False only when the fine-tune map holds "closePopupPredict" with the exact string "true"; a
     * missing key or any other value gives true.
     */
    public static boolean isPopupPredict() {
        if (CommonUtil.getFineTunes().containsKey("closePopupPredict")
                && "true".equals(CommonUtil.getFineTunes().get("closePopupPredict")))
            return false;
        return true;
    }

    /**
     * Instance field that isInsertKey reads only when the custom accept shortcut is registered.
     * Shift or Alt alone counts as an accept key only then.
     */
    private Set<Integer> COMP_KEYS = Sets.newHashSet(KeyEvent.VK_SHIFT, KeyEvent.VK_CONTROL, KeyEvent.VK_ALT);

    /**
     * True whenever a lookup is active, whether or not an item is highlighted. The only exception
     * is a highlighted FillElement of type 3.
     */
    public static boolean IsActiveLookup(EditorImpl e) {
        LookupImpl activeLookup = (LookupImpl) LookupManager.getActiveLookup(e);
        if (activeLookup != null) {
            LookupElement lookupElement = activeLookup.getList().getSelectedValue();

            if (lookupElement != null) {
                //当选中待填充时不在打开lookup
                if (lookupElement.getObject() instanceof FillElement) {
                    int type1 = ((FillElement) lookupElement.getObject()).getType();
                    return 3 != type1;
                }
                return true;
            }
            return true;
        }
        return false;
    }

    @Override
    public void inputMethodTextChanged(InputMethodEvent e) {
        Editor currentFocusEditor = MyFocusListener.getCurrentFocusEditor();
        // Only committed IME characters act here, not text still being composed. The editor comes
        // from MyFocusListener rather than EditorHelper, and predictions are not marked
        // overridden.
        if (currentFocusEditor != null&& e.getCommittedCharacterCount()>0) {
            Nl2codeHandler.cancelTask(currentFocusEditor, GenerateTasks.StopCode.KEY_DOWN);
            RemoteView.clearInlays(currentFocusEditor);
        }
    }

    @Override
    public void caretPositionChanged(InputMethodEvent event) {

    }
}
