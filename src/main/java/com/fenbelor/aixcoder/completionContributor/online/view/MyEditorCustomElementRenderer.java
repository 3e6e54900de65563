/*
 * Renders one message string as an editor inlay. The text color is a gray picked by whether the
 * system background is dark, and it can be replaced by "fontColor" and "backgroundColor" fine-tune
 * entries given as comma-separated RGB. The editor font and its metrics are captured once, at
 * construction. Width is measured with those metrics, and painting draws the string in the font
 * color with a baseline that centers the glyph block in the editor line.
 */
package com.fenbelor.aixcoder.completionContributor.online.view;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorCustomElementRenderer;
import com.intellij.openapi.editor.Inlay;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.ui.Gray;
import com.fenbelor.aixcoder.core.EditorHelper;
import com.fenbelor.aixcoder.lib.CommonUtil;
import com.fenbelor.aixcoder.toolWindow.AiXcoderWindow;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class MyEditorCustomElementRenderer implements EditorCustomElementRenderer {

    final FontMetrics fontMetrics;

    final Font font;

    private final String message;
    private Color backgroundColor;
    private Color fontColor;

    // 构造函数
    public MyEditorCustomElementRenderer(String message, Editor editor) {
        this.message = message;

        if (AiXcoderWindow.isSysBgDark()) {
            this.backgroundColor = Gray._55;
            this.fontColor = new Color(120, 119, 121);
        } else {
            this.backgroundColor = Gray._245;
            this.fontColor = new Color(122, 121, 123);
        }
        // Only the "backgroundColor" key is checked, but "fontColor" is read whenever it is
        // present. Each value is split on commas, and its first three integers become red, green
        // and blue, so "40,40,40" yields Color(40,40,40).
        if (CommonUtil.getFineTunes().containsKey("backgroundColor")) {

            List<Integer> backgroundColor = Arrays.stream(
                    CommonUtil.getFineTunes().get("backgroundColor").split(",")).map(Integer::parseInt).collect(Collectors.toList());

            List<Integer> fontColor = Arrays.stream(
                    CommonUtil.getFineTunes().get("fontColor").split(",")).map(Integer::parseInt).collect(Collectors.toList());
            this.backgroundColor = new Color(backgroundColor.get(0),
                    backgroundColor.get(1),
                    backgroundColor.get(2));
            this.fontColor = new Color(fontColor.get(0),
                    fontColor.get(1),
                    fontColor.get(2));
        }

        EditorHelper editorHelper = new EditorHelper(editor);

        this.font = editorHelper.getFont();

        this.fontMetrics = editorHelper.getFontMetrics(font);
    }

    @Override
    public int calcWidthInPixels(@NotNull Inlay inlay) {
        // Empty text is given a width of 1 pixel rather than 0.
        if (message.isEmpty()) {
            return 1;
        }
        return (int) fontMetrics.getStringBounds(message, null).getWidth();
    }
    @Override
    public void paint(@NotNull Inlay inlay, @NotNull Graphics g, @NotNull Rectangle targetRegion, @NotNull TextAttributes textAttributes) {
        // Drawing uses a copy of the graphics context, so the font and color set below do not
        // carry over to the caller's context.
        Graphics2D g2 = (Graphics2D) g.create();
        EditorHelper editorHelper = new EditorHelper(inlay.getEditor());

        // 应用新的字体样式
        g2.setFont(EditorHelper.getFont(editorHelper.getEditor(), message));

        g2.setColor(fontColor);
        // 将文本绘制到 Graphics 对象中的指定位置
        // Draw text at the specified position on the Graphics object

        g2.drawString(message, targetRegion.x, targetRegion.y + getY(inlay.getEditor()));
    }

    /**
     * Returns the baseline offset from the inlay top: the visual height of "Alb" plus half of the
     * line space left over. With line height 20 and glyph height 12, f is 4 and the baseline sits
     * at 16.
     */
    private float getY(Editor editor) {
        int height = editor.getLineHeight();

        // 获取字符所占的高度
        // Get the height of the character
        double fontHeight = Math.ceil(this.font.createGlyphVector(fontMetrics.getFontRenderContext(), "Alb").getVisualBounds().getHeight());

        float f = (float) (height - fontHeight) / 2;


        return (float) (fontHeight + f);
    }

    /**
     * Returns the ceiling of the text's visual width in the editor font, so a width of 37.2 pixels
     * gives 38.0.
     */
    public static float getX(EditorHelper editor, String text) {

        return (float) Math.ceil(editor.getFont().createGlyphVector(editor.getFontMetrics(editor.getFont()).getFontRenderContext(), text).getVisualBounds().getWidth());
    }
}
