/*
 * Holds a fixed table from integer platform ids to display names and answers whether an id is in
 * it, taking the id as a boxed Integer, a primitive int or a String. All three isValid overloads
 * end in a HashMap key lookup; they differ only in how the input becomes an Integer and how null
 * or unparsable input is handled. getDescription returns the stored name for an id.
 */
package com.oracle.glcm.patch.auto.db.product.validation.data;

import java.util.HashMap;
import java.util.Map;

public class ValidPlatforms
{
   /**
    * Filled once in the static block; no method here changes it afterwards. Each value begins with
    * a space, and getDescription passes that space through unchanged.
    */
   private static Map<Integer, String> map = new HashMap<Integer, String>();

   static
   {
      map.put(293, " Apple Mac OS X (Intel)");
      map.put(421, " Apple Mac OS X (PowerPC)");
      map.put(512, " Apple iOS");
      map.put(516, " Embedded Linux ARM");
      map.put(294, " Embedded Linux SH4");
      map.put(517, " Embedded Linux on POWER Systems");
      map.put(515, " Embedded Linux x86");
      map.put(296, " Embedded Linux xScale");
      map.put(228, " FreeBSD - x86");
      map.put(361, " Fujitsu BS2000/OSD (S series)");
      map.put(312, " Fujitsu BS2000/OSD (SQ series)");
      map.put(285, " Fujitsu BS2000/OSD (SX series)");
      map.put(504, " Fujitsu MSP-EX");
      map.put(0, " Generic Platform 1");
      map.put(289, " GENERIC (All Platforms)");
      map.put(2000, " Generic Platform");
      map.put(513, " Google Android");
      map.put(304, " HP NonStop Itanium (Guardian)");
      map.put(308, " HP NonStop Itanium (OSS)");
      map.put(303, " HP NonStop S-series (Guardian)");
      map.put(89, " HP OpenVMS Alpha");
      map.put(243, " HP OpenVMS Itanium");
      map.put(1, " HP OpenVMS VAX");
      map.put(87, " HP Tru64 UNIX");
      map.put(197, " HP-UX Itanium");
      map.put(278, " HP-UX Itanium (32-bit)");
      map.put(2, " HP-UX PA-RISC (32-bit)");
      map.put(59, " HP-UX PA-RISC (64-bit)");
      map.put(319, " IBM AIX on POWER Systems (32-bit)");
      map.put(212, " IBM AIX on POWER Systems (64-bit)");
      map.put(211, " IBM S/390 Based Linux (31-bit)");
      map.put(43, " IBM i on POWER Systems");
      map.put(30, " IBM z/OS on System z");
      map.put(314, " IBM z/VM on System z");
      map.put(227, " IBM: Linux on POWER Systems");
      map.put(209, " IBM: Linux on System z");
      map.put(214, " Linux Itanium");
      map.put(46, " Linux x86");
      map.put(226, " Linux x86-64");
      map.put(518, " Mediatek MTZ");
      map.put(912, " Microsoft Windows (32-bit)");
      map.put(67, " Microsoft Windows CE");
      map.put(208, " Microsoft Windows Itanium (64-bit)");
      map.put(233, " Microsoft Windows x64 (64-bit)");
      map.put(313, " OpenSolaris");
      map.put(49, " Oracle Certification Environment");
      map.put(309, " Oracle JRockit Virtual Edition x86 (32-bit)");
      map.put(311, " Oracle JRockit Virtual Edition x86-64 (64-bit)");
      map.put(506, " Oracle Solaris Express");
      map.put(453, " Oracle Solaris on SPARC (32-bit)");
      map.put(23, " Oracle Solaris on SPARC (64-bit)");
      map.put(173, " Oracle Solaris on x86 (32-bit)");
      map.put(267, " Oracle Solaris on x86-64 (64-bit)");
      map.put(72, " Palm Computing");
      map.put(511, " QNX Unix");
      map.put(514, " Qualcomm Brew MP");
      map.put(298, " RIM BlackBerry");
   }

   /**
    * Null returns false here; the lookup alone would also give false, since HashMap allows a null
    * key and none is stored. A bare isValid(null) call does not compile, because both the Integer
    * and the String overloads match it.
    */
   public static boolean isValid(final Integer aruId)
   {
      if (aruId == null)
      {
         return false;
      }

      return map.containsKey(aruId);
   }

   public static boolean isValid(final String aruId)
   {
      if (aruId == null)
      {
         return false;
      }

      Integer id = null;

      try
      {
         // Integer.decode accepts a sign and the prefixes 0x, 0X, # and a leading 0. So "0x10"
         // looks up 16 and "010" looks up 8, not 10. Leading or trailing spaces make it throw.
         id = Integer.decode(aruId);
      }
      catch (NumberFormatException e)
      {
         // Empty, non-numeric or out-of-range text ends up here and counts as not valid, instead
         // of passing the exception to the caller.
         return false;
      }

      return map.containsKey(id);
   }

   /**
    * The int is autoboxed for the lookup, so there is no null case.
    */
   public static boolean isValid(final int aruId)
   {
      return map.containsKey(aruId);
   }

   /**
    * Returns null for an id that is not in the table, so callers must either check isValid first
    * or handle null.
    */
   public static String getDescription(final int aruId)
   {
      return map.get(aruId);
   }
}
