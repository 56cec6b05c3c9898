package com.evletor.rfm.handler;

import com.evletor.rfm.server.RequestInfo;

/**
 ** Accepts a request and does nothing with it
 **
 */

public class HandleIgnore
{
    public void handle(final RequestInfo ri)
    {
    }
}
