/*
 * Checks that runs of digits compare by value, so "a2" precedes "a10", while the letters before
 * them still decide first, putting "b1" after "a10".
 */
package com.valravio.library;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class NaturalOrderComparatorTest {

    @Test
    public void numbersInNamesSortByValue() {
        List<String> names = Arrays.asList("a10", "a2", "b1", "a1");
        Collections.sort(names, new NaturalOrderComparator());

        assertEquals(Arrays.asList("a1", "a2", "a10", "b1"), names);
    }
}
