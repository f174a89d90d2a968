package unnamed;

/**
 * Holds the settings for one HTTP exchange plus the last response parts.
 */
public final class HttpRequest
{
    public int mode;
    public String method = "GET";
    public String accept = "*/*";
    public String contentType = "application/x-www-form-urlencoded";
    public String userAgent;
    public String platform;
    public String host;
    public String port = "80";
    public String url;
    public String previousUrl;
    public String requestBody;
    public String responseHeader;
    public String responseBody;
    public String cookie;
    public boolean toggleable = false;

    public HttpRequest(int mode)
    {
        this.mode = mode;
        // Falls back to "j2me" when the property is absent, so the user agent never has a "null"
        // prefix.
        platform = System.getProperty("microedition.platform");
        if (platform == null)
        {
            platform = "j2me";
        }
        userAgent = new StringBuffer().append(platform).append(" Profile/MIDP-2.1").
                    append(" Configuration/CLDC-1.1").toString();
    }

    public final void setUrl(String url)
    {
        previousUrl = this.url;
        if (url.indexOf("http://") == -1)
        {
            url = new StringBuffer().append("http://").append(url).toString();
        }
        this.url = url;
    }

    // Mode 0 routes the request through the gateway proxy and keeps the real host for the header.
    public final String buildUrl()
    {
        if (mode == 0)
        {
            host = extractBetween(url, "http://", "/");
            if (host.indexOf(":") < 0)
            {
                host = new StringBuffer().append(host).append(":").append(port).toString();
            }
            return new StringBuffer().append("http://").append("10.0.0.172:80").append("/").
                  append(substringAfter(url, "/", 10)).toString();
        }
        else
        {
            host = null;
            return url;
        }
    }

    /**
     * Switches between mode 0 and any other mode only when toggleable. Returns whether it
     * switched.
     */
    public final boolean toggleMode()
    {
        if (toggleable)
        {
            if (mode == 0)
            {
                mode = 1;
            }
            else
            {
                mode = 0;
            }
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Takes the URL found in cookie between the two tags, turns "&amp;" into "&", makes it the
     * next URL and clears the body and header.
     */
    public final void addParam(String startTag, String endTag)
    throws Exception
    {
        String param = extractBetween(cookie, startTag, endTag);
        setUrl(replaceAll(param, "&amp;", "&"));
        requestBody = null;
        responseHeader = null;
    }

    /**
     * Replaces non-overlapping matches from left to right. Text after the last match is kept.
     */
    public final String replaceAll(String input, String old, String newStr)
    throws Exception
    {
        int match = input.indexOf(old, 0);
        int next = 0;
        String result;
        for (result = ""; match > -1; match = input.indexOf(old, next))
        {
            result = new StringBuffer().append(result).
                  append(input.substring(next, match)).
                  append(newStr).toString();
            next = match + old.length();
        }

        return new StringBuffer().append(result).append(input.substring(next)).toString();
    }

    /**
     * Returns "" when start is missing or any exception occurs, and the rest of the input when end
     * is missing. The search for end starts one character after start, so an end right after start
     * is skipped.
     */
    public final String extractBetween(String input, String start, String end)
    {
        try
        {
            int index;
            if ((index = input.indexOf(start)) == -1)
            {
                return "";
            }

            int from = index + start.length();
            if ((index = input.indexOf(end, from + 1)) == -1)
            {
                index = input.length();
            }
            return input.substring(from, index);

        }
        catch (Exception e)
        {
        }

        return "";
    }

    /**
     * Returns the text after the first "find" at or after index. When there is none, it returns "".
     */
    public final String substringAfter(String input, String find, int index)
    {
        if ((index = input.indexOf(find, index)) == -1)
        {
            index = input.length() - 1;
        }
        return input.substring(index + 1);
    }
}
