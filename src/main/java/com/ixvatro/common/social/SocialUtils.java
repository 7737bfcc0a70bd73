package com.ixvatro.common.social;

import java.security.SecureRandom;
import java.util.Random;

public class SocialUtils {
	// enumeration for permissions
	public enum Permit {
		FREETEXT, ATTACHMENT
	};

	
	/**
	 * Generates a random user ID which is used to identify a user at the social service.
	 *
	 * @return The user id String
	 */
	public static String generateUserId() {
		// Builds 30 hex characters as six groups. Each group is four zero-padded digits followed
		// by a check digit equal to the group value mod 16, which is its last digit. For example,
		// 0xaf gives "00af" plus "f".
		StringBuilder key = new StringBuilder();
		Random r = new SecureRandom();
		
		// 6 * 4 HexCharacters and 6 calculation characters 
		for (int i = 0; i < 6; i++) {
			String rdmHexNumber;
			rdmHexNumber = Integer.toHexString(r.nextInt(0x10000));
			int hexLength = rdmHexNumber.length();
			for (int j = 0; j < 4 - hexLength; j++) {
				rdmHexNumber = "0" + rdmHexNumber;
			}
			
			key.append(rdmHexNumber);
			key.append(Integer.toHexString(Integer.parseInt(rdmHexNumber, 16) % 16));
		}
		return key.toString();
	}

	/**
	 * Bit 0 of serverVersion enables free text and bit 1 enables attachments. For example, version
	 * 3 allows both and version 2 allows only attachments.
	 */
	public static boolean isAllowedTo(Permit permit, long serverVersion) {
		boolean allowed = true;
		if (permit == Permit.FREETEXT) {
			allowed = (Long.parseLong("1",2) & serverVersion) != 0;
		} else if (permit == Permit.ATTACHMENT) {
			allowed = (Long.parseLong("10",2) & serverVersion) != 0;
		} else {
			allowed = false;
		}
		return allowed;
	}
	
	
}
