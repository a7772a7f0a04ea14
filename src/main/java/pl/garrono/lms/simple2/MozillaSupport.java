package pl.garrono.lms.simple2;

/**
 * Browsers may pass applet parameters with characters written as \\uXXXX escapes.
 */
public class MozillaSupport
{
   /**
    * Turns each \\uXXXX escape into its character and leaves everything else as it is; null gives
    * null.
    */
   public static String decodeUnicode(String s)
   {
      if (s == null) return null;
      StringBuffer res = new StringBuffer();
      int i = 0;
      while (i < s.length())
      {
         char c = s.charAt(i);
         if (c == '\\' && i + 6 <= s.length() && s.charAt(i + 1) == 'u')
         {
            try
            {
               res.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
               i += 6;
               continue;
            }
            catch (NumberFormatException x) {}
         }
         // This is also reached when the four characters are not hex, so the backslash is kept and
         // the scan moves on by one.
         res.append(c);
         i++;
      }
      return res.toString();
   }
}
