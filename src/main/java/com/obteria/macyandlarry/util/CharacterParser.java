package com.obteria.macyandlarry.util;

import android.icu.text.Transliterator;

/**
 * Turns Chinese text into lower-case pinyin without tones or spaces, e.g. "张三" gives "zhangsan";
 * other characters are kept. Used as the sort key of contacts.
 */
public class CharacterParser {
    private static CharacterParser instance;
    private Transliterator transliterator;

    public static synchronized CharacterParser getInstance() {
        if (instance == null) {
            instance = new CharacterParser();
        }
        return instance;
    }

    private CharacterParser() {
        try {
            transliterator = Transliterator.getInstance("Han-Latin; Latin-ASCII; Lower");
        } catch (Throwable e) {
            transliterator = null;
        }
    }

    public String getSelling(String chs) {
        if (chs == null) {
            return "";
        }
        if (transliterator == null) {
            return chs.toLowerCase();
        }
        return transliterator.transliterate(chs).replace(" ", "");
    }
}
