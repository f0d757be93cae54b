/*
 * Mutable holder pairing a source and a destination KeyRegion, each with a region id and key id,
 * with a KeyAttr of byte attributes, a length and a preallocated 32-byte key buffer.
 */
package com.obmelio.ddiinterface.struct;

public class KeyCipherInfo {
	public KeyRegion src = new KeyRegion();
	public KeyRegion dest = new KeyRegion();
	public KeyAttr   keyattr = new KeyAttr();
	     
	public static class KeyRegion{
	     public int regionid;
	     public int keyid;
	    }
	     
	public static class KeyAttr{
	     public byte algid;
	     public byte purpose;
	     public byte keyarch;
	     public byte reserved;    
	     public int keylen;
	
	     public byte [] keydata = new byte[32];
	    }
	}
