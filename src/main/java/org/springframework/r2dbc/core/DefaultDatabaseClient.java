/*
 * Wraps the R2DBC client's connection-scoped calls so the publisher they return carries the
 * calling thread's trace context. Each method installs the reactive operator hook, obtains its
 * publisher through OriginMethod, then attaches the local TraceContext if one exists.
 */
package org.springframework.r2dbc.core;

import io.r2dbc.spi.Connection;

import java.util.function.Function;

import org.springframework.dao.DataAccessException;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.reactive.HookReactive;

@Weaving
public class DefaultDatabaseClient {

    public <T> Mono<T> inConnection(Function<Connection,Mono<T>> action) throws DataAccessException {
        HookReactive.hookOperator();

        Mono<T> out = OriginMethod.callDataAccessException();
        TraceContext tctx = TraceContextManager.getLocalContext();
        // With no context on this thread the publisher is returned untouched.
        if(tctx == null){
            return out;
        }

        return HookReactive.attachTraceContext(out, tctx);
    }

    public <T> Flux<T> inConnectionMany(Function<Connection, Flux<T>> action) throws DataAccessException{
        HookReactive.hookOperator();

        // Same steps as inConnection, applied to the multi-row Flux form.
        Flux<T> out = OriginMethod.callDataAccessException();
        TraceContext tctx = TraceContextManager.getLocalContext();
        if(tctx == null){
            return out;
        }

        return HookReactive.attachTraceContext(out, tctx);
    }
}
