/*
 * Holds the channel tag that SDKDelegate passes to extra-payment and order context strings.
 */
package com.dravirel.smqy;

public class SyConfig 
{
	public static String channel = "lz_eyou_hero_en";
}
