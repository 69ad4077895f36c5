/*
 * Wraps a domain-controller query for one domain as a Callable so it can run on another thread.
 * call copies the names from the ResolverMethod into a new list. It returns null both when the
 * method yields null and when it throws NqException, which is logged; other exceptions propagate.
 */
package com.lanmetia.nq.resolver;

import com.lanmetia.nq.common.NqException;
import com.lanmetia.nq.common.TraceLog;
import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Iot;
import com.lanmetia.nq.compilation.Lite;
import com.lanmetia.nq.compilation.Standalone;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

@Corporate
@Standalone
@Iot
@Lite
public class GetDCCallable implements Callable<List<String>> {

    private ResolverMethod method;
    private String domain;

    protected GetDCCallable(ResolverMethod method, String domain) {
        this.method = method;
        this.domain = domain;
    }

    @Override
    public List<String> call() throws Exception {
        try {
            final String[] temp = method.getByDomain(domain, ResolverOld.QueryService.DC_QUERY, false);

            if (temp == null) {
                return null;
            } else {
                return Arrays.stream(temp).collect(Collectors.toList());
            }
        } catch (NqException ex) {
            TraceLog.get().error("Internal error: ", ex, 10, 0);
        }
        return null;
    }
}
