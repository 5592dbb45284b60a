/*
 * Copies trace data between Kafka record headers and the current trace context, in both
 * directions. On receive, every header value is read into a key-to-string map. The map can be
 * recorded as one message step. It is then searched for traceparent, caller POID, caller
 * transaction, spec and custom trace keys, which link this transaction to its caller. If no
 * nonzero mtid arrives, createId makes one. On send, the thread's context supplies the header
 * values, and the reserved caller step id is returned.
 */
package valvadex.spring2_1;

import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.common.header.Headers;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.MessageStep;
import valvadex.util.HashUtil;
import valvadex.util.KeyGen;
import valvadex.util.StringUtil;

public class KafkaProfile {

	/**
	 * Log budget shared by both traceparent parse failures; each failure decrements it, so 31
	 * failures are logged (30 down to 0) and later ones are silent.
	 */
	static int mtraceErrorCount = 30;

	public static void recvKafkaHeader(TraceContext ctx, String topic, Headers headers) {
		if (ctx == null)
			return;
 
		Configure conf = Configure.getInstance();
		boolean trace_kafka_header_enabled = conf.getBoolean("trace_kafka_header_enabled", false);

		// The two switches are independent; with both off no header is read.
		if (!trace_kafka_header_enabled && !ConfMTrace.mtrace_enabled)
			return;
 
		Map<String, String> mapHeader = new HashMap<String, String>();
		if (headers != null) {
			headers.forEach((h) -> {
				int len = 0;
				try {
					byte[] b = h.value();
					if (b == null) {
						mapHeader.put(h.key(), "null");
					}
					else {
						len = b.length;
						// Values over 1024 bytes keep their first 1024 bytes, decoded with the
						// platform charset. A null value becomes "null", a decode failure becomes
						// "byte[n]", and for a repeated key the last header wins.
						if (len > 1024) {
							mapHeader.put(h.key(), new String(b, 0, 1024));
						}
						else {
							mapHeader.put(h.key(), new String(b));
						}
					}
				} catch (Exception e1) {
					mapHeader.put(h.key(), "byte[" + len + "]");
				}
			});
		}
 
		if (trace_kafka_header_enabled) {
			int start_time = ctx.getElapsedTime();
			int hash = HashUtil.hash("KAFKA-HEADERS");
			DataTextAgent.MESSAGE.add(hash, "KAFKA-HEADERS");
 
			MessageStep step = new MessageStep();
			step.hash = hash;
			step.start_time = start_time;
 
			StringBuilder vb = new StringBuilder();
			// Ignored keys keep their name but show "#"; order follows HashMap iteration, not
			// header order.
			for (String key : mapHeader.keySet()) {
				vb.append(key).append("=");
				if (!ConfTrace.trace_http_header_ignore_keys.hasKey(key)) {
					vb.append(StringUtil.limiting(mapHeader.get(key), 1024)).append("\n");
				}
				else {
					vb.append("#\n");
				}
			}
			step.desc = vb.toString();
			ctx.profile.add(step);
		}
 
		if (ConfMTrace.mtrace_enabled) {
			String parentKey = mapHeader.get(ConfMTrace._trace_mtrace_traceparent_key);
			boolean hasTraceparentKey = false;
			long traceparentStepId = 0;
 
			if (parentKey != null) {
				hasTraceparentKey = true;
				// Needs at least four dash-separated parts: parts[1] is kept whole, its hex from
				// index 16 on becomes mtid, and parts[2] becomes the caller step id.
				String[] parts = parentKey.trim().split("-");
				if (parts.length >= 4) {
					final String mcallerTraceIdValue = parts[1];
					ctx.mcallerTraceparentValue = mcallerTraceIdValue;
					try {
						String mtidHex = mcallerTraceIdValue.substring(16);
						ctx.mtid = Long.parseUnsignedLong(mtidHex, 16);
						// A zero mtid leaves the flag unset so an id is generated at the end.
						if (ctx.mtid != 0) {
							ctx.mtid_build_checked = true;
						}
					} catch (Throwable e) {
						if (KafkaProfile.mtraceErrorCount-- >= 0)
							Logger.println("traceparent", e);
					}

					try {
						traceparentStepId = Long.parseUnsignedLong(parts[2], 16);
						ctx.mcaller_stepId = traceparentStepId;
					} catch (Throwable e) {
						if (KafkaProfile.mtraceErrorCount-- >= 0)
							Logger.println("traceparent", e);
					}
				}
			}
 
			String poid = mapHeader.get(ConfMTrace._trace_mtrace_poid_key);
			if (poid != null) {
				ctx.setCallerPOID(poid);
 
				if (ConfMTrace.mtid_mtrace_enabled) {
					String mstt = mapHeader.get(ConfMTrace._trace_mtrace_caller_key);
					if (mstt != null) {
						ctx.setTransferMTID_CALLERTX(mstt);
					}
				}
 
				if (ConfMTrace.stat_mtrace_enabled) {
					String val = mapHeader.get(ConfMTrace._trace_mtrace_spec_key1);
					if (val != null && val.length() > 0) {
						ctx.setTransferSPEC_URL1(val);
					}
				}
			}

			// A present traceparent overrides the caller step id; if its parse failed,
			// traceparentStepId is still 0 and that 0 is stored.
			if (hasTraceparentKey && traceparentStepId != ctx.mcaller_stepId) {
				ctx.mcaller_stepId = traceparentStepId;
				ctx.mcaller_txid = 0;
			}

			if (ConfMTrace._custom_trace_header_enabled) {
				String custid = mapHeader.get(ConfMTrace.custom_trace_header_key);
				if (custid != null) {
					ctx.customTrace(custid);
				}
			}
 
			// Generated only when no nonzero mtid arrived, and may itself be 0.
			if (ctx.mtid_build_checked == false) {
				ctx.mtid = KafkaProfile.createId();
				ctx.mtid_build_checked = true;
			}
		}
	}
 
	/**
	 * Samples by two key digits: next = 123456 gives 123456 / 100 % 100 = 34, kept only if
	 * mtrace_rate exceeds 34; Math.abs covers negative keys.
	 */
	static long createId() {
		if (ConfMTrace.mtrace_rate <= 0) {
			return 0;
		}
		else if (ConfMTrace.mtrace_alltx_enabled) {
			return KeyGen.next();
		}
		else {
			long next = KeyGen.next();
			if (Math.abs(next / 100 % 100) < ConfMTrace.mtrace_rate) {
				return next;
			}
			else {
				return 0;
			}
		}
	}
 
	/**
	 * Adds headers only when mtrace is on and the thread has a context; the returned step id is 0
	 * unless a caller header was written, and the same id feeds traceparent. Errors are logged and
	 * swallowed.
	 */
	public static long sendKafkaHeader(Headers headers) {
		long stepId = 0;
		try {
			if (ConfMTrace.mtrace_enabled) {
				TraceContext ctx = TraceContextManager.getLocalContext();
				if (ctx != null) {
					headers.add(ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID().getBytes());
 
					if (ConfMTrace.stat_mtrace_enabled) {
						headers.add(ConfMTrace._trace_mtrace_spec_key1, ctx.transferSPEC_URL1().getBytes());
					}
 
					if (ConfMTrace.mtid_mtrace_enabled) {
						if (ctx.mtid != 0) {
							stepId = TraceContext.getNextCallerStepId();
							headers.add(ConfMTrace._trace_mtrace_caller_key, ctx.transferMTID_CALLERTX(stepId).getBytes());
						}
					}

					if (ConfMTrace.mtrace_traceparent_enabled) {
						String traceparent = ctx.trasferMTID_TRACEPARENT(stepId);
						if (traceparent != null)
							headers.add(ConfMTrace._trace_mtrace_traceparent_key, traceparent.getBytes());
					}
				}
			}
		} catch (Throwable e) {
			Logger.println("A134", 10, e);
		}
		return stepId;
	}
}
