/*
 * Tests that QueryFlow.execute records a SQL step in the current transaction only once the
 * returned flux is subscribed. The step carries the statement text, the client's database id, the
 * bound values and any error. Each test runs inside a transaction named "sql", which is ended and
 * detached afterwards. The system-query switch is turned off again so no test leaks its setting
 * into the next.
 */
package dev.miku.r2dbc.mysql;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import dev.miku.r2dbc.mysql.client.Client;
import dev.miku.r2dbc.mysql.client.MyClientAccess;
import dev.miku.r2dbc.mysql.codec.CodecContext;
import dev.miku.r2dbc.mysql.codec.Codecs;
import dev.miku.r2dbc.mysql.message.server.ServerMessage;
import io.netty.buffer.ByteBufAllocator;
import reactor.core.publisher.Flux;
import reactor.util.context.Context;
import valvadex.TargetFields;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.SqlStepX;
import valvadex.spring2_1.WeaveConf;

class QueryFlowTest {
    final Client client = mock(Client.class);
    TraceContext ctx;

    @BeforeEach
    void start() {
        ctx = TxTrace.startTx("sql");
    }

    @AfterEach
    void end() {
        WeaveConf.trace_r2dbc_mysql_system_query_enabled = false;
        TxTrace.endTx(ctx, null);
        TraceContextManager.detach();
    }

    /**
     * The result is handed in before call.get() runs, so the QueryFlow call made inside the
     * supplier receives it as the flux of its underlying call.
     */
    static Flux<Flux<ServerMessage>> execute(Flux<Flux<ServerMessage>> result, Supplier<Flux<Flux<ServerMessage>>> call) {
        OriginMethod.handIn(() -> result);
        return call.get();
    }

    /**
     * Casts the profile entry at index; a step of another kind there fails with
     * ClassCastException.
     */
    SqlStepX step(int index) {
        return (SqlStepX) ctx.profile.get(index);
    }

    @Test
    void queryIsStepWhenSubscribed() {
        Flux<Flux<ServerMessage>> out = execute(Flux.just(Flux.empty()), () -> QueryFlow.execute(client, "SELECT * FROM orders"));
        // Building the flux alone records nothing; the step appears at subscription.
        assertTrue(ctx.profile.isEmpty());
        out.subscribe();
        assertEquals("SELECT * FROM orders", step(0).sql);
        // The expected value comes from getDBC on the same client rather than a fixed number,
        // since the id is derived from the client's connection address and falls back to 0 when it
        // cannot be read.
        assertEquals(MyClientAccess.getDBC(client), step(0).dbc);

        IllegalStateException failure = new IllegalStateException("lost connection");
        execute(Flux.error(failure), () -> QueryFlow.execute(client, "DELETE FROM orders")).subscribe(v -> { }, e -> { });
        // The failing DELETE's step sits at index 2 while the entry at 1 has no error, so the
        // error lands only on the step of the query that failed.
        assertEquals("DELETE FROM orders", step(2).sql);
        assertSame(failure, step(2).error);
        assertNull(step(1).error);
    }

    @Test
    void systemQueryOnlyWhenEnabled() {
        // "SELECT 1" and "SET autocommit=1" are treated as system queries and leave the profile
        // empty while the switch is off.
        execute(Flux.just(Flux.empty()), () -> QueryFlow.execute(client, "SELECT 1")).subscribe();
        execute(Flux.just(Flux.empty()), () -> QueryFlow.execute(client, "SET autocommit=1")).subscribe();
        assertTrue(ctx.profile.isEmpty());
        // Once the switch is on, the same "SELECT 1" is recorded at index 0, because nothing was
        // recorded before.
        WeaveConf.trace_r2dbc_mysql_system_query_enabled = true;
        execute(Flux.just(Flux.empty()), () -> QueryFlow.execute(client, "SELECT 1")).subscribe();
        assertEquals("SELECT 1", step(0).sql);
    }

    @Test
    void boundQueriesCarrySqlAndValues() throws Exception {
        Codecs codecs = Codecs.builder(ByteBufAllocator.DEFAULT).build();
        CodecContext context = mock(CodecContext.class);
        Binding binding = new Binding();
        // The parameters are put into Binding's private 'values' array through reflection. Each
        // encoded parameter keeps its value in a 'value' field, which MyCodecAccess joins into
        // "42,paid".
        TargetFields.set(binding, "values", new Parameter[] {codecs.encode(42, context), codecs.encode("paid", context)});
        List<Binding> bindings = Collections.singletonList(binding);
        // The statement is split around its placeholders: three parts joined with '?' give "UPDATE
        // t SET a = ? WHERE s = ?", because the last part is empty.
        TextQuery query = new TextQuery(Collections.emptyMap(), Arrays.asList("UPDATE t SET a = ", " WHERE s = ", ""));

        execute(Flux.just(Flux.empty()), () -> QueryFlow.execute(client, query, bindings)).subscribe();
        // The overload that takes a SQL string and a trailing 10 keeps the string as given, with
        // the same bound values.
        execute(Flux.just(Flux.empty()), () -> QueryFlow.execute(client, "SELECT ?, ?", bindings, 10)).subscribe();
        assertEquals("UPDATE t SET a = ? WHERE s = ?", step(0).sql);
        assertEquals("42,paid", step(0).param);
        assertEquals("SELECT ?, ?", step(1).sql);
        assertEquals("42,paid", step(1).param);
    }

    @Test
    void transactionFromReactorContext() {
        // After detaching, no transaction is attached to the thread, so the step can find ctx only
        // through the "WTP-TXID" entry of the subscriber context.
        TraceContextManager.detach();
        execute(Flux.just(Flux.empty()), () -> QueryFlow.execute(client, "SELECT * FROM items"))
                .subscriberContext(Context.of("WTP-TXID", ctx)).subscribe();
        assertEquals("SELECT * FROM items", step(0).sql);
    }
}
