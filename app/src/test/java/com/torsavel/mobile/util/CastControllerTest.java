/*
 * Checks CastController.toPinyin and the section rule built on it: Chinese characters become
 * space-separated lower-case syllables, and Latin text keeps its letters. The section is the
 * upper-cased first character if it is A to Z, else "#". A last test checks that getInstance
 * returns one shared object.
 */
package com.torsavel.mobile.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Runs with the plain android.app.Application in place of the app's own class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CastControllerTest {

    /** The audio list's section rule: the first letter of the pinyin form, else "#". */
    private static String section(String title) {
        // "Édith" gives "E", so toPinyin must turn É into a plain E or e; upper-casing alone would
        // leave É, which fails [A-Z].
        String first = CastController.getInstance().toPinyin(title).substring(0, 1).toUpperCase();
        return first.matches("[A-Z]") ? first : "#";
    }

    @Test
    public void chineseTitlesGroupByPinyinInitial() {
        assertEquals("zhong guo", CastController.getInstance().toPinyin("中国"));
        assertEquals("Y", section("音乐"));
        assertEquals("Z", section("周末"));
        assertEquals("B", section("北京欢迎你"));
        assertEquals("Y", section("月亮代表我的心"));
    }

    @Test
    public void latinTitlesKeepTheirLetter() {
        assertEquals("Yesterday", CastController.getInstance().toPinyin("Yesterday"));
        assertEquals("H", section("hello"));
        assertEquals("E", section("Édith"));
    }

    @Test
    public void otherTitlesFallIntoHash() {
        // Titles that start with a digit or a bracket get "#".
        assertEquals("#", section("1999"));
        assertEquals("#", section("(live)"));
    }

    @Test
    public void isOneSharedInstance() {
        assertSame(CastController.getInstance(), CastController.getInstance());
    }
}
