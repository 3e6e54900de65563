// Stand-in for the IntelliJ Platform API: the colour scheme in use (one plain light scheme with a monospaced font).
package com.intellij.openapi.editor.colors;

import java.awt.Color;
import java.awt.Font;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EditorColorsManager {
    private static final EditorColorsManager INSTANCE = new EditorColorsManager();

    private final EditorColorsScheme myScheme = new Scheme("Default", Font.MONOSPACED, 13);

    public static EditorColorsManager getInstance() {
        return INSTANCE;
    }

    public EditorColorsScheme getGlobalScheme() {
        return myScheme;
    }

    public EditorColorsScheme getSchemeForCurrentUITheme() {
        return myScheme;
    }

    private static final class Scheme implements EditorColorsScheme {
        private final String myName;
        private final String myFontName;
        private final int myFontSize;
        private final Map<String, Color> myColors = new ConcurrentHashMap<>();

        Scheme(String name, String fontName, int fontSize) {
            myName = name;
            myFontName = fontName;
            myFontSize = fontSize;
        }

        @Override
        public Color getColor(ColorKey key) {
            // Nothing ever puts a colour into myColors here, so every key gives its default
            // colour; a platform scheme keeps its own colour for the keys it defines.
            Color color = myColors.get(key.getExternalName());
            return color != null ? color : key.getDefaultColor();
        }

        @Override
        public Color getDefaultBackground() {
            return Color.WHITE;
        }

        @Override
        public Color getDefaultForeground() {
            return Color.BLACK;
        }

        @Override
        public String getEditorFontName() {
            return myFontName;
        }

        @Override
        public int getEditorFontSize() {
            return myFontSize;
        }

        @Override
        public Font getFont(EditorFontType type) {
            return new Font(myFontName, type.getStyle(), myFontSize);
        }
    }
}
