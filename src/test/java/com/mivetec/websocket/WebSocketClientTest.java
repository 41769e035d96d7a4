/*
 * Checks that WebSocketClient decodes data frames and hands each decoded object to its default
 * handler, which collects them in a list.
 */
package com.mivetec.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mivetec.api.model.CogData;
import com.mivetec.api.model.FileStartEndData;
import com.mivetec.api.model.SogData;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class WebSocketClientTest {

    @Test
    public void aFrameWithAKeyThatIsNoFieldIdOrWithoutATimestampIsDecoded() {
        WebSocketClient client = new MivetecApi("token").web_socket();
        List<Object> decoded = new ArrayList<>();
        client.setDefaultHandler(decoded::add);
        // The time frame is sent first, in the same order the server uses, before any data frame.
        client.handleJSON("1718452800000"); // the server's first frame is its time

        // The device entry holds a non-numeric key, note, plus keys 6 and 9. Only 6 and 9 yield
        // objects, and they come out as CogData then SogData, in frame order.
        client.handleJSON("[{\"WB-1\":{\"note\":\"x\",\"6\":{\"t\":[1000],\"1\":[90.5]},\"9\":{\"t\":[1000],\"1\":[5.0]}}}]");
        assertEquals(2, decoded.size());
        assertEquals(90.5, ((CogData) decoded.get(0)).getCog(), 1e-9);
        assertEquals(5.0, ((SogData) decoded.get(1)).getSog(), 1e-9);

        // A file start/end event carries no timestamp.
        client.handleJSON("[{\"WB-1\":{\"16\":{\"1\":[\"f1\"],\"2\":[\"WB-1\"],\"3\":[\"log.txt\"],\"4\":[2048]}}}]");
        // The count rising from two to three shows that the event was decoded even though it has
        // no t array.
        assertEquals(3, decoded.size());
        assertTrue(decoded.get(2) instanceof FileStartEndData);
    }
}
