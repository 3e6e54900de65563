/*
 * Keeps a buffer of the keys the user has just typed, which callers read back through keyString.
 * keyPressed appends letters and dots taken from key events, backWalk removes the last character,
 * and reWalk either replaces the whole buffer with a new first letter (sometimes followed by a
 * token) or empties it when no key is given. currentButton holds the last key passed to reWalk.
 */
package com.fenbelor.aixcoder.module.impl;

import com.intellij.openapi.application.ApplicationManager;
import com.fenbelor.aixcoder.lib.CommonUtil;

import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/*
 * @desc ：统计用户的连续输入，根据条件重置
 */
@Component
public class KeyCount {

    /**
     * 中断下标
     */
    private List<Integer> breakKey = Arrays.asList(
            KeyEvent.VK_SHIFT,
            KeyEvent.VK_ENTER,
            KeyEvent.VK_CAPS_LOCK,
            KeyEvent.VK_DOWN,
            KeyEvent.VK_UP,
            KeyEvent.VK_ALT,
            KeyEvent.VK_CONTROL
    );

    /**
     * 有效输入
     */
    private List<Integer> specialKey = Arrays.asList(
            KeyEvent.VK_AT);

    private Logger logger = LoggerFactory.getLogger(getClass());

    private int size;

    /**
     * 记录连续敲下的key(caret)
     */
    private StringBuffer sb = new StringBuffer();

    private String currentButton = null;

    public String getCurrentButton() {
        return currentButton;

    }

    public void add(String v) {
        sb.append(v);
    }

    public void delete(int start, int end) {
        sb.delete(start, end);
    }

    public String keyString() {

        return sb.toString();
    }

    public void reWalk(String current, String token) {
        currentButton = current;
        if (StringUtils.isNotEmpty(current)) {
            //记录第一个按键
            if (!CommonUtil.isMatch("[a-zA-Z]", current)) {
                // When the key is not a letter, the buffer is left unchanged, but currentButton
                // has already been set above.
                return;
            }
            // s keeps the old content, so the token is appended only when the buffer was empty
            // before this call and the idle time is above 500. For example, an empty buffer with
            // current "a" and token "bc" becomes "abc".
            String s = sb.toString();
            sb.delete(0, sb.length());
            sb.append(current);
            //追加token
            if (StringUtils.isNotEmpty(token) && StringUtils.isEmpty(s) && ApplicationManager.getApplication().getIdleTime() > 500) {
                sb.append(token);
            }

        } else {
            sb.delete(0, sb.length());
        }

    }

    public void backWalk() {
        if (sb.length() == 0) {
            return;
        }
        if (sb.length() == 1) {
            sb.delete(0, sb.length());
        } else {
            sb.delete(sb.length() - 1, sb.length());
        }

        logger.info("KeyCount -> backWalk :{}", keyString());
    }

    public void keyPressed(KeyEvent e) {


        //忽略大小写
        if (e.getKeyCode() == KeyEvent.VK_SHIFT) {
            return;
        }

        String key = String.valueOf(e.getKeyChar());
        // Blank characters are ignored. A non-blank key is appended only if isMatch_new accepts it
        // against the letter pattern or it is ".", and it is logged in both cases.
        if(StringUtils.isNotBlank(key)) {
            if (CommonUtil.isMatch_new("[a-zA-Z]", key) || ".".equals(key)) {
                sb.append(key);
            }
            logger.info("KeyCount -> keyPressed :{}", keyString());
        }
    }
}
