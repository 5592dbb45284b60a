/*
 * Records each MySQL query run through the three execute entry points as a SQL step on a trace
 * context, timed from the execute call until completion, error or cancellation. Each execute first
 * gets the real query Flux from OriginMethod.call() and builds SQL and parameter text. It then
 * passes that Flux to end when a thread-local trace context exists, or to handleReactorContext,
 * which looks the context up in the Reactor subscriber context. end decorates the Flux:
 * subscription creates the step and stores it in ctx.rs_async_sql, and a shared SqlCallState lets
 * whichever terminal hook runs first close the step. Any exception thrown while tracing is caught,
 * and the undecorated Flux is returned.
 */
package dev.miku.r2dbc.mysql;

import dev.miku.r2dbc.mysql.client.Client;
import dev.miku.r2dbc.mysql.client.MyClientAccess;
import dev.miku.r2dbc.mysql.codec.MyCodecAccess;
import dev.miku.r2dbc.mysql.message.server.ServerMessage;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.publisher.Signal;
import reactor.core.publisher.SignalType;
import reactor.util.context.Context;

import valvadex.agent.api.trace.TxSql;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.SqlStepX;
import valvadex.spring2_1.WeaveConf;

@Weaving
public class QueryFlow {

	/**
	 * 线程安全的 SQL 调用状态
	 */
	static class SqlCallState {
		/**
		 * Null until the decorated Flux is subscribed; while it is null, tryEnd marks the state
		 * ended but records no timing.
		 */
		SqlStepX sqlStep;
		final TraceContext ctx;
		final String sql;
		final String param;
		final long startTime;
		final int dbc;  // 保存 DBC，用于多线程场景
		/**
		 * Only the first tryEnd call wins the compareAndSet; every later call returns false, so
		 * one query never gets two end records.
		 */
		final AtomicBoolean ended = new AtomicBoolean(false);
		/**
		 * Holds the signal type of the tryEnd call that won.
		 */
		final AtomicReference<SignalType> endSignal = new AtomicReference<>();

		SqlCallState(SqlStepX sqlStep, TraceContext ctx, String sql, String param, long startTime, int dbc) {
			this.sqlStep = sqlStep;
			this.ctx = ctx;
			this.sql = sql;
			this.param = param;
			this.startTime = startTime;
			this.dbc = dbc;
		}

		/**
		 * 线程安全的结束标记
		 */
		boolean tryEnd(Throwable error, SignalType signal) {
			if (ended.compareAndSet(false, true)) {
				endSignal.set(signal);
				if (sqlStep != null) {
					long etime = ctx.getElapsedTime();
					// Measured from the execute call, not from subscription, as an int difference
					// of two readings; for example, a start at 120 and an end at 450 gives 330.
					int elapsed = (int)(etime - startTime);
					sqlStep.elapsed = elapsed;
					// Errors, including the exceptions made up for cancellation or unexpected
					// termination, add a second SQL record that carries the error; success only
					// updates elapsed on the step made at subscription.
					if (error != null) {
						TxSql.sql(ctx, dbc, sql, param, elapsed, error);
					}
					// 清理引用
					if(ctx.rs_async_sql == sqlStep) {
						ctx.rs_async_sql = null;
					}
				}
				return true;
			}
			return false;
		}
	}

	static Flux<Flux<ServerMessage>> execute(Client client, String sql) {
		// The real query is assembled first; result stays as out if any tracing step throws.
		final Flux<Flux<ServerMessage>> out = OriginMethod.call();
		Flux<Flux<ServerMessage>> result = out;

		try {
			TraceContext ctx = TraceContextManager.getLocalContext();
			if (ctx == null) {
				// 支持跨线程：从 Reactor Context 恢复
				result = handleReactorContext(out, client, sql, null);
			} else {
				// Read at assembly, so the elapsed time includes any delay before the caller
				// subscribes.
				long stime = ctx.getElapsedTime();
				result = end(client, out, ctx, sql, null, stime);
			}
		} catch(Throwable e) {
		}
		return result;
	}

	static Flux<Flux<ServerMessage>> execute(Client client, String sql, List<Binding> bindings, int fetchSize) {
		final Flux<Flux<ServerMessage>> out = OriginMethod.call();
		Flux<Flux<ServerMessage>> result = out;

		try {
			TraceContext ctx = TraceContextManager.getLocalContext();
			// The parameter text is built before the context check, so both paths record the same
			// parameters.
			String param = buildParamString(bindings);

			if (ctx == null) {
				// 支持跨线程：从 Reactor Context 恢复
				result = handleReactorContext(out, client, sql, param);
			} else {
				long stime = ctx.getElapsedTime();
				result = end(client, out, ctx, sql, param, stime);
			}
		} catch(Throwable e) {
		}
		return result;
	}

	static Flux<Flux<ServerMessage>> execute(Client client, TextQuery query, List<Binding> bindings) {
		final Flux<Flux<ServerMessage>> out = OriginMethod.call();
		Flux<Flux<ServerMessage>> result = out;

		try {
			TraceContext ctx = TraceContextManager.getLocalContext();
			// The statement text is rebuilt from the query's parts with ? between them.
			String sql = buildSqlString(query);
			String param = buildParamString(bindings);

			if (ctx == null) {
				// 支持跨线程：从 Reactor Context 恢复
				result = handleReactorContext(out, client, sql, param);
			} else {
				long stime = ctx.getElapsedTime();
				result = end(client, out, ctx, sql, param, stime);
			}
		} catch(Throwable e) {
		}
		return result;
	}

	/**
	 * 处理 Reactor Context 中的跨线程场景
	 */
	private static Flux<Flux<ServerMessage>> handleReactorContext(Flux<Flux<ServerMessage>> out, Client client, String sql, String param) {
		// Each inner Flux goes to end on its own as a one-element Flux, so a result with several
		// inner Fluxes gives one SQL step for each.
		return out.flatMap(innerFlux ->
			Mono.subscriberContext().flatMapMany(context -> {
				try {
					TraceContext wctx = context.getOrDefault("WTP-TXID", null);
					if (wctx != null) {
						// 检测线程切换
						Thread current = Thread.currentThread();
						long currentThreadId = current.getId();
						if (wctx.threadId != currentThreadId) {
							wctx.thread = current;
							wctx.threadId = currentThreadId;
						}

						// 设置 TraceContext 到当前线程（必须在使用 TxSql 之前）
						TraceContextManager.attach(wctx);

						long stime = wctx.getElapsedTime();
						// stime is taken when the inner Flux is emitted, not when execute was
						// called.
						return end(client, Flux.just(innerFlux), wctx, sql, param, stime);
					}
				} catch(Throwable e) {
				}

				return Flux.just(innerFlux);
			})
		);
	}

	/**
	 * Returns out unchanged for filtered system queries; otherwise every hook below shares one
	 * SqlCallState made at assembly, so a Flux subscribed twice shares one ended flag.
	 */
	protected static Flux<Flux<ServerMessage>> end(Client client, Flux<Flux<ServerMessage>> out, TraceContext ctx, String sql, String param, long stime) {
		Flux<Flux<ServerMessage>> result = out;

		try {
			// 过滤系统配置查询
			if (isSystemQuery(sql) && !WeaveConf.trace_r2dbc_mysql_system_query_enabled) {
				return out;
			}

			// 使用线程安全的状态对象保存信息
			SqlCallState sqlState = new SqlCallState(null, ctx, sql, param, stime, MyClientAccess.getDBC(client));

			// Runs for every signal except subscription and uses the context carried by the signal
			// to reattach the trace context on the thread that delivers it.
			result = out.doOnEach(new Consumer<Signal<Flux<ServerMessage>>>() {
						@Override
						public void accept(Signal<Flux<ServerMessage>> signal) {
							try {
								if (!signal.isOnSubscribe()) {
									restoreContextIfNeeded(signal.getContext());
								}
							} catch(Throwable e) {
								// Ignore
							}
						}
					})
					// below doOnEach, so that its signals carry the context
					.subscriberContext(Context.of("WTP-TXID", ctx))
					.subscriberContext(Context.of("valvadex.sql.state", sqlState))
					.doOnSubscribe(p -> {
						try {
							long etime = ctx.getElapsedTime();
							int elapsed = (int)(etime - stime);
							// The step made here becomes the state's step, and tryEnd later
							// overwrites its elapsed value with the final duration.
							SqlStepX step = TxSql.sql(ctx, sqlState.dbc, sql, param, elapsed, null);
							sqlState.sqlStep = step;
							ctx.rs_async_sql = step;
						} catch(Throwable e) {
						}
					})
					.doOnNext(serverMessages -> {
						try {
							// 数据流阶段：检测线程切换，确保 TraceContext 正确
							Thread current = Thread.currentThread();
							long currentThreadId = current.getId();
							// Reattaches only on a thread change, to avoid an attach for every
							// element.
							if (ctx.threadId != currentThreadId) {
								ctx.thread = current;
								ctx.threadId = currentThreadId;
								TraceContextManager.attach(ctx);
							}
						} catch(Throwable e) {
						}
					})
					.doOnComplete(() -> {
						try {
							sqlState.tryEnd(null, SignalType.ON_COMPLETE);
						} catch(Throwable e) {
						}
					})
					.doOnError(thr -> {
						try {
							// 异常路径：检测线程切换
							Thread current = Thread.currentThread();
							long currentThreadId = current.getId();
							if (ctx.threadId != currentThreadId) {
								ctx.thread = current;
								ctx.threadId = currentThreadId;
							}
							// Attached on every error path, even without a thread change, because
							// tryEnd passes ctx to TxSql.sql when it records the error.
							TraceContextManager.attach(ctx);

							sqlState.tryEnd(thr, SignalType.ON_ERROR);
						} catch(Throwable e) {
						}
					})
					.doOnCancel(() -> {
						// Cancellation passes a made-up exception so that tryEnd records it as a
						// failed SQL entry.
						try {
							// 取消路径：创建特殊异常标记
							sqlState.tryEnd(new Exception("Query cancelled"), SignalType.CANCEL);
						} catch(Throwable e) {
						}
					})
					.doFinally(signalType -> {
						try {
							// Safety net：确保 SqlStepX 一定结束
							if (signalType != SignalType.ON_COMPLETE &&
								signalType != SignalType.ON_ERROR) {
								sqlState.tryEnd(new Exception("Unexpected termination: " + signalType), signalType);
							}
						} catch(Throwable e) {
						}
					});
		} catch(Throwable e) {
		}
		return result;
	}

	/**
	 * 恢复 TraceContext（如果发生线程切换）
	 */
	private static void restoreContextIfNeeded(Context reactorContext) {
		// 从 Reactor Context 获取 TraceContext
		TraceContext wctx = reactorContext.getOrDefault("WTP-TXID", null);
		// With no trace context in the Reactor context, the thread-local state is left as it is.
		if (wctx != null) {
			// 检测线程切换
			Thread current = Thread.currentThread();
			long currentThreadId = current.getId();

			// 如果线程不同，说明发生了线程切换
			if (wctx.threadId != currentThreadId) {
				// 更新 TraceContext 的线程信息
				wctx.thread = current;
				wctx.threadId = currentThreadId;

				// 恢复 TraceContext 到 ThreadLocal
				TraceContextManager.attach(wctx);
			}
		}
	}

	/**
	 * Returns null for a null or empty list; each binding's parameters are appended to one
	 * builder, and if one throws, the text appended before it is kept.
	 */
	private static String buildParamString(List<Binding> bindings) {
		if(bindings == null || bindings.isEmpty()) {
			return null;
		}
		StringBuilder param = new StringBuilder();
		try {
			for(int i = 0; i < bindings.size(); i++) {
				Binding b = bindings.get(i);
				MyCodecAccess.toString(param, b.getParameters());
			}
		}catch(Throwable e){

		}
		return param.toString();
	}

	/**
	 * For parts ["SELECT * FROM t WHERE a=", " AND b=", ""] the loop gives "SELECT * FROM t WHERE
	 * a=? AND b=?"; a failure part-way returns the text built so far.
	 */
	private static String buildSqlString(TextQuery query) {
		if(query == null) {
			return null;
		}
		StringBuilder sql = new StringBuilder();
		try{
		    List<String> sqls =  query.getSqlParts();
		    for(int i=0; i<sqls.size(); i++){
		         if(i>0){
		             sql.append("?");
		         }
		         sql.append(sqls.get(i));
            }
		}catch (Throwable e){

        }
		return sql.toString();
	}

	/**
	 * 判断是否是系统配置查询（需要过滤）
	 */
	private static boolean isSystemQuery(String sql) {
		if (sql == null) {
			return false;
		}
		// 过滤常见的系统配置查询
		return sql.contains("@@transaction_isolation") ||
		       sql.contains("@@version_comment") ||
		       sql.contains("@@system_time_zone") ||
		       sql.contains("@@time_zone") ||
		       sql.startsWith("SELECT @@") ||
		       sql.equals("SELECT 1") ||
		       sql.startsWith("SET ");
	}
}
