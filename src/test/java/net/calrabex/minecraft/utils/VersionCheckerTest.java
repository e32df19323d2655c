/*
 * Asserts that isNewer(a, b) compares dotted parts as numbers, so 1.10.0 beats 1.9.3, while 1.0
 * versus 1.0.0 and 1.0.0 versus 1.0.0-SNAPSHOT are not newer.
 */
package net.calrabex.minecraft.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VersionCheckerTest {
    @Test
    void comparesVersionsNumberByNumber() {
        assertTrue(VersionChecker.isNewer("1.10.0", "1.9.3"));
        assertTrue(VersionChecker.isNewer("1.0.1", "1.0"));
        assertFalse(VersionChecker.isNewer("1.0", "1.0.0"));
        assertFalse(VersionChecker.isNewer("1.0.0", "1.0.0-SNAPSHOT"));
        assertFalse(VersionChecker.isNewer("0.9.9", "1.0.0"));
    }
}
