/*
 * Callback contract for asynchronous requests: its one method receives a Throwable, the long
 * request id and a result object, and may throw NqException.
 */
package com.lanmetia.nq.client;

import com.lanmetia.nq.common.NqException;
import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Iot;
import com.lanmetia.nq.compilation.Keep;
import com.lanmetia.nq.compilation.Lite;
import com.lanmetia.nq.compilation.Standalone;

@Corporate
@Standalone
@Iot
@Lite
@Keep
public interface AsyncConsumer {

    void complete(Throwable error, long requestId, Object callbackResult) throws NqException;
}
