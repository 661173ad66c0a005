package com.valravio.library;

import java.util.Comparator;

public final class NaturalOrderComparator implements Comparator<Object> {
    private static char charAt(String s, int i) {
        return i >= s.length() ? '\u0000' : s.charAt(i);
    }

    @Override
    public final int compare(Object obj1, Object obj2) {
        String string1 = obj1.toString();
        String string2 = obj2.toString();
        int i1 = 0;
        int i2 = 0;
        int ret;
        while (true) {
            int count2 = 0;
            char char1 = charAt(string1, i1);
            char char2 = charAt(string2, i2);
            int count1 = 0;

            // skip over leading spaces or zeros
            while (Character.isSpaceChar(char1) || char1 == '0') {
                if (char1 == '0') {
                    count1++;
                } else {
                    // Only count the number of zeroes leading the last number compared
                    count1 = 0;
                }
                char1 = charAt(string1, ++i1);
            }

            while (Character.isSpaceChar(char2) || char2 == '0') {
                if (char2 == '0') {
                    count2++;
                } else {
                    // Only count the number of zeroes leading the last number compared
                    count2 = 0;
                }
                char2 = charAt(string2, ++i2);
            }

            // Both sides start a number: the longer digit run wins, otherwise the first differing digit decides
            if (Character.isDigit(char1) && Character.isDigit(char2)) {
                String rest1 = string1.substring(i1);
                String rest2 = string2.substring(i2);
                ret = 0;
                int pos1 = 0;
                int pos2 = 0;
                while (true) {
                    char digit1 = charAt(rest1, pos1);
                    char digit2 = charAt(rest2, pos2);

                    if (!Character.isDigit(digit1) && !Character.isDigit(digit2)) {
                        break;
                    }

                    if (!Character.isDigit(digit1)) {
                        ret = -1;
                        break;
                    }

                    if (!Character.isDigit(digit2)) {
                        ret = 1;
                        break;
                    }

                    if (digit1 < digit2) {
                        if (ret == 0) {
                            ret = -1;
                        }
                    } else if (digit1 > digit2) {
                        if (ret == 0) {
                            ret = 1;
                        }
                    } else if (digit1 == 0 && digit2 == 0) {
                        break;
                    }
                    pos1++;
                    pos2++;
                }
                if (ret != 0) {
                    return ret;
                }
            }

            if (char1 == 0 && char2 == 0) {
                return count1 - count2;
            }

            if (char1 < char2) {
                return -1;
            }

            if (char1 > char2) {
                return 1;
            }

            i1++;
            i2++;
        }
    }
}
