/*
 * Checks the format of generated user ids and the permit test against a server version, as plain
 * JUnit without Android.
 */
package com.ixvatro.common.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SocialUtilsTest {

	@Test
	public void userIdIsSixGroupsEachWithItsCheckDigit() {
		for (int n = 0; n < 50; n++) {
			String id = SocialUtils.generateUserId();
			assertEquals(30, id.length());
			// Each of the six 5-character groups is four hex digits followed by a check digit
			// equal to the group's value mod 16. For example, a3f2 must be followed by 2.
			for (int i = 0; i < 30; i += 5) {
				int group = Integer.parseInt(id.substring(i, i + 4), 16);
				assertEquals(id, group % 16, Character.digit(id.charAt(i + 4), 16));
			}
		}
	}

	@Test
	public void permitsFollowTheServerVersionBits() {
		// FREETEXT holds at version 1 but not at 2, and ATTACHMENT holds at 3 but not at 1, which
		// fits a bit set in which 3 combines the bits of 1 and 2.
		assertTrue(SocialUtils.isAllowedTo(SocialUtils.Permit.FREETEXT, 1));
		assertFalse(SocialUtils.isAllowedTo(SocialUtils.Permit.ATTACHMENT, 1));
		assertFalse(SocialUtils.isAllowedTo(SocialUtils.Permit.FREETEXT, 2));
		assertTrue(SocialUtils.isAllowedTo(SocialUtils.Permit.ATTACHMENT, 3));
	}
}
