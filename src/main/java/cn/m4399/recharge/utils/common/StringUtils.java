package cn.m4399.recharge.utils.common;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.CharacterStyle;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StringUtils {

    /**
     * The text between the first match of the two patterns, or null when they are not found.
     */
    public static String extractSubstring(String src, String startRegex, String endRegex) {
        if (src == null) return null;
        Matcher m = Pattern.compile(startRegex + "(.*?)" + endRegex, Pattern.DOTALL).matcher(src);
        return m.find() ? m.group(1) : null;
    }

    public static int str2Int(String value, int fallback) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    public static double str2Double(String value, double fallback) {
        try {
            return Double.parseDouble(value.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    public static boolean isEmpty(CharSequence value) {
        return TextUtils.isEmpty(value);
    }

    public static boolean hasKeyword(String src, String keyword) {
        return src != null && keyword != null && src.contains(keyword);
    }

    /**
     * Puts value into the format's first placeholder and styles the value's part of the text.
     */
    public static SpannableStringBuilder sectionFormat(String value, String format,
                                                       CharacterStyle[] styles) {
        String text = String.format(format, value);
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        int start = format.indexOf('%');
        if (start >= 0) {
            // What follows the placeholder's 's' stands unchanged at the end of the text.
            int end = text.length() - (format.length() - format.indexOf('s', start) - 1);
            for (CharacterStyle style : styles) {
                ssb.setSpan(CharacterStyle.wrap(style), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return ssb;
    }
}
