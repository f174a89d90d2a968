/*
 * Checks how HttpRequest builds the address it requests from a URL. Mode 0 adds the scheme, sends
 * only the path and query to a fixed gateway, and keeps the original host with port 80 in its host
 * field. Mode 1 requests the URL as given.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class HttpRequestTest {

    @Test
    public void mode0GoesThroughTheGatewayAndKeepsTheHost() {
        HttpRequest request = new HttpRequest(0);
        request.setUrl("wap.example.com/path/page?x=1");
        assertEquals("http://wap.example.com/path/page?x=1", request.url);
        assertEquals("http://10.0.0.172:80/path/page?x=1", request.buildUrl());
        assertEquals("wap.example.com:80", request.host);
        // with no path after the host, the gateway is asked for the root
        request.setUrl("wap.example.com");
        assertEquals("http://10.0.0.172:80/", request.buildUrl());
        assertEquals("wap.example.com:80", request.host);
    }

    @Test
    public void mode1UsesTheUrlDirectly() {
        HttpRequest request = new HttpRequest(1);
        request.setUrl("http://wap.example.com:8080/page");
        assertEquals("http://wap.example.com:8080/page", request.buildUrl());
        // When the URL is used directly, no separate host is kept.
        assertNull(request.host);
    }
}
