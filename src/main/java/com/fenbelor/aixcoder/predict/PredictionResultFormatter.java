/*
 * Re-indents a multi-line model completion so it lines up with the code at the cursor. The editor
 * overload reads the tab size inside a read action and passes the text before the offset to the
 * pure overload. That overload takes a base indent from the cursor's line, then walks the
 * completion line by line, widening the indent after lines that open a block and narrowing it on
 * closing braces.
 */
package com.fenbelor.aixcoder.predict;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.text.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;

/**
 * 模型预测结果格式化
 */
public class PredictionResultFormatter {


    private PredictionResultFormatter() {
    }

    public static String format(Project project, String doc, Editor _editor, int offset, List<String> r_completion, AtomicInteger headLength) {

        int tabWidth = ApplicationManager.getApplication().runReadAction((Computable<Integer>) () -> _editor.getSettings().getTabSize(project));
        String str = _editor.getDocument().getText().substring(0, offset);

        return format(tabWidth, str, doc, r_completion, headLength);

    }

    public static String format(int tabWidth, String str, String doc, List<String> r_completion, AtomicInteger headLength) {

        List<String> all = new ArrayList<>();
        // String.split drops trailing empty strings, so a final newline in doc is handled at the
        // return instead.
        String[] split = doc.split("\n");

        // When there is no newline, lastIndexOf gives -1 and the whole text is kept as the cursor
        // line.
        str = str.substring(str.lastIndexOf("\n") + 1);

        // 处理 tab 为四个空格
        str = str.replaceAll("\t", "    ");
        StringBuilder indentation = new StringBuilder(str);
        // An all-whitespace prefix is kept as the indent, and a prefix with no surrounding
        // whitespace gives no indent; otherwise the leading whitespace is measured. For example "
        // int x =" gives four spaces.
        if (indentation.toString().trim().length() > 0) {
            if (indentation.length() == indentation.toString().trim().length()) {
                indentation.delete(0, indentation.length());
            } else {
                // 计算行首空白的宽度作为缩进
                int length = indentation.length();
                int k = 0;
                String s = indentation.toString();
                for (int i = 0; i < length; i++) {
                    String s1 = String.valueOf(s.charAt(i));
                    if (StringUtils.isNotBlank(s1)) {
                        break;
                    } else {
                        if (s.charAt(i) == '\t') {
                            k += 4;
                        } else {
                            k++;
                        }
                    }
                }
                indentation = new StringBuilder(StringUtil.repeatSymbol(' ', k));
            }
        }

        Integer onelineIfIndex = null;
        for (int i = 0; i < split.length; i++) {
            String s = split[i];
            // The first line continues the cursor line, so it is never trimmed or prefixed.
            if (i != 0) {
                s = s.trim();

                // A line that starts or ends with } closes one level by removing one tab size of
                // spaces. A line ending in {} leaves the indent unchanged.
                if ((s.startsWith("}") || s.endsWith("}"))
                    && !s.endsWith("{}")
                    && indentation.length() >= tabWidth) {
                    indentation.delete(indentation.length() - tabWidth, indentation.length());
                }
                // 无花括号的单行 if/else 体结束后回退缩进
                if (onelineIfIndex != null && onelineIfIndex == i - 2) {
                    onelineIfIndex = null;
                    if (indentation.length() >= tabWidth) {
                        indentation.delete(indentation.length() - tabWidth, indentation.length());
                    }
                }

                s = indentation + s;

                // When there is exactly one expected completion and it equals the trimmed last
                // line, headLength grows by that line's indented length plus one for the joining
                // newline.
                if (i == split.length - 1 && r_completion.size() == 1) {
                    if (r_completion.get(0).equals(s.trim())) {
                        headLength.addAndGet(s.length() + 1);
                    }
                }

            }
            // A line ending in { is checked first, so a braced if never sets the one-line marker.
            if (s.endsWith("{")) {
                indentation.append(StringUtil.repeatSymbol(' ', tabWidth));
            } else if (s.trim().startsWith("if ") || s.trim().startsWith("if(")
                    || s.trim().startsWith("else if ") || s.trim().startsWith("else if(")
                    || s.trim().equals("else")) {
                onelineIfIndex = i;
                indentation.append(StringUtil.repeatSymbol(' ', tabWidth));
            }
            all.add(s);
        }
        // A trailing newline in doc is restored and followed by the indent in force after the last
        // line.
        return String.join("\n", all) + (doc.endsWith("\n") ? "\n" + StringUtil.repeatSymbol(' ', indentation.length()) : "");
    }

}
