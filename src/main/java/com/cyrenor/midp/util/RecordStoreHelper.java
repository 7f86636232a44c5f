/*
 * Static helpers for the MIDP record store. Loading the class opens or creates the "USERRMS" store
 * once; openStore returns null on failure and records a short reason that getLastError returns.
 * toBytes encodes an int in four big-endian bytes.
 */
package com.cyrenor.midp.util;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class RecordStoreHelper 
{
  private static RecordStore store;
  private static String[] names = null;
  private static int recordIndex = -1;
  private static String lastError;

  static
  {
    // If opening fails, store stays null and lastError holds the cause.
    if (store == null) store = openStore("USERRMS");
  }

  public static String getLastError() {
    return lastError;
  }

  public static String[] getNames() {
    return names;
  }

  // Big-endian byte representation of an int
  public static byte[] toBytes(int i)
  {
    byte[] result = new byte[4];

    for (int n = 0; n < 4; n++)
    {
      // Shifts of 24, 16, 8, 0 and the byte cast keep each octet; 258 becomes 0, 0, 1, 2.
      result[n] = (byte)(i >> (24 - (n * 8)));
    }

    return (result);
  }

  public static RecordStore openStore(String name)
  {
    RecordStore rs = null;

    // MIDP caps store names at 32 characters; longer names return null without setting lastError.
    if (name.length() > 32) return null;

    try
    {
      // true creates the store if it does not exist.
      rs = RecordStore.openRecordStore(name, true);
    }
    catch (InvalidRecordIDException invalidID)
    {
      lastError = "InvalidRecordID";
      return null;
    }
    catch (RecordStoreFullException storeFull)
    {
      lastError = "RecordStoreFull";
      return null;
    }
    catch (RecordStoreNotFoundException storeNotFound)
    {
      lastError = "RecordStoreNotFound";
      return null;
    }
    catch (RecordStoreNotOpenException storeNotOpen)
    {
      lastError = "RecordStoreNotOpen";
      return null;
    }
    catch (Exception e)
    {
      // e.getMessage() may be null, which appears as "null" in the text.
      lastError = name + e.getMessage() + "ppp";
      return null;
    }

    return (rs);
  }
}
