// StringUtil — string replace, format with %s placeholders, boolean parse ("true"/"1")
public final class StringUtil
{
	public static String replace(String s, String from, String to)
	{
	    if(to == null)
	    {
	        to = "";
	    }
	    int start = 0;
	    while(true)
	    {
	        // Every occurrence is replaced, and the search goes on after the inserted text, so a
	        // replacement that holds the searched text is not replaced again.
	        int i = s.indexOf(from, start);
	        if(i == -1)
	        {
	            return s;
	        }
	        s = new StringBuffer().append(s.substring(0, i)).append(to).append(s.substring(i + from.length())).toString();
	        start = i + to.length();
	    }
	}
 
	public static String format(String text, String[] paramArray)
	{
	    for(int i = 0; i < paramArray.length; ++i)
	    {
	        // "%0s" takes the first element and "%1s" the second, and a null element becomes an
	        // empty string.
	        text = replace(text, "%" + i + "s", paramArray[i]);
	    }
	    text = replace(text, "%s", "s"); // Replace rest %s's
	    return text;
	}

	public static boolean parseBoolean(String value)
	{
		if(value == null)
		{
			return false;
		}
		
		// "true" matches in any case, while "1" must match exactly.
		return "true".equals(value.toLowerCase()) || "1".equals(value);
	}
}// StringUtil
