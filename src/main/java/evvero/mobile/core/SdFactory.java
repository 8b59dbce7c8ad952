/*
 * Registers classes under type names in a shared static map and instantiates them by name,
 * returning null on any failure.
 */
package evvero.mobile.core;

import java.util.HashMap;

public class SdFactory {
	protected static HashMap lookup = new HashMap();

		 public static void add(String type,Class aclass)
		 {
		       lookup.put(type,aclass);
		 }
		 public static Object create(String type)
		 { 
		      try 
		      {
		           return  ( (Class) lookup.get(type) ).newInstance();
		      }
		      catch(Exception e)
		      { return null; }
		 }
}
