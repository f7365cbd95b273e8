/*
 * Exposes one fixed sender id through a static getter and keeps no other state.
 */
package com.calvotor.pnote;

/**
 * Holds the game's GCM sender id, the project number of its Google API project.
 */
public class PnoteUtil {
	private static final String SENDER_ID = "000000000000";

	public static String GetSenderID() {
		return SENDER_ID;
	}
}
